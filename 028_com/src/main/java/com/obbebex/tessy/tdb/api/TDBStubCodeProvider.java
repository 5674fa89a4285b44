/*
 * Provides stub code scoped by module, test object and test item. It lists functions and their
 * TDBStubCode entries, creates or removes an entry per function, and persists through save and
 * reload. getObject, save and reload repeat declarations already inherited from TDBProvider, so
 * implementing them once satisfies both interfaces.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;

import java.util.List;

public interface TDBStubCodeProvider extends TDBProvider {
	
	public Module getModule();

	public TestObject getTestObject(); 

	public TestItem<?> getTestItem();

	public Object getObject();

	// returns all functions belonging to this stubs testobject
	public List<IDBFunction> getFunctionList();

	// returns all TDBStubcode (getFunctionList + calltraced inherited functions)
	public List<TDBStubCode> getStubFunctionList();

	public void remove(TDBStubCode stubCode);

	public TDBStubCode createStubCode(IDBFunction function);

	public void save();

	public void reload();

	void convert();

	public void copy(TDBStubCodeProvider stubCodeProvider);
	
}
