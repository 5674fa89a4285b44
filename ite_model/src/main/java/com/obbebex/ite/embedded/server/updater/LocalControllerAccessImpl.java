/*
 * Checks and updates the embedded Derby database that each registered tool keeps for a project.
 * Each check opens the database through a short-lived entity manager, reads the stored version and
 * compares it with the latest version in the tool's configuration. Tools without a database folder
 * are skipped.
 */
package com.obbebex.ite.embedded.server.updater;

import com.obbebex.ite.embedded.server.updater.tasks.Update;
import com.obbebex.ite.model.project.api.LocalControllerAccess;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import org.eclipse.persistence.jpa.PersistenceProvider;

/**
 * Finds the version of each tool database of a project through the tool's
 * {@link DBUpdateService} and runs its update tasks. The databases are embedded Derby databases,
 * opened through the persistence unit "iteupdater" (no entities, native SQL only).
 */
public class LocalControllerAccessImpl implements LocalControllerAccess {

	/**
	 * A copy-on-write list, so services can be added or removed while a check iterates over a
	 * snapshot without a ConcurrentModificationException.
	 */
	private final List<DBUpdateService> updateServices = new CopyOnWriteArrayList<DBUpdateService>();

	public void addDBUpdateService(DBUpdateService service) {
		updateServices.add(service);
	}

	public void removeDBUpdateService(DBUpdateService service) {
		updateServices.remove(service);
	}

	@Override
	public boolean isDatabaseUpdateRequired(File projectLocation) {
		for (DBUpdateService service : updateServices) {
			File database = service.getDatabaseLocation(projectLocation);
			// The latest version is read only for an existing database; for example, stored
			// version 3 with latest 5 needs an update.
			if (exists(database)
					&& withEntityManager(database, service::getCurrentDatabaseVersion) < service.getLatestDatabaseVersion()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isDatabaseVersionIncompatible(File projectLocation) {
		for (DBUpdateService service : updateServices) {
			File database = service.getDatabaseLocation(projectLocation);
			// For example, stored version 6 with latest 5 is a database at a version this
			// configuration does not know.
			if (exists(database)
					&& withEntityManager(database, service::getCurrentDatabaseVersion) > service.getLatestDatabaseVersion()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs, version by version, the task of each version above the current one; each version is
	 * one transaction that also records the new version.
	 */
	@Override
	public void updateDatabaseToLatestVersion(File projectLocation) {
		for (final DBUpdateService service : updateServices) {
			File database = service.getDatabaseLocation(projectLocation);
			if (!exists(database)) {
				continue;
			}
			// Read before the database is opened, so a broken configuration throws without
			// touching the database.
			final int latest = service.getLatestDatabaseVersion();
			withEntityManager(database, entityManager -> {
				// The stored version is read once; with stored 3 and latest 5 the loop runs
				// versions 4 and 5, and with equal versions it does not run at all.
				for (int version = service.getCurrentDatabaseVersion(entityManager) + 1; version <= latest; version++) {
					EntityTransaction transaction = entityManager.getTransaction();
					transaction.begin();
					try {
						Update update = service.getUpdate(version);
						if (update != null) {
							update.execute(entityManager);
						}
						// Recorded even when there is no task, and in the same transaction as the
						// task, so a failed task leaves the previous version stored.
						service.setDatabaseVersion(entityManager, version);
						transaction.commit();
					} catch (Exception e) {
						// Rolls back only if the transaction is still active, since a failed
						// commit may already have ended it.
						if (transaction.isActive()) {
							transaction.rollback();
						}
						// Versions committed earlier stay, so a later call resumes at the failing
						// version; tools after this one in the list are not updated.
						throw new RuntimeException("Failed to update database " + database + " to version " + version, e);
					}
				}
				// The job must return a value, so the update returns null.
				return null;
			});
		}
	}

	private static boolean exists(File database) {
		// Derby keeps service.properties inside each database folder, so a folder without it does
		// not count as a database.
		return new File(database, "service.properties").isFile();
	}

	private <T> T withEntityManager(File database, Function<EntityManager, T> job) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("javax.persistence.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		properties.put("javax.persistence.jdbc.url", "jdbc:derby:" + database.getAbsolutePath());
		// Lets EclipseLink find the iteupdater persistence unit through this bundle's class
		// loader.
		properties.put("eclipselink.classloader", LocalControllerAccessImpl.class.getClassLoader());
		properties.put("eclipselink.logging.level", System.getProperty("eclipselink.logging.level", "WARNING"));
		// A new factory is made for each call; the finally blocks close the entity manager before
		// the factory, even when the job throws.
		EntityManagerFactory factory = new PersistenceProvider().createEntityManagerFactory("iteupdater", properties);
		try {
			EntityManager entityManager = factory.createEntityManager();
			try {
				return job.apply(entityManager);
			} finally {
				entityManager.close();
			}
		} finally {
			factory.close();
		}
	}
}
