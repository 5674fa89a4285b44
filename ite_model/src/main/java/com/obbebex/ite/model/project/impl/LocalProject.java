/*
 * Keeps a project as one folder whose project.properties file is both its stored form and its
 * state in memory. Every getter reads the Properties object, and every setter goes through change,
 * which updates it and rewrites the whole file. create writes a fresh file and load reads an
 * existing one; the service sets a listener that runs after the name or description changes.
 * Project attributes live in the same file under keys that start with "attribute.". The open flag
 * exists only in memory.
 */
package com.obbebex.ite.model.project.impl;

import com.obbebex.ite.model.common.api.async.AsyncManager;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.impl.FolderAttachedFiles;
import com.obbebex.ite.model.project.api.Attribute;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.api.ProjectPersistence;
import com.obbebex.ite.model.project.api.ProjectType;
import com.obbebex.ite.model.project.api.ProjectTypeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A project kept in a local folder. Its id, name, description, type id and attributes are stored
 * in the file "project.properties" of the folder, so the folder can be imported again. A change
 * that cannot be written to the folder is refused with MissingRightException.
 */
public class LocalProject implements Project {

	public static final String PROJECT_FILE = "project.properties";

	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String TYPE = "type";
	private static final String ATTRIBUTE = "attribute.";

	/**
	 * A single shared instance, handed out by getProjectAttributesAsyncManager for every project.
	 */
	private static final AsyncManager LOADED = new AsyncManager() {
	};

	private final File location;
	private final Properties properties;
	private final ProjectTypeService typeService;
	/**
	 * Volatile, so that open or close called on one thread is seen by isOpen on another without a
	 * lock.
	 */
	private volatile boolean open;
	private Runnable listener;

	private LocalProject(File location, Properties properties, ProjectTypeService typeService) {
		this.location = location;
		this.properties = properties;
		this.typeService = typeService;
	}

	/**
	 * Creates the project files in the folder.
	 */
	static LocalProject create(File location, long id, String name, String typeId, ProjectTypeService typeService)
			throws MissingRightException, IOException {
		// An existing folder is reused and only a missing one is created; failing to create it is
		// an IOException, not a MissingRightException.
		if (!location.isDirectory() && !location.mkdirs()) {
			throw new IOException("Failed to create project folder " + location);
		}
		Properties properties = new Properties();
		properties.setProperty(ID, Long.toString(id));
		properties.setProperty(NAME, name);
		// A new project starts with an empty description. The type key is left out when the type
		// has no registered id, and getType then asks the type service for null.
		properties.setProperty(DESCRIPTION, "");
		if (typeId != null) {
			properties.setProperty(TYPE, typeId);
		}
		LocalProject project = new LocalProject(location, properties, typeService);
		project.save();
		return project;
	}

	/**
	 * Loads the project stored in the folder.
	 */
	static LocalProject load(File location, ProjectTypeService typeService) throws IOException {
		File file = new File(location, PROJECT_FILE);
		if (!file.isFile()) {
			throw new IOException("No project in " + location);
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return new LocalProject(location, properties, typeService);
	}

	/**
	 * Sets what is run after the name or description changed.
	 */
	void setListener(Runnable listener) {
		this.listener = listener;
	}

	synchronized void save() throws MissingRightException {
		File file = new File(location, PROJECT_FILE);
		// The folder and any existing file are checked for write access before the stream opens,
		// so a read-only project is refused before FileOutputStream truncates the file.
		if (!Files.isWritable(location.toPath()) || (file.exists() && !Files.isWritable(file.toPath()))) {
			throw new MissingRightException("No right to change project " + getName());
		}
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "project");
		} catch (AccessDeniedException e) {
			throw new MissingRightException("No right to change project " + getName());
		} catch (IOException e) {
			// Any other write failure is not a rights problem and leaves as an unchecked
			// exception.
			throw new RuntimeException("Failed to write " + file, e);
		}
	}

	/**
	 * The old value is remembered so that, when save refuses with MissingRightException, the key
	 * is put back, or removed again if it was absent, and memory matches the file once more. A
	 * null value removes the key, which is how an attribute is deleted.
	 */
	private synchronized void change(String key, String value) throws MissingRightException {
		String old = properties.getProperty(key);
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		try {
			save();
		} catch (MissingRightException e) {
			if (old == null) {
				properties.remove(key);
			} else {
				properties.setProperty(key, old);
			}
			throw e;
		}
	}

	@Override
	public long getElementId() {
		// A project file without an id passes null to Long.parseLong, which throws
		// NumberFormatException.
		return Long.parseLong(properties.getProperty(ID));
	}

	@Override
	public long getProjectId() {
		return getElementId();
	}

	@Override
	public String getName() {
		return properties.getProperty(NAME);
	}

	@Override
	public String getDescription() {
		return properties.getProperty(DESCRIPTION, "");
	}

	@Override
	public void setName(String name) throws MissingRightException {
		change(NAME, name);
		// The listener runs only after change succeeded; a refused change throws before it is
		// reached.
		changed();
	}

	@Override
	public void setDescription(String description) throws MissingRightException {
		change(DESCRIPTION, description == null ? "" : description);
		changed();
	}

	private void changed() {
		if (listener != null) {
			listener.run();
		}
	}

	@Override
	public File getProjectLocation() {
		return location;
	}

	@Override
	public ProjectPersistence getPersistence() {
		return ProjectPersistence.LOCAL;
	}

	@Override
	public ProjectType getType() {
		return typeService.getProjectType(properties.getProperty(TYPE));
	}

	@Override
	public boolean isProjectTypeSupported() {
		ProjectType type = getType();
		// A project whose type id is missing or not registered has no type and counts as
		// unsupported.
		return type != null && type.isSupported();
	}

	@Override
	public void open() {
		open = true;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	/**
	 * Deletes the project folder.
	 */
	@Override
	public void delete() throws MissingRightException {
		File parent = location.getAbsoluteFile().getParentFile();
		// Removing the folder needs write access to its parent, so that is checked first; a path
		// with no parent skips the check.
		if (parent != null && !Files.isWritable(parent.toPath())) {
			throw new MissingRightException("No right to delete project " + getName());
		}
		close();
		deleteTree(location);
	}

	private static void deleteTree(File file) {
		// Children go before their folder because File.delete removes only empty folders;
		// listFiles is null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	@Override
	public Attribute createProjectAttribute(Attribute.Type type, String name) throws MissingRightException {
		// An existing attribute of that name is returned with its value kept, and a new one starts
		// empty. The type argument is not stored, since only string values are kept.
		Attribute attribute = getProjectAttributeByName(name);
		if (attribute == null) {
			change(ATTRIBUTE + name, "");
			attribute = new ProjectAttribute(name);
		}
		return attribute;
	}

	@Override
	public synchronized Attribute getProjectAttributeByName(String name) {
		// Each call makes a new ProjectAttribute that holds only the name and reads the shared
		// Properties on every access. Such views therefore see later changes, and several views of
		// one attribute always agree.
		return properties.containsKey(ATTRIBUTE + name) ? new ProjectAttribute(name) : null;
	}

	@Override
	public synchronized List<? extends Attribute> getProjectAttributes() {
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (String key : properties.stringPropertyNames()) {
			// For example, the key "attribute.report.logo.image" yields the attribute
			// "report.logo.image", while keys such as id and name are skipped. The order follows
			// stringPropertyNames and is not sorted.
			if (key.startsWith(ATTRIBUTE)) {
				attributes.add(new ProjectAttribute(key.substring(ATTRIBUTE.length())));
			}
		}
		return attributes;
	}

	/**
	 * Attributes are read with the project, so there is nothing to wait for.
	 */
	@Override
	public AsyncManager getProjectAttributesAsyncManager() {
		return LOADED;
	}

	@Override
	public boolean areIndirectLinksEnabled() {
		return false;
	}

	@Override
	public AttachedFileHierarchy getAttachedFiles() {
		// Each call returns a new view of the "files" subfolder; that folder appears only when a
		// file is first loaded into it.
		return new FolderAttachedFiles(new File(location, "files"));
	}

	@Override
	public boolean equals(Object other) {
		// Equality and hash use only the project id, so two objects loaded from the same folder
		// are equal.
		return other instanceof LocalProject && ((LocalProject) other).getProjectId() == getProjectId();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(getProjectId());
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * A string attribute stored in the project file.
	 */
	private class ProjectAttribute implements Attribute {

		private final String name;

		ProjectAttribute(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValueAsString() {
			return properties.getProperty(ATTRIBUTE + name);
		}

		@Override
		public void setValue(String value) throws MissingRightException {
			// Null is stored as an empty string because Properties does not accept null values.
			change(ATTRIBUTE + name, value == null ? "" : value);
		}

		@Override
		public void delete() throws MissingRightException {
			// A null value makes change remove the key, and a refused removal puts the key back.
			change(ATTRIBUTE + name, null);
		}
	}
}
