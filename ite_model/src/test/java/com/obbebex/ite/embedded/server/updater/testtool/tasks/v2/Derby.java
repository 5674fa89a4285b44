package com.obbebex.ite.embedded.server.updater.testtool.tasks.v2;

import com.obbebex.ite.embedded.server.updater.helper.SQLHelper;
import com.obbebex.ite.embedded.server.updater.tasks.Update;

import javax.persistence.EntityManager;

/**
 * Version 2 of the test tool database: adds a row, drops a column and a table.
 */
public class Derby implements Update {

	@Override
	public void execute(EntityManager entityManager) throws Exception {
		// Values are SQL literals: the name is quoted with its apostrophe doubled, so the stored
		// name is it's.
		SQLHelper.insertLine(entityManager, "ITEMS", new String[] { "ID", "NAME" }, new String[] { "7", "'it''s'" });
		SQLHelper.deleteColumn(entityManager, "ITEMS", "OLD");
		SQLHelper.deleteTable(entityManager, "OBSOLETE");
	}
}
