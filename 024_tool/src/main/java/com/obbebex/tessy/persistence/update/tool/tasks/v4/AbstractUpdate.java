/*
 * Defines the version 4 update as a single step, removeDriverFlags, which each subclass implements
 * for its database.
 */
package com.obbebex.tessy.persistence.update.tool.tasks.v4;

import com.obbebex.ite.embedded.server.updater.tasks.Update;

import javax.persistence.EntityManager;

public abstract class AbstractUpdate implements Update
{
	@Override
	public void execute(EntityManager entityManager) throws Exception
	{
		//removes the driver flags of the test objects.
		removeDriverFlags(entityManager);
	}
	
	protected abstract void removeDriverFlags(EntityManager entityManager);
}
