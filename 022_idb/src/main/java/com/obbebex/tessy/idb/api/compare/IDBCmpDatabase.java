package com.obbebex.tessy.idb.api.compare;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Database under comparison against an earlier one; the earlier database is linked through assign
 * before compare or getAssigned are used.
 */
public interface IDBCmpDatabase extends IDBDatabase{
	
	/** 
	 * Auto assignment mode for silent test suites.
	 * The Actual assigned function or old one can be get through <code>getAssignMode</code>
	 * @see #getAssignMode()
	 */
	public final static boolean FORCE_AUTO_REUSE = ApplicationPreferences.isHeadlessMode();

	/**
	 * Returns a mutable set that IDBCmpResult.cleanResult can rewrite in place.
	 */
	public abstract Set<IDBCmpResult> compare() throws Exception;

	@Override
	public abstract Module getModule();

	public abstract void assign(IDBDatabase iDB);

	public abstract boolean isAssigned();

	public abstract IDBDatabase getAssigned();
	
	public abstract List<IDBCmpFunction> getReuseFunctions();
	
	public abstract List<UUID> getObsoleteUUIDS();
	
	/**
	 * Returns how the function from the old database was assigned. 
	 * @return
	 */
	public abstract IDBAssignMode getAssignMode();

}
