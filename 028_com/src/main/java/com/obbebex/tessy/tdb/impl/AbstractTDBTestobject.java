/*
 * Provides shared behaviour for test-object data in two areas: exporting plot values into
 * per-parameter files, and copying test data into another test object. getPlotValues finds the IN
 * and OUT interface objects for each plot parameter and picks test steps from the plot mode, the
 * context and the include/exclude id lists. It then loads each step from the database and
 * serializes one value per step (or per array element) into each parameter's stream. copyTestData
 * locks the target and first rebuilds the test cases and steps there. It then copies input and
 * expected values step by step through CopyValueVisitor, while subclasses supply getPlotValue.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBVariable;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;
import com.obbebex.tessy.tdb.impl.TDBTestobjectImpl.PlotVariable;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Common part of the TDBTestobject implementations
 *
 */
abstract class AbstractTDBTestobject implements TDBTestobject {

    
	/**
	 * The parameter's name is the lookup key, and the passing argument picks the IN or OUT side.
	 */
	public TDBInterfaceObject find(PlotParameter plotParameter, IFPass data) {
		return find(plotParameter.getName(), data);
	}
	
	/**
	 * Returns, for each plot parameter, a two-slot array with the input file at index 0 and the
	 * output file at index 1; a side that was not found stays null. An empty map is returned when
	 * no step is selected, and monitor must be non-null otherwise.
	 */
	public Map<PlotParameter, File[]> getPlotValues(final Plot plot, TestItem<?> context, IProgressMonitor monitor) {
		Map<PlotParameter, File[]> files = new HashMap<PlotParameter, File[]>();
		Map<PlotParameter, PlotVariable[]> plotVariables = new HashMap<PlotParameter, PlotVariable[]>();
		File folder = getTestObject().getModule().getWorkingFolder();
		
		Set<TDBVariable> variables = new HashSet<TDBVariable>();
		List<TestStep> testSteps = new ArrayList<TestStep>();

		// Collect variables
		for (PlotParameter plotParam : plot.getParameter()) {
			// Slot 0 holds the IN side and slot 1 the OUT side, so a parameter passed both ways
			// fills both.
			PlotVariable[] plotVar = new PlotVariable[2];
			IFPass ifPass = plotParam.getPassing();
			if (ifPass.isIN()) {
				TDBInterfaceObject iObject = find(plotParam, IFPass.IN);
				if (iObject != null) {	
					plotVar[0] = new PlotVariable(folder, plotParam, iObject, true);
				}
			}
			if (ifPass.isOUT()) {
				TDBInterfaceObject iObject = find(plotParam, IFPass.OUT);
				if (iObject != null) {	
					plotVar[1] = new PlotVariable(folder, plotParam, iObject, false);
				}
			}	
			plotVariables.put(plotParam, plotVar);
		}
		// Collecting into a set means a variable shared by several parameters or sides is reset
		// only once per step.
		for (PlotVariable[] pv : plotVariables.values()) {
			for (PlotVariable v : pv) {
				if (v != null) {
					variables.add(v.InterfaceObject.getVariable());
				}
			}
		}
		
		// A null set means no filtering; a null or empty id array leaves the set null.
		Set<Long> excludeList = null;
		Set<Long> includeList = null;
		long[] idList;

		if ((idList = plot.getExcludeList()) != null && idList.length > 0) {
			excludeList = new HashSet<Long>();
			for (long id : idList) {
				excludeList.add(id);
			}
		}
		if ((idList = plot.getIncludeList()) != null && idList.length > 0) {
			includeList = new HashSet<Long>();
			for (long id : idList) {
				includeList.add(id);
			}
		}

		// Three cases. TS_PLOT with a test case takes that case's steps; ARRAY_PLOT with a test
		// step takes only that step; anything else takes the steps of every test case. In each
		// case the exclude list wins when both lists are set.
		if (context != null && context instanceof TestCase && plot.getMode() == PlotMode.TS_PLOT) {
			// Get all TestSteps from the given TestCase
			TestCase testCase = (TestCase) context;
			testSteps.addAll(collectTestSteps(testCase, excludeList, includeList));
		
		} else if (context != null && context instanceof TestStep && plot.getMode() == PlotMode.ARRAY_PLOT) {
			// Get single TestStep only
			TestStep testStep = (TestStep) context;
			TestCase testCase = testStep.getTestCase();
			if (excludeList != null) {
				// The step is dropped when either its own id or its test case's id is excluded.
				if (!excludeList.contains(testCase.getId()) && !excludeList.contains(testStep.getId())) {
					testSteps.add(testStep);
				}
			} else if (includeList != null) {
				// For example, with include {7} and a test case id of 7, the step is kept whatever
				// its own id is.
				if (includeList.contains(testCase.getId()) || includeList.contains(testStep.getId())) {
					testSteps.add(testStep);
				}
			} else {
				testSteps.add(testStep);
			}
		} else {
			// Get all TestSteps from all TestCases of the Testobject
			for (TestItem<?> item : getTestObject().getTestCaseList()) {
				TestCase testCase = (TestCase)item;
				testSteps.addAll(collectTestSteps(testCase, excludeList, includeList));
			}
		}
		
		// Returning here skips connecting, so the monitor and the database are never touched.
		if (testSteps.isEmpty()) {
			return Collections.emptyMap();	
		}
		
		// Open DB, get TDBModule from DB, write values into temporary files
		TestDatabase db = (TestDatabase)this.connect();
		// Written in place of any value that is missing or not a TDBValueImpl, so each step or
		// element still takes exactly one record in the stream.
		TDBValue nullValue = new TDBValueImpl();
	
		monitor.beginTask("Loading Plot Values...", testSteps.size());
		try {
			for (TestStep testStep : testSteps) {
				// Cancellation travels as an exception into the catch below, which closes the
				// streams and wraps it in a RuntimeException.
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				try {
					if (db != null) {
						db.lock();
						db.startLoadTransaction();
						db.load(testStep, DataType.allTables());
						
						// Because the values are fetched lazyly, and the interface object might already 
						// be loaded with values from another testStep, we need to reset them here 
						// or else nothing will be loaded for our testStep
						for (TDBVariable variable : variables) {
							TDBInterfaceObjectImpl tdbProvider = (TDBInterfaceObjectImpl) (variable).getInterfaceObject(); 
							tdbProvider.resetValue();
							tdbProvider.loadData(0);
						}
					}
	
					for (Entry<PlotParameter,PlotVariable[]> v : plotVariables.entrySet()) {
						if (v.getValue() == null) {
							continue;
						}
						PlotParameter plotParam = v.getKey();
						for (PlotVariable plotVar : v.getValue()) {
							if (plotVar == null) {
								continue;
							}
							ObjectOutputStream out = plotVar.OutFileStream;
							
							// An array parameter writes one record per child element per step, so
							// for 3 steps and 4 elements the stream holds 12 records in step
							// order.
							if (plotParam.isArray()) {
								for (TDBObject obj : plotVar.InterfaceObject.getChildren()) {
									TDBValue value = getPlotValue(plotVar, (TDBInterfaceObject) obj, testStep);
									if (!(value instanceof TDBValueImpl)) {
										value = null;		
									}
									// For a step whose data state lacks EXECUTED, the actual value
									// is cleared before writing.
									if (value != null && !testStep.getTestDataState().contains(TestDataState.EXECUTED)) {
										value.clearActualValue();
									}
									out.writeObject(value == null ? nullValue : value);
								}
							} else {
								TDBValue value = getPlotValue(plotVar, plotVar.InterfaceObject, testStep);
								if (!(value instanceof TDBValueImpl)) {
									value = null;		
								}
								if (value != null && !testStep.getTestDataState().contains(TestDataState.EXECUTED)) {
									value.clearActualValue();
								}
								out.writeObject(value == null ? nullValue : value);
							}	
						}
					}	
				} finally {
					// Commit, load-transaction commit and unlock run in this order for every step,
					// also when writing that step failed.
					if (db != null) {
						db.commit();
						db.commitLoadTransaction();
						db.unlock();
					}
				}
				monitor.worked(1);
			}
		} catch (Exception e) {
			// Closing is best effort, and no files are returned after a failure.
			for (PlotVariable[] pv : plotVariables.values()) {
				for (PlotVariable v : pv) {
					if (v != null) {
						try {
							v.OutFileStream.close();
						} catch (Exception ignored) {
							// keep closing the remaining streams
						}
					}
				}
			}
			throw new RuntimeException("Failed to load plot values", e);
		} finally {
			monitor.done();
			this.disconnect();
		}
		
		// Streams are closed only after all steps succeeded, so each file is complete before it is
		// handed out.
		for (Entry<PlotParameter,PlotVariable[]> v : plotVariables.entrySet()) {
			if (v.getValue() == null) {
				continue;
			}
			PlotParameter plotParam = v.getKey();
			files.put(plotParam, new File[2]);
			
			for (PlotVariable plotVar : v.getValue()) {
				if (plotVar == null) {
					continue;
				}
				try {
					plotVar.OutFileStream.close();
					// isInVariable picks the slot, matching the 0/1 layout used when the variables
					// were built.
					files.get(plotParam)[plotVar.isInVariable() ? 0 : 1] = plotVar.OutFile;
				} catch (Exception e) {
					throw new RuntimeException("Failed to load plot values", e);
				}
			}
		}
		return files;
	}

	/**
	 * Get the plot value from a TDBInterfaceObject
	 *  
	 * @param plotVar the plot variable
	 * @param tdbPro the interface object
	 * @param context the test step
	 * @return the value
	 */
	protected abstract TDBValue getPlotValue(PlotVariable plotVar, TDBInterfaceObject tdbPro, TestStep context);

	/**
	 * Returns at once when the target equals this object, and a null monitor is replaced by a
	 * NullProgressMonitor. The target's test object stays locked through both phases and is
	 * unlocked even on cancellation.
	 */
	public final void copyTestData(TDBTestobject target, IProgressMonitor monitor) throws InterruptedException {
		Objects.requireNonNull(target);
		
		if (this.equals(target)) {
			return;
		}
		IProgressMonitor actualMonitor = monitor != null ? monitor : new NullProgressMonitor();
		
		target.getTestObject().lock();
		try {
			// Copy all TestCases and TestSteps into target and receive a map of the source and target TestSteps
			Map<TestStep, TestStep> testStepMap = copyTestItems(target, actualMonitor);
	
			// Copy all values from the source TestSteps into the target
			copyValues(target, testStepMap, actualMonitor);
		} finally {
			target.getTestObject().unlock();
		}
	}

	/**
	 * Builds the target structure in the order of this object's step list, creating one target
	 * test case per distinct source case when its first step is met, and returns the
	 * source-to-target step map.
	 */
	private Map<TestStep, TestStep> copyTestItems(TDBTestobject target, IProgressMonitor monitor) throws InterruptedException {
		Map<TestCase, TestCase> testCaseMap = new HashMap<TestCase, TestCase>();
		Map<TestStep, TestStep> testStepMap = new HashMap<TestStep, TestStep>();

		for (TDBTestStep tdbTestStep : getTestStepList()) {
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
			TestStep sourceTestStep = tdbTestStep.getTestStep();
			TestCase sourceTestCase = sourceTestStep.getTestCase();
			TestCase targetTestCase = testCaseMap.get(sourceTestCase);
			
			if (targetTestCase == null) {
				targetTestCase = target.getTestObject().createTestCase(sourceTestCase.getName(), sourceTestCase.getTestItemType());
				targetTestCase.setDescription(sourceTestCase.getDescription());
				targetTestCase.setSpecification(sourceTestCase.getSpecification());
				targetTestCase.setComment(sourceTestCase.getComment());
				testCaseMap.put(sourceTestCase, targetTestCase);
			}
			TestStep targetTestStep;

			// This relies on a newly created target test case already holding one step. For
			// example, a source case with steps A and B maps A onto that existing step, while B
			// gets a new one.
			if (sourceTestCase.getTestStepList().indexOf(sourceTestStep) == 0) {
				// Reuse the first TestStep that is created automatically
				targetTestStep = targetTestCase.getTestStepList().get(0);
			} else {
				targetTestStep = targetTestCase.createTestStep(sourceTestStep.getName(), sourceTestStep.getTestItemType());
				targetTestStep.setDescription(sourceTestStep.getDescription());
				targetTestStep.setSpecification(sourceTestStep.getSpecification());
				targetTestStep.setComment(sourceTestStep.getComment());
			}
			testStepMap.put(sourceTestStep, targetTestStep);
		}
		return testStepMap;
	}

	/**
	 * Runs the copy inside a persistence bulk operation with an event filter over the target
	 * steps. Both are undone in finally, which then fires STRUCTURE and EVALUATED once on the
	 * target test object, also after cancellation.
	 */
	@SuppressWarnings("unchecked")
	private void copyValues(TDBTestobject target, Map<TestStep, TestStep> testStepMap, IProgressMonitor monitor) throws InterruptedException {
		EventService eventService = Services.require(EventService.class);

		EventFilter filter = new EventFilterBuilder().objects(testStepMap.values()).build();
		PersistenceHelper.getInstance().startBulkOperation();
		eventService.addFilter(filter);
		try {
			for (Entry<TestStep, TestStep> entry : testStepMap.entrySet()) {
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				TestStep sourceTestStep = entry.getKey();
				TestStep targetTestStep = entry.getValue();
				TDBTestStep sourceProvider = this.getTestStep(sourceTestStep);
				TDBTestStep targetProvider = target.getTestStep(targetTestStep);

				// Only input and expected data are copied; other data types are left as they are
				// in the target.
				for (DataType dataType : EnumSet.of(DataType.Input, DataType.Expected)) {
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					CopyValueVisitor visitor = new CopyValueVisitor(sourceProvider, targetProvider, dataType, true);
					visitor.traverse(monitor);
				}
				// Saving happens inside the loop, so each step's values are saved before the next
				// step is processed.
				target.save(null);
				target.removeTestStep(targetProvider);
			}
		} finally {
			PersistenceHelper.getInstance().stopBulkOperation();
			eventService.removeFilter(filter);
			TestObject object = target.getTestObject();

			eventService.fireEvent(object, CommonEvent.STRUCTURE);
			eventService.fireEvent(object, TessyEvent.EVALUATED);
		}
	}

	/**
	 * With an exclude list, a case whose id is listed yields nothing, and otherwise only steps
	 * whose ids are not listed. With an include list, a listed case yields all its steps, and
	 * otherwise only listed steps. For example, include {12} with case id 5 and steps 11 and 12
	 * yields step 12.
	 */
	private static List<TestStep> collectTestSteps(TestCase testCase, Collection<Long> excludeList, Collection<Long> includeList) {
		List<TestStep> testSteps = new ArrayList<TestStep>();
		List<TestStep> testStepList = testCase.getTestStepList();

		if (excludeList != null) {
			if (!excludeList.contains(testCase.getId())) {
				for (TestStep j : testStepList) {
					if (!excludeList.contains(j.getId())) {
						testSteps.add(j);
					}
				}
			}
		} else if (includeList != null) {
			if (!includeList.contains(testCase.getId())) {
				for (TestStep j : testStepList) {
					if (includeList.contains(j.getId())) {
						testSteps.add(j);
					}
				}
			} else {
				testSteps.addAll(testStepList);
			}
		} else {
			testSteps.addAll(testStepList);
		}
		return testSteps;
	}
	
	/**
	 * Copies one data type from a source provider into a target provider, visiting the target test
	 * object's inputs or outputs. Arrays and structs copy nothing themselves.
	 */
	private static final class CopyValueVisitor extends TDBTypedNodeVisitor {
		private final TDBTestdataProvider source;
		private final TDBTestdataProvider target;
		private final DataType dataType;
		/**
		 * When true, checkValue lets every enum, scalar and pointer through. When false, it lets
		 * through only those whose source input or expected value is null.
		 */
		private final boolean overwrite;

		public CopyValueVisitor(TDBTestdataProvider source, TDBTestdataProvider target, DataType dataType, boolean overwrite) {
			this.source = Objects.requireNonNull(source);
			this.target = Objects.requireNonNull(target);
			this.dataType = Objects.requireNonNull(dataType);
			this.overwrite = overwrite;
		}

		public void traverse(IProgressMonitor monitor) throws InterruptedException {
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
			source.getValue(null); // caches the value for the next calls
			target.getValue(null); // caches the value for the next calls

			// The visited objects come from the target's test object and serve as keys for both
			// the source and the target provider.
			TDBTestobject test = target.getTDBTestObject();
			List<TDBObject> objects = new ArrayList<TDBObject>();

			// For any other data type the list stays empty and nothing is visited.
			if (dataType == DataType.Input) {
				objects.addAll(test.getInputs());
			} else if (dataType == DataType.Expected) {
				objects.addAll(test.getOutputs());
			}

			for (TDBObject object : objects) {
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				object.accept(this);
			}
		}

		@Override
		public boolean visitArray(TDBArray object) {
			return true;
		}

		@Override
		public boolean visitEnum(TDBEnum object) {
			if (!checkValue(object)) {
				return false;
			}
			TDBValue value = source.getValue(object);

			if (value != null) {
				target.setValue(object, object.getDataType(), value);
			}
			return true;
		}

		@Override
		public boolean visitPointer(TDBPointer object) {
			if (!checkValue(object)) {
				return false;
			}
			TDBValue value = source.getValue(object);

			// A source pointer value is copied by pointing at the same target object through its
			// qualified name. Any other value, null included, becomes a NULL pointer.
			if (value instanceof TDBPointerValue) {
				TDBInterfaceObject target = ((TDBPointerValue)value).getTargetObject();

				// The local variable shadows the field, so the provider must be reached as
				// this.target here.
				this.target.setPointerValue(object, object.getDataType(), null, target.getQualifiedName(), target);
			} else {
				target.setPointerValue(object, object.getDataType(), TDBFactory.createNullPointerValue(object.getDataType()), "NULL", TDBInterfaceObjectFactory.createNullPointerTarget());
			}
			return true;
		}

		@Override
		public boolean visitScalar(TDBScalar object) {
			if (!checkValue(object)) {
				return false;
			}
			TDBValue value = source.getValue(object);

			if (value != null) {
				target.setValue(object, object.getDataType(), value);
			}
			return true;
		}

		@Override
		public boolean visitStruct(TDBStruct object) {
			return true;
		}

		@Override
		public boolean visitUnion(TDBUnion object) {
			// Unions skip checkValue and copy only the selected component, found by name. For
			// example, with components {"a","b"} and name "b", index 1 is set, while an unknown or
			// null name leaves the target unchanged.
			TDBValue value = source.getValue(object);
			String componentName = null;

			if (dataType == DataType.Input) {
				componentName = source.getInputValue(object, value);
			} else if (dataType == DataType.Expected) {
				componentName = source.getExpectedValue(object, value);
			}
			if (componentName != null) {
				List<String> componentNames = Arrays.asList(object.getComponentNames());
				int i = componentNames.indexOf(componentName);

				if (i != -1) {
					target.setComponentIndex(object, i);
				}
			}
			return true;
		}

		// return true if target value can be filled
		private boolean checkValue(TDBInterfaceObject object) {
			// Only when overwrite is false does the source's input or expected value decide the
			// result; a null value allows the copy.
			if (overwrite) {
				return true;
			}
			TDBValue value = source.getValue(object);

			if (dataType == DataType.Input) {
				if (source.getInputValue(object, value) == null) {
					return true;
				}
			} else if (dataType == DataType.Expected) {
				if (source.getExpectedValue(object, value) == null) {
					return true;
				}
			}
			return false;
		}
	}
}
