/*
 * Defines the version 2 update as two steps run in a fixed order, deleteVersionTable and then
 * moveCoverageData, whose database-specific work each subclass supplies.
 */
package com.obbebex.tessy.persistence.update.tool.tasks.v2;

import com.obbebex.ite.embedded.server.updater.tasks.Update;

import java.sql.SQLException;

import javax.persistence.EntityManager;

public abstract class AbstractUpdate implements Update
{
	@Override
	public void execute(EntityManager entityManager) throws Exception
	{
		deleteVersionTable(entityManager);
		moveCoverageData(entityManager);
	}
	
	protected abstract void moveCoverageData(EntityManager entityManager) throws SQLException;
	
	protected abstract void deleteVersionTable(EntityManager entityManager) throws SQLException;
}
