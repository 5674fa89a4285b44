package com.obbebex.ite.embedded.server.updater.tasks;

import javax.persistence.EntityManager;

/**
 * The task that brings a database from the previous version to the version it is filed under.
 */
public interface Update {

	/**
	 * Runs inside the transaction the caller begins, which also records the new version.
	 */
	void execute(EntityManager entityManager) throws Exception;
}
