package com.obbebex.tessy.ui.commons.provider;

import com.obbebex.ite.properties.api.Property;
import com.obbebex.ite.properties.api.PropertyProvider;
import com.obbebex.ite.properties.api.Section;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link PropertyProvider} for Tessy INI files
 */
public class TessyPropertyProvider implements PropertyProvider {

	/**
	 * The file to modify
	 */
	private final String fFilename;

	/**
	 * Sections in this file
	 */
	private List<Section> fProperties;

	/**
	 * @pre filename != null
	 * @pre new File ( filename ) .exists ( )
	 */
	public TessyPropertyProvider(String filename) {
		assert filename != null;
		assert new File(filename).exists();
		fFilename = filename;
	}

	@Override
	public String getIdentifier() {
		return "Tessy";
	}

	@Override
	public List<Property> getProperties() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getPropertyNames() {
		return Collections.emptyList();
	}

	@Override
	public List<Section> getSections() {

		// Sections are loaded lazily on first access; reload only drops the cache so the next call
		// re-reads the file.
		if (fProperties == null) {
			load();
		}
		return Collections.unmodifiableList(fProperties);
	}

	@Override
	public void persist() {
		save();
	}

	@Override
	public void reload() {
		fProperties = null;
	}

	/**
	 * Nothing is written if the file was never loaded, which avoids truncating it to empty.
	 * Comments are written back but property order is kept, while lines before the first section
	 * are lost.
	 */
	void save() {

		// not read
		if (fProperties == null) {
			return;
		}

		// write to file
		FileWriter writer = null;
		try {

			// open file
			writer = new FileWriter(fFilename);

			// write sections
			for (Section section : fProperties) {
				((MySection) section).write(writer);
			}

			// done
			writer.close();
			// Cleared after a successful close so the finally block does not close the writer a
			// second time.
			writer = null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Load project options
	 */
	void load() {
		if (fProperties != null) {
			return;
		}

		// new list
		fProperties = new ArrayList<>();
		try {

			// open file
			BufferedReader reader = new BufferedReader(new FileReader(fFilename));
			String line;
			MySection section = null;

			// read each line
			while ((line = reader.readLine()) != null) {

				// trim string
				line = line.trim();

				// ignore empty lines
				if (line.isEmpty()) {
					// Blank lines are not kept, so save writes each section followed by exactly
					// one empty line.
					continue;
				}

				// no current section
				if (section == null) {

					// ignore unknown lines
					if (line.charAt(0) != '[') {
						// Any lines before the first [section] are dropped and are not written
						// back by save.
						continue;
					}

					// create new
					section = newSection(line);
					continue;
				}

				// some marker
				switch (line.charAt(0)) {

				// start of properties comment
				case '#':
					// Consecutive # lines are merged into one MyComment so they round-trip as a
					// single block.
					section.append(line);
					break;

				// next section
				case '[':
					section = newSection(line);
					break;

				// ordinary property
				default:
					section.append(new MyProperty(line));
					break;
				}
			}

			// we're done
			reader.close();
		} catch (IOException e) {
			fProperties = null;
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the text between the first '[' and the first ']' is kept; a header without ']' makes
	 * substring throw.
	 */
	MySection newSection(String name) {
		MySection result = new MySection(name);
		fProperties.add(result);
		return result;
	}

	/**
	 * Maps a section of this file
	 */
	private class MySection implements Section {

		/**
		 * The section name
		 */
		private final String fName;

		/**
		 * Properties
		 */
		List<Property> fProperties;

		/**
		 * @pre name != null
		 */
		MySection(String name) {

			// extract name
			fName = name.substring(name.indexOf('[') + 1, name.indexOf(']'));
			fProperties = new ArrayList<>();
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public String getName() {
			return fName;
		}

		/**
		 * Comment entries are filtered out so callers see real properties only.
		 */
		@Override
		public List<Property> getProperties() {
			List<Property> result = new ArrayList<>();
			for (Property property : fProperties) {
				if (!(property instanceof MyComment)) {
					result.add(property);
				}
			}
			return Collections.unmodifiableList(result);
		}

		void write(FileWriter writer) throws IOException {
			writer.write(String.format("[%s]\n", fName));
			for (Property property : fProperties) {
				((MyProperty) property).write(writer);
			}
			writer.write("\n");
		}

		@Override
		public void append(Property property) {
			fProperties.add(property);
		}

		/**
		 * Called for every comment line
		 */
		void append(String line) {

			// the last line is a comment line
			Property last = fProperties.isEmpty() ? null : fProperties.get(fProperties.size() - 1);
			if (last instanceof MyComment) {
				((MyComment) last).append(line);
			}

			// new comment line
			else {
				append(new MyComment(line));
			}
		}
	}

	/**
	 * Implementation of a property within a file
	 */
	private class MyProperty implements Property {

		/**
		 * The name of this property
		 */
		private final String fName;

		private final String fDescription;
		private final String fType;

		/**
		 * The value of this property
		 */
		private String fValue;

		/**
		 * @pre line != null
		 */
		MyProperty(String line) {

			// split expression
			String[] split = line.split("=", 2);
			// A line without '=' becomes name and value "N/A" and is written back as "N/A=N/A", so
			// its original text is lost.
			if (split.length == 2) {
				fName = split[0];
				fValue = split[1];
			} else {
				fName = "N/A";
				fValue = "N/A";
			}

			fType = "String";
			fDescription = "";
		}

		/**
		 * for MyComment only!
		 */
		protected MyProperty() {
			fName = null;
			fDescription = null;
			fType = null;
			fValue = null;
		}

		/**
		 * Description and type stay null here, unlike the line-parsing constructor.
		 */
		protected MyProperty(String propertyName, String value) {
			fName = propertyName;
			fDescription = null;
			fType = null;
			fValue = value;
		}

		void write(FileWriter writer) throws IOException {
			writer.write(String.format("%s=%s\n", fName, fValue));
		}

		@Override
		public String getDescription() {
			return fDescription;
		}

		@Override
		public String getName() {
			return fName;
		}

		@Override
		public List<Property> getProperties() {
			return Collections.emptyList();
		}

		@Override
		public String getType() {
			return fType;
		}

		@Override
		public String getValue() {
			return fValue;
		}

		@Override
		public void setDescription(String description) {

		}

		@Override
		public void setName(String name) {

		}

		@Override
		public void setType(Object type) {

		}

		/**
		 * Only the value can be changed; the other setters ignore their arguments.
		 */
		@Override
		public void setValue(Object value) {

			// ignore null
			if (value != null) {
				fValue = value.toString();
			}
		}
	}

	/**
	 * All lines that starts with #
	 */
	private class MyComment extends MyProperty {

		/**
		 * The comments
		 */
		private String fText;

		/**
		 * @pre text != null
		 */
		MyComment(String text) {
			fText = text;
		}

		void append(String text) {
			fText = fText + "\n" + text;
		}

		@Override
		void write(FileWriter writer) throws IOException {
			writer.write(String.format("%s\n", fText));
		}

	}

	/**
	 * Requires load to have run first, since fProperties is used directly. If the section is not
	 * found, nothing is added. A matching property is updated in place; otherwise the value is
	 * appended at the end of the section.
	 */
	public void addProperty(String sectionName, String propertyName, String value) {

		// iterate through all sections
		for (Section section : fProperties) {

			// check if the specified section exists
			if (section != null && section.getName().equals(sectionName)) {

				// iterate through properties inside the section
				for (Property property : section.getProperties()) {

					// check if the specified property exists in the section
					if (property != null && property.getName().equals(propertyName)) {

						// replace old value
						property.setValue(value);
						return;
					}
				}

				// create new property into the section
				Property newProperty = new MyProperty(propertyName, value);
				((MySection) section).append(newProperty);
			}
		}
	}

	@Override
	public void addProperty(String property, String value) {
	}
}
