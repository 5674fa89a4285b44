package com.obbebex.tessy.sce.api;

import com.obbebex.tessy.idb.api.IDBFunction;

import java.util.List;

public interface Function extends ScenarioElement {
	/**
	 * Formal parameters of the function, in declaration order as given by the list.
	 */
	public List<Parameter> getParameters();
	public ReturnValue getReturnValue();
	
	@Override
	public long getId();
	/**
	 * @return Name of the Function
	 */
	@Override
	public String getName();
	
	public String getDeclaration();
	
	public StubCode getStubCode();
	
	/**
	 * True for a function called from the test object rather than one under test.
	 */
	public boolean isCalledFunction();
	/**
	 * Whether calls to this function are replaced by its stub code.
	 */
	public boolean useStub(); // proxy for the inheriting class
	public void setUseStub(boolean useIt);
	
	/**
	 * Interface database entry this scenario function is bound to.
	 */
	public IDBFunction getIdbFunction();
	
	/** used when cases of the same timestep should be combined
	 * scenario XML: the WorkTask has to be declared as the first function in the execution flow, ie it has not to be called explicitly by the testcase*/
	public void setWorkTask(boolean work);
	public boolean isWorkTask();
}
