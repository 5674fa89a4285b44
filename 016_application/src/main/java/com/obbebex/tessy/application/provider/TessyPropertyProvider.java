/*
 * Reads an INI-style configuration file into sections of name=value properties and comment blocks,
 * and writes the same structure back. getSections parses the file on first use and caches the
 * result in fProperties. reload drops that cache so the next getSections rereads the file, and
 * persist rewrites the file from the cache, doing nothing if it was never loaded. The inner
 * section, property and comment types keep the file's order, so save reproduces each section as
 * its header, its entries and a trailing blank line. addProperty edits the cached sections in
 * place and needs them loaded first.
 */
package com.obbebex.tessy.application.provider;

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
 * Reads the TESSy configuration file for selected instance
 */
public class TessyPropertyProvider  implements PropertyProvider {
	
	private final String fFilename;
	/**
	 * Cached parse result in file order; null means either not loaded yet or the last load failed.
	 */
	private List<Section> fProperties;
	
	public TessyPropertyProvider(final String filename) {
		assert filename != null;
		assert new File(filename).exists();
		fFilename = filename;
	}
			
	public String getIdentifier() {
		return "Tessy";
	}
	
	public List<Property> getProperties() {
		return Collections.emptyList();
	}
	
	public List<String> getPropertyNames() {
		return Collections.emptyList();
	}
	
	/**
	 * Returns a read-only view, so callers cannot add or remove sections, though property values
	 * inside them can still change through setValue.
	 */
	public List<Section> getSections() {
		if (fProperties == null)
			load();
		return Collections.unmodifiableList(fProperties);
	}
	
	public void persist() {
		save();
	}
	
	public void reload() {
		fProperties = null;
	}

	/**
	 * Overwrites the whole file: each section writes '[name]', its properties and comments in
	 * stored order, then an empty line; lines that stood before the first header are lost because
	 * load skips them.
	 */
	void save() {
		if (fProperties == null)
			return;
		FileWriter writer = null;
		try {
			writer = new FileWriter(fFilename);
			for (Section i : fProperties) {
				((MySection) i).write(writer);
			}
			
			writer.close();
			writer = null;
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (writer != null)
				try { writer.close(); } catch(Throwable e) {}
		}
	}
	
	/**
	 * Each line is trimmed first, and empty lines are skipped. Lines before the first '[' header
	 * are dropped, '#' lines become comments, a '[' line starts a new section and any other line
	 * becomes a property. For example 'a=b=c' yields name 'a' and value 'b=c'.
	 */
	void load() {
		if (fProperties != null)
			return;
		fProperties = new ArrayList<Section>();
		
		try { 
			BufferedReader reader = new BufferedReader(new FileReader(fFilename));
			MySection section = null;
			String line;
			
			while (true) {
				line = reader.readLine();
				if (line == null)
					break;
				line = line.trim();
				if (line.isEmpty())
					continue;
				if (section == null) {
					// not in a section yet
					if (line.charAt(0) == '[')
						section = newSection(line);
				} else {
					switch (line.charAt(0)) {
					case '#':
						section.append(line);
						break;
					case '[':
						section = newSection(line);
						break;
					default:
						section.append(new MyProperty(line));
					}
				}
			}
			reader.close();
		} catch(IOException e) {
			// Resetting to null lets a later getSections retry the load instead of returning a
			// half-filled list.
			fProperties = null;
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adds the section to the cache as soon as it is created, so sections keep the order of their
	 * headers in the file.
	 */
	MySection newSection(final String name) {
		MySection result = new MySection(name);
		fProperties.add(result);
 		return result;
	}
	
	private class MySection implements Section {
		private final String fName;
		List<Property> fProperties;
		
		MySection(final String name) {
			// Keeps the text between the first '[' and the first ']', e.g. '[General]' gives
			// 'General'; a header without ']' makes substring throw.
			fName = name.substring(name.indexOf('[') + 1, name.indexOf(']'));
			fProperties = new ArrayList<Property>();
		}
		
		public String getDescription() {
			return null;
		}
		
		@Override
		public String getName() {
			return fName;
		}
		
		@Override
		public List<Property> getProperties() {
			List<Property> result = new ArrayList<Property>();
			for (Property i : fProperties) {
				if ((i instanceof MyComment))
					continue;
				result.add(i);
			}
			return Collections.unmodifiableList(result);
		}
		
		void write(final FileWriter writer) throws IOException {
			writer.write(String.format("[%s]\n", fName));
			// Every entry is a MyProperty and comments override write, so each entry is written
			// back in its original place.
			for (Property i : fProperties) {
				((MyProperty) i).write(writer);
			}
			writer.write("\n");
		}
		
		public void append(final Property property) {
			fProperties.add(property);
		}
		
		void append(final String line) {
			// Consecutive comment lines are merged: if the last entry is a comment the line joins
			// it, otherwise a new comment entry starts, so a property between two comment lines
			// splits them into separate blocks.
			Property property = (fProperties.isEmpty() ? null : fProperties.get(fProperties.size() - 1));
			if (property instanceof MyComment) {
				((MyComment) property).append(line);
			} else {
				append(new MyComment(line));
			}
		}
		
	}
	
	private class MyProperty implements Property {
		private final String fName;
		private final String fDescription;
		private final String fType;
		private String fValue;
		
		MyProperty(final String line) {
			String parts[] = line.split("=", 2);
			// A line without '=' gets 'N/A' as both name and value and is written back as
			// 'N/A=N/A'.
			if (parts.length == 2) {
				fName = parts[0];
				fValue = parts[1];
			} else {
				fName = "N/A";
				fValue = "N/A";
			}
			fType = "String";
			fDescription = String.format("Description of property `%s` not available yet", fName);
		}
		
		protected MyProperty() {
			fName = fDescription = fType = fValue = null;
		}
		
		protected MyProperty(final String name, final String value) {
			fName = name;
			fDescription = fType = null;
			fValue = value;
		}
		
		void write(final FileWriter writer) throws IOException {
			writer.write(String.format("%s=%s\n", fName, fValue));
		}
		
		public String getDescription() {
			return fDescription;
		}
		
		@Override
		public String getName() {
			return fName;
		}
		
		public List<Property> getProperties() {
			return Collections.emptyList();
		}
		
		public String getType() {
			return fType;
		}
		
		@Override
		public String getValue() {
			return fValue;
		}
		
		public void setDescription(String description) {
		}
		
		public void setName(String name) {
		}
	
		public void setType(Object type) {
		}
		
		@Override
		public void setValue(Object value) {
			// A null value is ignored and the old value stays.
			if (value != null)
				fValue = value.toString();
		}
	}
	
	/**
	 * Comment entry with null name and value; its text holds one or more '#' lines joined by
	 * newlines and is written verbatim.
	 */
	private class MyComment extends MyProperty {
		private String fText;
		
		MyComment(final String text) {
			fText = text;
		}
		
		void append(final String line) {
			fText = new StringBuilder(fText).append("\n").append(line).toString();
		}
	
		@Override
		void write(FileWriter writer) throws IOException {
			writer.write(String.format("%s\n", fText));
		}
	}

	public void addProperty(final String property, final String value) {
		
	}

	/**
	 * Iterates the cached sections directly, so load or getSections must have run first. The first
	 * matching section that already has the property gets its value replaced and the search stops.
	 * A matching section without it gets a new entry with null description and type.
	 */
	public void addProperty(String sectionName, String propertyName, String value) {
    	sections:
    	for (Section s : fProperties) {
    		if (s != null && s.getName().equals(sectionName)) {
		    	for (Property p : s.getProperties()) {
		    		if (p != null && p.getName().equals(propertyName)) {
		    			p.setValue(value);
		    			break sections;
		    		}
		    	}
		    	// No property found with that name, need to add new one
		    	MyProperty p = new MyProperty(propertyName, value);
		    	((MySection) s).append(p);
		    }
    	}
	}
}
