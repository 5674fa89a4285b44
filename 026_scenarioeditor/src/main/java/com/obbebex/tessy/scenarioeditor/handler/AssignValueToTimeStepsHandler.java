/*
 * Copies test data values from a selected test step into a run of neighbouring time steps of the
 * current scenario. Both entry points first call prepareTimesteps, which asks the user for a time
 * span and turns it into a list of time steps. They then run a CollectValuesVisitor over either
 * the chosen cell's object or every object that has a value in the step, which builds a map from
 * interface object to value. That map goes to MyTimeStepListRunner, which runs with progress,
 * writes the values into each time step and adds an undo operation for each change; the viewer is
 * refreshed afterwards.
 */
package com.obbebex.tessy.scenarioeditor.handler;

import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.views.AssignTimeStepDataDialog;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectFactory;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerTarget;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestData;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tde.commands.TestDataViewHelper;
import com.obbebex.tessy.tde.view.testdata.commands.TestdataViewCommandHandler;
import com.obbebex.tessy.tde.view.testdata.commands.TimeStepListRunner;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetUnionCompOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;

//=============================================================================
/**
 * Assigns the given test value of the current test step to the same variables within
 * the time steps chosen in the dialog.
 */
public class AssignValueToTimeStepsHandler extends TestdataViewCommandHandler {

	//=========================================================================
	@Override
	protected void handleCell (TDBTestdataProvider testStepProvider, TDBObject tdb_object) {
		// Only TDBTestStep providers carry the TestStep whose number fixes the range, so any other
		// provider is ignored.
		if (!(testStepProvider instanceof TDBTestStep)) {
			return;
		}
		final TDBTestStep tdb_teststep = (TDBTestStep)testStepProvider;
		TestStep testStep = tdb_teststep.getTestStep();
		TDBTestobject tdbTestObject = testStepProvider.getTDBTestObject();
		// Null means the dialog was cancelled or returned no usable time, and nothing is changed;
		// an empty list still runs the runner, which then has no steps to fill.
		List <TimeStep> usedTimeSteps = prepareTimesteps(tdbTestObject, testStep);
		if (usedTimeSteps == null) {
			return;
		}
		CollectValuesVisitor visitor = new CollectValuesVisitor (tdb_teststep);
		// With a null cell object the map stays empty, so the runner has nothing to assign.
		if (tdb_object != null)
			tdb_object.accept(visitor);
		HashMap<TDBInterfaceObject, Object> values = visitor.getValues();
		IRunnableWithProgress runnable = new MyTimeStepListRunner (tdbTestObject, values, tdb_teststep, usedTimeSteps);		
		runWithProgress(runnable, true);
		// Refresh viewer and hide preview.
		getTestdataViewer().getViewer().refresh();
		getTestdataView().modifyText(null);
	}
	@Override
	protected void handleHeader (TDBTestdataProvider testStepProvider) {
		if (!(testStepProvider instanceof TDBTestStep)) {
			return;
		}
		final TDBTestStep tdb_teststep = (TDBTestStep)testStepProvider;
		TestStep testStep = tdb_teststep.getTestStep();
		TDBTestobject tdbTestObject = testStepProvider.getTDBTestObject();
		List <TimeStep> usedTimeSteps = prepareTimesteps(tdbTestObject, testStep);
		if (usedTimeSteps == null) {
			return;
		}
		CollectValuesVisitor visitor = new CollectValuesVisitor (tdb_teststep);
		TDBTestData testData = tdb_teststep.getTestData();
		// Unlike handleCell, the header case visits every object that holds a value in the step's
		// test data, so the whole step is copied.
		if (testData != null) {
			Map <TDBInterfaceObject, TDBValue> values = testData.getValues();
			if (values != null){
				for (Iterator<TDBInterfaceObject> iterator = values.keySet().iterator(); iterator.hasNext();) {
					TDBInterfaceObject ifo = iterator.next();
					ifo.accept(visitor);
				}
			}
		}
		HashMap<TDBInterfaceObject, Object> values = visitor.getValues();
		IRunnableWithProgress runnable = new MyTimeStepListRunner (tdbTestObject, values, tdb_teststep, usedTimeSteps);		
		runWithProgress(runnable, true);
		// Refresh viewer and hide preview.
		getTestdataViewer().getViewer().refresh();
		getTestdataView().modifyText(null);
	}

	/**
	 * Asks the user for the time range and collects the time steps within it,
	 * inserting missing ones.
	 *
	 * @return the time steps to assign to, or null if the dialog was cancelled
	 */
	private List<TimeStep> prepareTimesteps(TDBTestobject tdbTestObject,
			TestStep testStep) {
		ScenarioFactory factory = ScenarioFactory.getInstance(tdbTestObject.getTestObject());
		AssignTimeStepDataDialog dialog = new AssignTimeStepDataDialog (TestDataViewHelper.getShell(), factory);
		if (dialog.open() != Window.OK) {
			return null;
		}
		int time = dialog.getTime();
		// Integer.MIN_VALUE from the dialog is treated like a cancel.
		if (time == Integer.MIN_VALUE) {
			return null;
		}

		Scenario scenario = ScenarioEditorController.getInstance().getCurrentScenario();
		List <TimeStep> usedTimeSteps = new ArrayList<TimeStep>();
		// If there is no current scenario or the step is not a TimeStep, an empty list is returned
		// rather than null.
		if (scenario != null) {
			if (testStep instanceof TimeStep){
				int number = ((TimeStep) testStep).getNumber();
				// Integer division turns the time into a count of steps, truncating: a time of 25
				// with a scenario step of 10 gives 2.
				time /= scenario.getTimeStep();
				int step;
				// The walk starts one step away from the current one, so the source step itself is
				// never in the list. Backward from step 7 with a count of 2 gives time 5 and
				// collects 6 and 5; forward gives time 9 and collects 8 and 9.
				if (!dialog.isForward()) {
					// backward
					step = -1;
					time = number - time;
					number -= 1;
				} else {
					step = 1;
					time = number + time;
					number += 1;
				}
				// The number >= 0 test stops a backward walk at step 0. From step 1 with a count
				// of 3, time is -2, and only step 0 is collected.
				while (number >= 0 && (step == -1 ? number >= time : number <= time)) {
					TimeStep timeStepByNumber = scenario.getTimeStepByNumber(number);
					if (timeStepByNumber == null) {
						// Missing time steps are inserted into the scenario here, before any value
						// is written.
						timeStepByNumber = scenario.insertTimeStepAtNumber(number);
					}
					usedTimeSteps.add(timeStepByNumber);
					number += step;
				}
			}
		}
		return usedTimeSteps;
	}

	//=========================================================================
	/**
	 * Visitor collecting the values of the current test step.
	 *
	 */
	//=========================================================================
	private class CollectValuesVisitor extends TDBTypedNodeVisitor {
		/**
		 * Creates a new CollectValuesVisitor.
		 */
		//=========================================================================
		CollectValuesVisitor (TDBTestStep teststep) {
			// The step whose values are read; each visit method queries it for the visited object.
			fTestStep = teststep;
		}

		//=========================================================================
		/**
		 * Provides access to collected values;
		 *
		 * @return a HashMap containing TDBInterfaceObjects as keys and the collected values as elements.
		 */
		//=========================================================================
		public HashMap<TDBInterfaceObject, Object> getValues () {
			return fAssignValuesMap;
		}

		@Override
		public boolean visitUnion(TDBUnion tdb_object) {
			// The component index is stored whether or not the union has a value; the runner later
			// applies it only when it is an Integer.
			fAssignValuesMap.put(tdb_object, fTestStep.getComponentIndex(tdb_object));
			return true;
		}
		@Override
		public boolean visitEnum(TDBEnum tdb_object) {
			// Objects without a value in the source step are left out of the map, so target steps
			// keep their own values for them.
			if (fTestStep.hasValue(tdb_object)) {
				TDBValue tdb_value = fTestStep.getValue(tdb_object);
				fAssignValuesMap.put(tdb_object, tdb_value);
			}
			return false;
		}
		@Override
		public boolean visitPointer(TDBPointer tdb_object) {
			if (fTestStep.hasValue(tdb_object)) {
				// A pointer target is preferred; if there is none, the pointer's plain value is
				// stored instead, which the runner tells apart by type.
				Object tdbTarget = fTestStep.getPointerTarget(tdb_object);
				if (tdbTarget == null) {
					tdbTarget = fTestStep.getValue(tdb_object);
				}
				fAssignValuesMap.put(tdb_object, tdbTarget);
			}
			return false;
		}
		@Override
		public boolean visitScalar(TDBScalar tdb_object) {
			if (fTestStep.hasValue(tdb_object)) {
				TDBValue tdb_value = fTestStep.getValue(tdb_object);
				fAssignValuesMap.put(tdb_object, tdb_value);
			}
			return false;
		}

		/**
		 * Keyed by interface object; a second visit of the same object replaces the earlier entry.
		 */
		private final HashMap<TDBInterfaceObject, Object> fAssignValuesMap = new HashMap<TDBInterfaceObject, Object>();
		private final TDBTestStep fTestStep;
	}
	//=========================================================================
	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(), "Assign Value to All Test Steps");
	}
	//=========================================================================
	/**
	 * Class which will run through the time steps
	 * 
	 *
	 */
	//=========================================================================
	private class MyTimeStepListRunner extends TimeStepListRunner {

		MyTimeStepListRunner (TDBTestobject tdb_testobject, HashMap<TDBInterfaceObject, Object> values, TDBTestStep testStep, List <TimeStep> usedTimeSteps) {
			// The label and the chosen time steps go to TimeStepListRunner; the values map and
			// source step stay here for processTestStep.
			super ("Assigning Value to all Time Steps", tdb_testobject, usedTimeSteps);
			fValuesMap = values;
			fTestStep = testStep;
		}
		@Override
		protected void processTestStep (TDBTestStep teststep) {
			// Identity check, so the source step is never written back onto itself if it shows up
			// in the list.
			if (teststep == fTestStep) {
				return;
			}
			Object object;
			// Assign union components.
			for (Iterator <TDBInterfaceObject> iterator = fValuesMap.keySet().iterator(); iterator.hasNext();) {
				TDBInterfaceObject tdbObject = iterator.next();
				if (!canEdit (teststep, tdbObject)) {
					continue;
				}
				if (tdbObject instanceof TDBUnion) {
					TDBUnion union = (TDBUnion)tdbObject;
					object = fValuesMap.get(tdbObject);
					// A null component index fails this test and is skipped.
					if (object instanceof Integer) {
						SetUnionCompOperation operation = new SetUnionCompOperation (teststep, union);
						// The undo state is captured before the change and the redo state after
						// it, so the operation holds both sides of this one assignment.
						operation.setUndoValue();
						teststep.setComponentIndex (union, (Integer)object);
						operation.setRedoValue();
						addUndoOperation (operation);
					}
				}
			}
			// Assign basetypes and pointers.
			for (Iterator <TDBInterfaceObject> iterator = fValuesMap.keySet().iterator(); iterator.hasNext();) {
				TDBInterfaceObject tdbObject = iterator.next();
				if (!canEdit (teststep, tdbObject)) {
					continue;
				}
				// Pointers are written even when the target step has no value yet, unlike scalars
				// and enums below, which are only overwritten where a value already exists.
				if (tdbObject instanceof TDBPointer) {
					object = fValuesMap.get(tdbObject);
					SetPointerValueOperation operation = new SetPointerValueOperation (teststep, (TDBPointer)tdbObject);
					operation.setUndoValue();
					if (object instanceof TDBInterfaceObject) {
						TDBInterfaceObject target = (TDBInterfaceObject)object;
						String objectName = null;
						// A null-pointer target is passed as it is with no name. A dynamic object
						// is referred to by its name, and any other object that is not already a
						// pointer target is wrapped by the factory.
						if (!(target instanceof TDBNullPointerTarget)) {
							if (target.isDynamicObject()) {
								objectName = target.getName();
							}
							else {
								if (!(target instanceof TDBPointerTarget)) {
									target = TDBObjectFactory.createPointerTarget (target);
								}
							}
						}
						teststep.setPointerValue(tdbObject, tdbObject.getDataType(), null, objectName, (TDBObject)target);
					}
					else {
						// A plain value or null clears or sets the pointer as a value; the value
						// is cloned so no two steps share the same TDBValue instance.
						if ((object == null) || (object instanceof TDBValue)) {
							TDBValue tdbValue = (TDBValue)object;
							if (tdbValue != null)
								tdbValue = tdbValue.clone();
							teststep.setValue(tdbObject, tdbObject.getDataType(), tdbValue);
						}
					}
					operation.setRedoValue();
					addUndoOperation (operation);
				}
				else {
					// This checks the target step, not the source, so steps without a value for
					// this object are left untouched.
					if (teststep.hasValue(tdbObject)) {
						object = fValuesMap.get(tdbObject);
						if ((object == null) || (object instanceof TDBValue)) {
							TDBValue tdbValue = (TDBValue)object;
							// Cloned for the same reason as for pointers: each step gets its own
							// copy of the value.
							if (tdbValue != null)
								tdbValue = tdbValue.clone();
							SetValueOperation operation = new SetValueOperation (teststep, tdbObject);
							operation.setUndoValue();
							teststep.setValue(tdbObject, tdbObject.getDataType(), tdbValue);
							operation.setRedoValue();
							addUndoOperation (operation);
						}
					}
				}
			}
		}
		/**
		 * Built once by the handler and read for every processed step; it is never changed here.
		 */
		private final HashMap<TDBInterfaceObject, Object> fValuesMap;
		private final TDBTestStep fTestStep;
	}
}
