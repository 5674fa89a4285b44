/*
 * Base contract for providers. It extends ITestDatabaseAccessor and exposes an untyped backing
 * object, a modified flag, and save and reload. Its two enums are the arguments
 * TDBUsercodeParser.parse takes.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor;

public interface TDBProvider extends ITestDatabaseAccessor {
	
	public enum Section {STUBFUNCTION, DECLARATION, DEFINITION, TO_PROLOG, TO_EPILOG, TC_PROLOG, TC_EPILOG, TS_PROLOG, TS_EPILOG };

	public enum Representation {INTERN, DISPLAY, SOURCE };

	public Object getObject();

	public boolean getModified();

	public void save();

	public void reload();

}
