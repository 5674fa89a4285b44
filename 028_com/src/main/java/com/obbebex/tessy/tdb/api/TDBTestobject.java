/*
 * Central handle for one test object in the test database. It exposes interface objects as inputs,
 * outputs, other and per-IFPass variables, and keeps a list of TDBTestStep views made from
 * TestStep models. It also manages dynamic objects, pointers, synthetic variables and integer
 * define ids. Steps are obtained by TestStep or by id, and can be set, inserted or removed. save
 * takes a progress monitor while saveActual does not. traverse walks its nodes with a
 * TDBNodeVisitor such as TDBTypedNodeVisitor.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public interface TDBTestobject extends ITestDatabaseAccessor {

	public ITestDatabase getTestDatabase();

	public Collection<? extends TDBObject> getInputs();

	public Collection<? extends TDBObject> getOutputs();

	public Collection<? extends TDBObject> getOther();

	public List<TDBInterfaceObject> getVariables(IFPass tdb_pass);

	public List<TDBInterfaceObject> getTestStepInterface();
	
	public void traverse(TDBNodeVisitor tdb_visitor);

	public TestObject getTestObject();

	public IDBFunction getFunction();

	public TDBTestStep setTestStep(TestStep testStep);

	/**
	 * Overload that also receives the dynamic input and output objects for the step.
	 */
	public TDBTestStep setTestStep(TestStep testStep, Collection<TDBDynamic> dynamicInputs, Collection<TDBDynamic> dynamicOutputs);

	public TDBTestStep getTestStep(TestStep testStep);

	public TDBTestStep getTestStep(long testStepId);

	public void removeTestStep(TDBTestStep tdb_testStep);

	public List<TDBTestStep> getTestStepList();

	public void save(IProgressMonitor monitor);

	public void saveActual();

	public List<TDBDynamic> getDynamicObjects(IFPass tdb_pass);

	public List<String> getDynamicObjectNames();

	public void deleteDynamicObject(TDBDynamic tdb_dynamic,	IProgressMonitor monitor);

	/**
	 * Returns an array rather than a single TDBDynamic. The parent, name, index and test-data
	 * provider are all supplied by the caller.
	 */
	public TDBDynamic[] createDynamicObject(TDBInterfaceObject tdb_parent, String name, int index, TDBTestdataProvider tdb_testdataProvider);

	public TDBInterfaceObject[] createSyntheticVariable(String superType, String name);

	void addPointer(TDBPointer tdb_pointer);

	public TDBInterfaceObject find(String name, IFPass tdb_pass);

	public TDBInterfaceObject find(PlotParameter plotParameter, IFPass tdb_pass);

	public TDBTestdataProvider getTestdataProvider();

	public long nextId();

	public void resetId();

	/**
	 * Declares the checked InterruptedException, so callers must handle it; copyTestData does the
	 * same.
	 */
	public Map<PlotParameter, File[]> getPlotValues(Plot plot, TestItem<?> testItem, IProgressMonitor monitor) throws InterruptedException;

	public void invalidateTestData();

	public TDBConverter getConverter();

	public void convert(Map<TestItem<?>, TestItem<?>> tiMap);

	public void removeTestStep(TestStep testStep);

	/**
	 * Unlike setTestStep, this takes a list position and a createTestData flag.
	 */
	public TDBTestStep insertTestStep(TestStep testStep, int index, boolean createTestData);

	/**
	 * Declared without public, yet like every interface method it is implicitly public; addPointer
	 * is the same.
	 */
	void invalidateTestData(TestStep testStep);

	public Set<Integer> getDefineIds();

	public void addDefineId(int id);

	public void removeDefineId(int id);

	public void convertScenarioTestdata(List<TestStep[]> scenarios);

	public void createAdvancedStubfunction(IDBFunction stubfunction);

	public void setInterfaceChanged();

	public void copyTestData(TDBTestobject sourceTestObject, IProgressMonitor monitor) throws InterruptedException;

}
