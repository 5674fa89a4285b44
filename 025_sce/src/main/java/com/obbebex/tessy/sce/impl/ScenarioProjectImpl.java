/*
 * Serves as the root of a scenario model, tied to one TestObject. It holds the time step and time
 * unit, the scenario list, the work tasks and an optional mode variable. Setting the time step or
 * unit also pushes the value to every scenario. toXML writes the project attributes, then the work
 * tasks, then the scenarios if the flags ask for them. persistToTestObject stores the generated
 * XML as the test object's custom data and drops its data and execution states. adaptSort reorders
 * the scenarios by a given id sequence.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.model.common.ScenarioIdGenerator;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.sce.api.WorkTask;
import com.obbebex.tessy.sce.controller.ScenarioFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScenarioProjectImpl extends ScenarioElementImpl  implements ScenarioProject {
	private Variable modeVariable;
	private List<WorkTask> workTasks = new ArrayList<WorkTask>();
	
	public boolean isReadOnly() {
		// Delegates to the test object, so it throws a NullPointerException when the project was
		// built with a null test object.
		return getTestObject().isReadOnly();
	}
	
	
	public ScenarioProjectImpl(TestObject testobject, int timeStep, String timeUnit ) {
		// The int cast keeps only the low 32 bits of the current time in milliseconds, so the id
		// can be negative.
		super((int) System.currentTimeMillis());
		
		this.timeStep = timeStep;
		this.timeUnit = timeUnit;
		scenarioList = new ArrayList<Scenario>();
		this.testobject = testobject;
	}	

	
	public Variable getModeVariable() {
		return modeVariable;
	}
	
	
	public void setModeVariable(Variable modeFunction) {
		this.modeVariable = modeFunction;
	}


	
	public int getStepWidth() {
		return timeStep;
	}
	
	public void setTimeStep(int timeStep) {
		this.timeStep = timeStep;
		for (int x = 0; x < scenarioList.size(); x++)	{
			Scenario s = scenarioList.get(x);
			s.setTimeStep(timeStep);
		}
	}

	
	public String getTimeUnit() {
		return timeUnit;
	}
	
	
	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
		for (int x = 0; x < scenarioList.size(); x++)	{
			Scenario s = scenarioList.get(x);
			s.setTimeUnit(timeUnit);
		}
	}
	
	@Override
	public List<Scenario> getScenarioList() {
		return scenarioList;
	}

	@Override
	public boolean isValid() {
		// A project is valid only when it has at least one work task and at least one scenario,
		// and every scenario reports itself valid.
		if(workTasks.isEmpty()) {
			return false;
		}
		if(scenarioList.size() > 0) {
			for(Iterator iterator = scenarioList.iterator(); iterator.hasNext();) {
				Scenario sc = (Scenario)iterator.next();
				if(!sc.isValid())
					return false;
			}

			return true;
		} else {
			return false;
		}
	}
	
	private List<Scenario> scenarioList;
	private int timeStep = 10;
	private String timeUnit;
	private int iFileversion = 3;
	private TestObject testobject;

	@Override
	public ScenarioElement clone() {
		return null;
	}

	
	@Override
	public void toXML(XmlWriter writer, int flags) throws IOException {
		// The attributes are flat name/value pairs. The file version written is the XMLNames
		// constant, not the iFileversion field. mode_var_id appears only when a mode variable is
		// set.
		String[] attributes;
		if (modeVariable == null) {
			attributes = new String[] { 
					XMLNames.ATTR_FILEVERSION, Integer.toString(XMLNames.XML_FILEVERSION),
					XMLNames.ATTR_TIMESTEP, Integer.toString(timeStep),
					XMLNames.ATTR_TIMEUNIT, getString(timeUnit),
					"next_timestep_id", Long.toString(ScenarioIdGenerator.getInstance(testobject).getNextTimestepID())
			};
		} else {
			attributes = new String[] { 
					XMLNames.ATTR_FILEVERSION, Integer.toString(XMLNames.XML_FILEVERSION),
					XMLNames.ATTR_TIMESTEP, Integer.toString(timeStep),
					XMLNames.ATTR_TIMEUNIT, getString(timeUnit),
					"mode_var_id", Long.toString(modeVariable.getId()),
					"next_timestep_id", Long.toString(ScenarioIdGenerator.getInstance(testobject).getNextTimestepID())
			};
		}
		
		writer.startElement(XMLNames.ELEM_PROJECT, attributes);
		
		writer.startElement("worktasks", null);
		for (WorkTask task : workTasks) {
			task.toXML(writer);
		}
		writer.endElement(); //worktasks

		// Scenarios are written only when every bit of XML_FLAG_ADD_CHILDREN is set in flags, and
		// each scenario must be a ScenarioImpl for the cast to work.
		if ((flags & XML_FLAG_ADD_CHILDREN) == XML_FLAG_ADD_CHILDREN) {
			writer.startElement(XMLNames.ELEM_SCENARIOLIST, null);
			for (Scenario scenario : scenarioList) {
				ScenarioImpl scenarioImpl = (ScenarioImpl) scenario;
				scenarioImpl.toXML(writer, flags);
			}
			writer.endElement(); //ELEM_SCENARIOLIST
		}
		writer.endElement(); //ELEM_PROJECT
	}

	@Override
	public void adaptSort(int[] ids) {
		// A length mismatch leaves the order unchanged. Otherwise the new list follows ids: with
		// scenarios A(5) and B(7) and ids {7,5}, the result is [B, A]. An unknown id adds null,
		// and a repeated id repeats its scenario.
		if( ids.length != this.scenarioList.size() ) {
			return;
		}
		List<Scenario> tmp = new ArrayList<Scenario>(this.scenarioList.size());
		HashMap<Long, Scenario> scenarios = new HashMap<Long, Scenario>(this.scenarioList.size());
		for(Scenario s : this.scenarioList) {
			scenarios.put(s.getId(), s);
		}
		
		for(int x = 0; x < ids.length; x++) {
			// map keys are Long, so the id must be widened before lookup
			tmp.add(scenarios.get((long) ids[x]));
		}
		// The list object is replaced, not reordered in place, so a list obtained earlier from
		// getScenarioList keeps the old order.
		this.scenarioList = tmp;
	}

	@Override
	public void setFileversion(int iFileversion) {
		this.iFileversion = iFileversion;
	}

	@Override
	public int getFileversion() {
		return iFileversion;
	}


	@Override
	public TestObject getTestObject() {
		return testobject;
	}

	@Override
	public void persistToTestObject() {
		// Does nothing without a test object. Otherwise it writes the XML generated with flags 0
		// and then removes the data and execution states listed by getExecutionStates.
		if (testobject != null) {
			testobject.setCustomData(ScenarioFactory.getInstance(testobject).toXml(this, 0));
			testobject.removeTestDataState(TestDataState.getExecutionStates());
			testobject.removeTestExecutionState(TestExecutionState.getExecutionStates());
		}

	}

	@Override
	public boolean deleteScenario(Scenario s) {
		// Matches by equals and returns whether a scenario was actually removed.
		return scenarioList.remove(s);
	}
	

	/**
	 * {@inheritDoc}
	 */
	public List<WorkTask> getWorkTasks() {
		return workTasks;
	}

	@Override
	public int getCycleTime() {
		return -1;
	}

}
