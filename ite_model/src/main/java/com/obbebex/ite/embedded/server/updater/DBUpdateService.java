package com.obbebex.ite.embedded.server.updater;

import com.obbebex.ite.embedded.server.updater.tasks.Update;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The database a tool keeps beside a project, and how it is brought up to date. A tool registers
 * its subclass as an OSGi service. The latest version is the "databaseVersion" attribute of the
 * root element of the tool's configuration file; the task for version N is the class
 * {@code <package of the subclass>.tasks.v<N>.Derby}, an {@link Update}. A version without a task
 * needs no change of the database.
 */
public abstract class DBUpdateService {

	/**
	 * Returns the database folder of the tool for the given project location.
	 */
	public abstract File getDatabaseLocation(File projectLocation);

	/**
	 * Resource path (in the tool's bundle) of the configuration file.
	 */
	protected abstract String getConfigurationFile();

	/**
	 * Resource path (in the tool's bundle) of the empty database of the latest version.
	 */
	protected abstract String getDatabaseFile();

	public abstract int getCurrentDatabaseVersion(EntityManager entityManager);

	public int getLatestDatabaseVersion() {
		// Loaded through the class loader of the subclass, so the path is looked up in the tool's
		// bundle.
		URL resource = getClass().getClassLoader().getResource(getConfigurationFile());
		if (resource == null) {
			throw new IllegalStateException("Missing configuration file " + getConfigurationFile());
		}
		try (InputStream in = resource.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keeps the parser from loading a DTD named in the file. A parser lacking this feature
			// fails here and ends in the exception below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			String version = factory.newDocumentBuilder().parse(in).getDocumentElement().getAttribute("databaseVersion");
			// A missing attribute or a non-number ends in the IllegalStateException below; trim
			// lets spaces around the number pass.
			return Integer.parseInt(version.trim());
		} catch (Exception e) {
			throw new IllegalStateException("Failed to read the database version from " + getConfigurationFile(), e);
		}
	}

	/**
	 * Returns the task that brings the database to the given version, or null when there is none.
	 */
	public Update getUpdate(int version) {
		// Example: a subclass in package a.b and version 7 give a.b.tasks.v7.Derby.
		String name = getClass().getPackage().getName() + ".tasks.v" + version + ".Derby";
		Class<?> type;
		try {
			// Uses the subclass's loader, so the task must be visible from the tool's bundle. A
			// missing class means no task for that version.
			type = Class.forName(name, true, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
		try {
			// Needs an accessible no-argument constructor. A task class that exists but cannot be
			// built is an error, unlike a missing one.
			return (Update) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to create update task " + name, e);
		}
	}

	/**
	 * Records the version in the table that {@link #getCurrentDatabaseVersion} reads. Runs inside
	 * the caller's transaction.
	 */
	public void setDatabaseVersion(EntityManager entityManager, int version) {
		// There is no WHERE clause, so every row of the table gets the version.
		entityManager.createNativeQuery("UPDATE TESSY_DATABASE SET VERSION = ?").setParameter(1, version).executeUpdate();
	}
}
