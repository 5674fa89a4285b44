/*
 * Holds the time-step model of one scenario test case: an init step, a list of numbered time steps
 * kept sorted by number, and an end-of-scenario marker. A step's time is its number times
 * iTimestep, and the scenario duration is recomputed from step times and call time frames whenever
 * steps or calls change. Editing methods change internalTimeStepList and set bListModified, and
 * getTimeSteps then rebuilds the display list with gaps lazily. Call traces are read from a
 * gzipped result file or built from the model, then cached until execution is reset. Tree-item and
 * state methods forward to the wrapped ScenarioTestCase, and persist writes the scenario XML back
 * into it.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.ScenarioIdGenerator;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.api.CallTraceElement;
import com.obbebex.tessy.sce.api.ComponentFunction;
import com.obbebex.tessy.sce.api.EmptyTimeStepContainer;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioCalltraceFunction;
import com.obbebex.tessy.sce.api.ScenarioContentChangedListener;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepEOS;
import com.obbebex.tessy.sce.api.TimeStepElement;
import com.obbebex.tessy.sce.controller.CallTraceFactory;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**This class contains all data of one testcase.<br>
 * It implements the {@link Scenario} interface. 
 *
 */
public class ScenarioImpl extends ScenarioElementImpl implements Scenario {

	/**
	 * Returned by getId only while delegateTestCase is null; the constructor sets it to the test
	 * case id, not to the id handed to super.
	 */
	private long id;
	private long foreignId = 0l;
	private String timeunit;
	/**
	 * Width of one time step in timeunit; a step's time is number * iTimestep. isValid requires it
	 * to be above zero, and setTimeStep ignores values of zero or less.
	 */
	private int iTimestep;
	/**
	 * Largest of every step time and every step time plus a call's time frame; calculateDuration
	 * and changeTimeFrame rebuild it from scratch.
	 */
	private int duration;

	/**
	 * Ascending by step number, because the binary search and the renumbering code depend on that
	 * order; numbers may have gaps, and the init step is never part of this list.
	 */
	private List<TimeStep> internalTimeStepList;
	/**
	 * Cached display list of init step, steps, gap placeholders and eos; getTimeSteps rebuilds it
	 * only while bListModified is set.
	 */
	private ArrayList<TimeStepElement> externalTimeStepList;

	/**
	 * Carries number -1 and type INIT; init() replaces it with a fresh instance.
	 */
	private TimeStepImpl initTimeStep;
	private TimeStepEOS eos = new TimeStepEOSImpl();

	/**
	 * Starts as IGNORE; setPassed keeps FAILED until IGNORE is passed in.
	 */
	private Evaluable.Result passed;

	/**
	 * Dirty flag for externalTimeStepList; every mutation sets it, and createExternalTimeStepList
	 * clears it.
	 */
	private boolean bListModified = false;
	
	/**
	 * When true, gaps in the numbering are shown as real steps; when false, a gap of one number
	 * becomes a step and a longer gap becomes one EmptyTimeStepContainer.
	 */
	private boolean bExternalListShowAllElements = false;
	
	/**
	 * Threshold used by isCriticalTimeStepAmount both for the last step number and for the average
	 * spacing between steps.
	 */
	private int CRITICAL_AMOUNT = 1000;
	
	private int testcaseNumber;
	private List<EvalMacro> evalMacroList;
	private TestObject fTestObject;
	private List<ScenarioContentChangedListener> changeListeners;

	/**
	 * Steps removed from the list whose test data removal waits for clearTestData in toXML; init()
	 * and createExternalTimeStepList empty it without calling removeTestData.
	 */
	private List<TimeStep> timestepsForDelete;
	private ScenarioTestCase delegateTestCase;
	
	/**
	 * Index within the list last returned by getTimeStepsWithData of the first selected step, or
	 * -1 when no selected step was in it.
	 */
	private int selectedTimeStepIndex;
	/**
	 * Filled by setSelectedTimeSteps; getTimeStepsWithData and createExternalTimeStepList clear
	 * it, so a selection counts for one such call only.
	 */
	private List<TimeStep> selectedTimeSteps;
	/**
	 * Stays Long.MIN_VALUE until one of the setExecuted methods stamps the current time.
	 */
	private long lastExecution = Long.MIN_VALUE;

	/**
	 * Made lazily by getUsercodeParser; persist replaces it with a new parser on every call.
	 */
	private TDBUsercodeParser fUsercodeParser;

	/**
	 * Per-test-object source of ids for every new time step, including the init step.
	 */
	private ScenarioIdGenerator idGenerator;

	/**
	 * Local cache of current call trace information
	 */
	private List<CallTraceElement> fCallTrace;
	
	/**
	 * Map of call trace elements according to their time
	 */
	private Map<Integer, CallTraceElement> fActualCallTraceMap;

	/**
	 * scenarioTestCase must not be null, since its id and test object are read at once; the id
	 * argument goes only to the superclass.
	 */
	public ScenarioImpl(ScenarioTestCase scenarioTestCase,int iTimestep, String timeunit, long id) {
		super(id);
		this.id = scenarioTestCase.getId();
		this.iTimestep=iTimestep;
		this.duration=0;
		delegateTestCase = scenarioTestCase;
		fTestObject = scenarioTestCase.getTestObject();
		internalTimeStepList = Collections.synchronizedList(new ArrayList<TimeStep>());
		externalTimeStepList = new ArrayList<TimeStepElement>();
		evalMacroList = new ArrayList<EvalMacro>();
		changeListeners = new ArrayList<ScenarioContentChangedListener>();
		timestepsForDelete = new ArrayList<TimeStep>();
		selectedTimeSteps = new ArrayList<TimeStep>();
		// Must be set before init(), because init() asks the generator for the init step's id.
		idGenerator = ScenarioIdGenerator.getInstance(fTestObject);
   	    this.passed = Evaluable.Result.IGNORE;
		// A null time unit falls back to XMLNames.DEFAULT_TIMEUNIT.
		if (timeunit == null) {
			this.timeunit = XMLNames.DEFAULT_TIMEUNIT;
		} else {
			this.timeunit = timeunit;
		}
		// Runs last, because it needs the lists and the generator made above to build the init
		// step.
		this.init();
	}
	
	/**
	 * Makes the parser for the test object on first use and reuses it after that.
	 */
	TDBUsercodeParser getUsercodeParser() {
		if (fUsercodeParser == null) {
			fUsercodeParser = TDBFactory.getUsercodeParser(fTestObject);
		}
		return fUsercodeParser;
	}

	@Override
	public long getLastExecution() {
		return lastExecution;
	}

	/**
	 * Inserts a new step in front of target, or appends it when target is null, then raises
	 * duration to cover the last step. Example: iTimestep 10 and last number 7 give a duration of
	 * at least 70. Returns null when addTimeStep made no step.
	 */
	@Override
	public TimeStep createTimeStep(TimeStep target){
		TimeStep timeStep = addTimeStep(null, target);
		if(timeStep!=null){
			int number = internalTimeStepList.get(internalTimeStepList.size()-1).getNumber();
			this.duration=Math.max(this.duration, iTimestep*number);
			bListModified = true;
		}
		return timeStep;
	}

	@Override
	public void deleteTimeStep(TimeStep timeStep) {
		synchronized (internalTimeStepList) {
			TimeStepImpl ts;
			bListModified = true;
			if (timeStep == null) {
				return;
			}
			int index = internalTimeStepList.indexOf(timeStep);
			if(index>=0){
				if (internalTimeStepList.size() >= 1) {
					ts = (TimeStepImpl) timeStep;
					// Detaches the deleted step's calls from their property listeners before the
					// step leaves the model.
					for (FunctionCall cf : ts.getCalledFunctions()) {
						((FunctionCallImpl) cf).removeAllPropertyChangeListeners();
					}
					// Removes the step from the list, deletes its database data and queues it for
					// removal of its test data when the scenario is next written.
					removeTimeStep(timeStep);
					
					// Moves every later step down by one, so numbers 0,1,2,5 with step 1 deleted
					// become 0,1,4.
					fixTimeStepNumbers2(index, false);
					calculateDuration(0);
					bListModified = true;
				}
			}
		}
	}

	/**
	 * Marks the given TimeStep for deletion
	 * @param timeStep
	 */
	private void removeTimeStep(TimeStep timeStep) {
		if (timeStep != null) {
			this.internalTimeStepList.remove(timeStep);
			deleteTDBData(timeStep);
			this.timestepsForDelete.add(timeStep);
		}
	}

	/**
	 * Runs from toXML, so test data of deleted steps is removed only when the scenario is written.
	 */
	private void clearTestData() {
		for(TimeStep t : this.timestepsForDelete){
			t.removeTestData();
		}
		this.timestepsForDelete.clear();
	}
	
	/**
	 * Without copy, source is taken out and later steps move down by one before it is put back in
	 * front of target; an EOS target means append. In copy mode, source stays in place and its
	 * test data is copied through ITestDatabaseService to the step addTimeStep returns.
	 */
	private void move(TimeStep source, TimeStep target, boolean copy){
		TimeStep newTimeStep;
		if(source==target){
			return;
		}
	    
		int index = internalTimeStepList.indexOf(source);
		if(index>=0){
			if(!copy){
				internalTimeStepList.remove(index);
				
				fixTimeStepNumbers(index, false);
			}
			if(target instanceof TimeStepEOS){
				target=null;
			}
			newTimeStep = addTimeStep(source,target);
			if(copy){
				ITestDatabaseService service = Services.require(ITestDatabaseService.class);
				service.copyTestData(source, newTimeStep);
			}
			calculateDuration(0);
		}
	}
	
	/**
	 * Touches the test database only for steps with data; disconnect runs in finally, so the
	 * connection is released even when delete throws.
	 */
	private void deleteTDBData(TimeStep timeStep){
		if(timeStep.hasData()){
        	TDBTestobject tdbTestObject = ScenarioFactory.getInstance(getTestObject()).getTdbTestObject(this);
			TestDatabase database = (TestDatabase) tdbTestObject.connect();
			try {
				database.delete(timeStep);
			} finally {
				tdbTestObject.disconnect();
			}
		}
	}
	
	@Override
	public void move(TimeStep source, TimeStep target){
		move(source,target,false);
	}
	
	@Override
	public void copyTimeStep(TimeStep source, TimeStep target){
		move(source,target,true);
	}

	private long getNextTimestepID() {
		return this.idGenerator.getNextTimestepID();
	}

	/**
	 * Inserts newTimeStep, or a new step with a fresh id when it is null, and returns it. With
	 * target in the list, the step takes target's index and number, and target plus every later
	 * step move up by one: numbers 0,1,2 with target 1 become 0,1(new),2,3.
	 */
	private TimeStep addTimeStep(TimeStep newTimeStep,TimeStep target) {
		int number;
		synchronized(internalTimeStepList) {
			bListModified = true;
			TimeStepImpl timeStep = newTimeStep!=null ? (TimeStepImpl)newTimeStep : null ;
			number = 0;
			if(target!=null){
				int index = internalTimeStepList.indexOf(target);
				if(index>=0){
					if(timeStep==null){
						timeStep = new TimeStepImpl(this, getNextTimestepID(), target.getNumber());
					}
					else{
						timeStep.setNumber(target.getNumber());
					}
					// The new step goes in front of target, and index++ starts the renumbering at
					// target itself.
					internalTimeStepList.add(index,timeStep);
					index++;
					number = fixTimeStepNumbers(index,true);
				}
				else {
					// A target that is not in the list appends after the last step; on an empty
					// list a moved step becomes step 0, while no new step is made and null is returned.
					ScenarioElement lastElement = getLastElement(true);
					if(lastElement instanceof TimeStep){
						if(timeStep==null){
							timeStep = new TimeStepImpl(this, getNextTimestepID(), ((TimeStep) lastElement).getNumber() + 1);
						}
						else{
							timeStep.setNumber(((TimeStep) lastElement).getNumber() + 1);
						}
						internalTimeStepList.add(timeStep);
					}
					else if(lastElement == null){
						int var = internalTimeStepList.size()-1;
						if(var>=0){
							timeStep = new TimeStepImpl(this, getNextTimestepID(), var);
							internalTimeStepList.add(timeStep);
						}
						else if(timeStep!=null){
							timeStep.setNumber(0);
							internalTimeStepList.add(timeStep);
						}
					}
				}
			}
			else{
				// A null target appends with last number + 1, or number 0 on an empty list.
				if(internalTimeStepList.size() == 0){
					number = 0;
				} else{
					number = internalTimeStepList.get(internalTimeStepList.size()-1).getNumber()+1;
				}
				if(timeStep==null){
					timeStep = new TimeStepImpl(this, getNextTimestepID(), number);
				}
				else{
					timeStep.setNumber(number);
				}
				internalTimeStepList.add(timeStep);
			}
			return timeStep;
		}
	}

	/**
	 * Replaces every step with a clone of the given ones in the given order; the numbers come from
	 * the clones, so the list stays sorted only if the input is. The init step is left as it is.
	 */
	public void pasteTimeSteps(List<TimeStep> timesteps){
		TimeStepImpl ts_clone;
		internalTimeStepList.clear();
		for(TimeStep ts : timesteps){
			ts_clone = ((TimeStepImpl)ts).clone();
			internalTimeStepList.add(ts_clone);
		}
		bListModified = true;
		calculateDuration(0);
	}

	/**
	 * Shifts every step from index to the end by one, up or down, without stopping at gaps;
	 * returns the last number written, or 0 when index is negative or past the end.
	 */
	private int fixTimeStepNumbers(int index, boolean increase) {
		TimeStepImpl ts;
		int number=0;
		if(index>=0){
			for ( ; index < this.internalTimeStepList.size(); index++) {
				ts = (TimeStepImpl)this.internalTimeStepList.get(index);
				number = ts.getNumber();
				if(increase){
					number++;
				} else{
					number--;
				}
				ts.setNumber(number);
			}
			return number;
		}
		else{
			return number;

		}
	}

	/**
	 * With new_timestep 0, only duration is recomputed. Otherwise the width changes and each
	 * call's time frame is rescaled: with old width 10, frame 25 and new width 5, factor 25/10 = 2
	 * gives frame 10. Duration example: step 3, width 10, call frame 15 gives 45. The init step is
	 * not included.
	 */
	void calculateDuration(int new_timestep) {
		synchronized(internalTimeStepList) {
			int old_timestep;
			int time;
			if(new_timestep != 0){
				old_timestep = iTimestep;
				iTimestep = new_timestep;
			}
			else{
				old_timestep=0;
			}
			this.duration = 0;
			for (TimeStep ts : this.internalTimeStepList) {
				time = ts.getNumber() * iTimestep;
				this.duration = Math.max(this.duration, time);
				for (FunctionCall cf : ((TimeStepImpl)ts).getCalledFunctions()) {
					if (old_timestep != 0) {
						// Integer division drops any part of the frame smaller than one old step.
						int factor = cf.getTimeFrame() / old_timestep;
						cf.setTimeFrame(iTimestep * factor);
					}
					this.duration = Math.max(this.duration, time + cf.getTimeFrame());
				}
			}
		}
	}

	@Override
	public List<TimeStepElement> getTimeSteps() {
		if (bListModified) {
			externalTimeStepList = createExternalTimeStepList(bExternalListShowAllElements, true);
		}
		return externalTimeStepList;
	}

	private boolean isSelectedTimestep(TimeStep t) {
		return selectedTimeSteps.contains(t);
	}
	
	@Override
	public List<TimeStep> getTimeStepsWithData(){
		int index = -1;
		List<TimeStep> ret = new ArrayList<TimeStep>();
		Iterator<TimeStep> iterator = this.internalTimeStepList.iterator();
		boolean isSelected;
		
		isSelected = isSelectedTimestep(initTimeStep);
		selectedTimeStepIndex = -1;
		if(isSelected || initTimeStep.hasData()) {
			ret.add(initTimeStep);
			if(isSelected){
				selectedTimeStepIndex=0;
			}
			// The init step takes position 0, so later positions are counted from there; without
			// it the first added step gets position 0.
			index = 0;
		}
		while (iterator.hasNext()) {
			TimeStep step = iterator.next();
			isSelected = isSelectedTimestep(step);
			if (step.hasData() || isSelected) {
				index++;
				ret.add(step);
				if(selectedTimeStepIndex==-1 && isSelected){
					selectedTimeStepIndex=index;
				}
			}
		}
		selectedTimeSteps.clear();
		return ret;
	}
	
	@Override
	public int getSelectedTimeStepIndex() {
		return selectedTimeStepIndex;

	}

	/**
	 * The argument is not used; returns the last numbered step or null on an empty list, and never
	 * the init step.
	 */
	public ScenarioElement getLastElement(boolean calledFunction) {
		if (this.internalTimeStepList.size() > 0) {
			return this.internalTimeStepList.get(this.internalTimeStepList.size()-1);
		}
		return null;
	}

	@Override
	public void add(
			TimeStepChildElement element, 
			ScenarioElement parent,
			TimeStepChildElement targetPosition) {
		// Only implementation types are accepted; any other element, parent or position makes the
		// call do nothing.
		if(element instanceof TimeStepChildElementImpl && (targetPosition==null || targetPosition instanceof TimeStepChildElementImpl) && (parent==null || parent instanceof ScenarioElementImpl)){
			if(parent==null){
				// A null parent means the last step, and on an empty scenario nothing is added.
				parent = getLastElement(element instanceof FunctionCall);
				if(parent == null){
					return;
				}
			}
			((ScenarioElementImpl)parent).addChild((TimeStepChildElementImpl)element, (TimeStepChildElementImpl)targetPosition);
			// Duration changes only when a call, or a component function that has calls, is added.
			if (element instanceof FunctionCall || 
					(element instanceof ComponentFunction && 
							!((ComponentFunction)element).getCalledFunctions().isEmpty()
							)) {
				calculateDuration(0);
			}
			bListModified = true;
		}
	}

	@Override
	public void move(
			TimeStepChildElement source, 
			ScenarioElement parent,
			TimeStepChildElement targetPosition) {
		// The list is marked dirty even when the types do not match and nothing moves.
		bListModified = true;
		TimeStepChildElementImpl child;
		if(source instanceof TimeStepChildElementImpl && (targetPosition==null || targetPosition instanceof TimeStepChildElementImpl) && (parent==null || parent instanceof ScenarioElementImpl)){
			if(parent==null){
				parent = getLastElement(source instanceof FunctionCall);
				if(parent == null){
					return;
				}
			}
			child = (TimeStepChildElementImpl)source;
			// Within the same parent this only reorders. Across parents, the child leaves its old
			// parent only after addChild to the new one reports success, so a refused add leaves
			// it where it was.
			if(parent==child.getParent()){
				((ScenarioElementImpl)parent).moveChild(child,(TimeStepChildElementImpl)targetPosition);
			}
			else{
				ScenarioElementImpl old_parent = (ScenarioElementImpl)source.getParent();
				if (((ScenarioElementImpl)parent).addChild(child, (TimeStepChildElementImpl)targetPosition)) {
					old_parent.removeChild(child);
					if (child instanceof FunctionCall || 
							(child instanceof ComponentFunction && 
									!((ComponentFunction)source).getCalledFunctions().isEmpty()
									)) {
						calculateDuration(0);
					}
				}
			}
		}
	}

	@Override
	public void deleteChildElement(TimeStepChildElement element) {
		// Only impl elements whose parent is a ScenarioElementImpl are removed; after removal,
		// property listeners are detached from the call itself, or from each call of a removed
		// component function.
		if(element instanceof TimeStepChildElementImpl && element.getParent() instanceof ScenarioElementImpl){
			((ScenarioElementImpl)element.getParent()).removeChild((TimeStepChildElementImpl)element);
			if (element instanceof FunctionCallImpl) {
				((FunctionCallImpl)element).removeAllPropertyChangeListeners();
			} else if (element instanceof ComponentFunction) {
				for (FunctionCall cf : ((ComponentFunction)element).getCalledFunctions()) {
					((FunctionCallImpl)cf).removeAllPropertyChangeListeners();
				}
			}
			bListModified = true;
		}
	}
	
	@Override
	public TimeStepChildElement getTimeStepChildElement(int timestepnr,
			int position) {
		TimeStepChildElement result = null;
		for (TimeStep ts : this.internalTimeStepList) {
			if(timestepnr==-1){
				ts=initTimeStep;
			}
			if(ts.getNumber()==timestepnr || timestepnr==-1){
				for(TimeStepChildElement child : ts.getChildren()){
					if(((TimeStepChildElementImpl)child).getPosition()==position){
						result=child;
						break;
					}
				}
				if(result!=null){
					break;
				}
			}
		}
		return result;
	}

	
	@Override
	public long getId() {
		// Prefers the wrapped test case's id and falls back to the local id only when there is no
		// wrapped test case.
		return delegateTestCase!=null ? delegateTestCase.getId() : id;
	}
	
	@Override
	public String getName() {
		return this.delegateTestCase.getName();
	}


	@Override
	public String getTimeUnit() {
		return this.timeunit;
	}

	@Override
	public int getTimeStep() {
		return this.iTimestep;
	}

	@Override
    public boolean isExecuted() {
		return getTestDataState().contains(TestDataState.EXECUTED);
	}

	@Override
    public void setExecuted(boolean executed) {
		if (!executed) {
			fCallTrace = null;
			fActualCallTraceMap = null;
			removeTestDataState(TestDataState.EXECUTED);
		} else {
			this.lastExecution = System.currentTimeMillis();
		}
	}

	@Override
	public int getDuration() {
		return this.duration;
	}

	@Override
	public void setPassed(Evaluable.Result passed) {
		// FAILED can be replaced only by IGNORE: FAILED followed by PASSED stays FAILED, while
		// IGNORE resets it.
		if( ! (this.passed == Evaluable.Result.FAILED && passed != Evaluable.Result.IGNORE) ) {
			this.passed = passed;
		}
	}

	@Override
	public Evaluable.Result getPassed() {
		return this.passed;
	}

	@Override
	public int setDuration(int duration) throws IllegalArgumentException {
		this.duration = duration;
		return this.duration;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
        this.delegateTestCase.setName(name);
	}


	@Override
	public void setTimeStep(int new_timestep) {
		if (new_timestep > 0) {
			if(new_timestep != this.iTimestep){
				// timeframe was changed
				changeTimeFrame(new_timestep);
			}
		}
		
	}

	@Override
	public void setTimeUnit(String timeunit) {
		this.timeunit = timeunit;
	}

	@Override
	public boolean isValid() {
		if(this.iTimestep <= 0 || this.timeunit.length() <= 0) {
			return false;
		}
		
		if(!this.initTimeStep.isValid())
		{
			return false;
		}
		
		boolean bTimeStepFound = false;
		if ((this.initTimeStep.getChildren().size() > 0) || (this.initTimeStep.hasData()) ) {
			bTimeStepFound = true;
		}
		if(this.internalTimeStepList.size() > 0) {
			for(TimeStep ts : this.internalTimeStepList) {
				if(!ts.isValid()) {
					return false;
				}
				if ((ts.getChildren().size() <= 0) && !ts.hasData()) {
					continue;
				}
				bTimeStepFound = true;
			}
		}
		if (bTimeStepFound && !ScenarioFactory.getInstance(getTestObject()).getScenarioProject().getWorkTasks().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only time frame changes of calls attached to a step cause a duration update; other
		// events are ignored.
		if (event.getPropertyName().equals(FunctionCallImpl.TIMEFRAMEEVENT) && event.getSource() instanceof FunctionCallImpl) {
			FunctionCallImpl calledfunction = (FunctionCallImpl)event.getSource();
			TimeStep timeStep = calledfunction.getTimeStep();
			if (timeStep != null) {
				calculateDuration(0);
			}
		}
	}

	@Override
	public void clearActualData() {
		fCallTrace = null;
		fActualCallTraceMap = null;
		getEvalMacroList().clear();
		this.initTimeStep.clearActualData();
		for (TimeStep t : this.internalTimeStepList) {
			((TimeStepImpl)t).clearActualData();
		}
	}

	@Override
	public Scenario clone() {
		// The clone shares the same wrapped test case and gets its own new init step from the
		// constructor; only the numbered steps are cloned, and eval macros are not copied.
		ScenarioImpl clone = new ScenarioImpl(this.delegateTestCase, this.iTimestep, this.timeunit, getId());
		clone.duration = this.duration;
		for (TimeStep ts : this.internalTimeStepList) {
			TimeStepImpl new_ts = ((TimeStepImpl)ts).clone();
			clone.internalTimeStepList.add(new_ts);
		}
		return clone;
	}
	
	
	@Override
	public void toXML(XmlWriter writer, int flags) throws IOException{
    	TimeStepImpl timestep;
    	// Deferred test data removal and a fresh duration both happen before the scenario element
    	// is written, so the duration attribute matches the steps written.
    	this.clearTestData();
    	this.calculateDuration(0);

		String[] attributes = new String[] { XMLNames.ATTR_ID, Long.toString(getId()),
    			XMLNames.ATTR_DURATION,Integer.toString(this.duration),
    			XMLNames.ATTR_EXECUTED,Boolean.toString(isExecuted()) 
				};
    	writer.startElement(XMLNames.ELEM_SCENARIO, attributes);
    	
    	/* save eval macros */
    	ScenarioFactory.appendEvalMacroListToElement(writer, evalMacroList);
    	if (checkTimeStepInclusion(initTimeStep)) {
    		this.initTimeStep.toXML(writer, flags);
   		}
    	// The init step and middle steps are written only when checkTimeStepInclusion accepts
    	// them; the last step is always written, with XML_FLAG_FORCE_WRITE added to flags.
    	for (Iterator<TimeStep> iterator = this.internalTimeStepList.iterator(); iterator.hasNext();) {
    		timestep = (TimeStepImpl)iterator.next();
    		boolean last = !iterator.hasNext();
    		if (last || checkTimeStepInclusion(timestep)) {
    			timestep.toXML(writer, flags | (last ? XML_FLAG_FORCE_WRITE : 0x00));
    		}
    	}
    	writer.endElement();
	}
	
	private boolean checkTimeStepInclusion(TimeStep timestep) {
		// We only store the non-empty time step values 
		if ((timestep.getChildren().isEmpty()) && 
		    (!timestep.hasData()) && 
		    (!timestep.getTestDataState().contains(TestDataState.EXECUTED)) && 
		    (timestep.getCallTrace().isEmpty())) { 
			return false;
		}
		return true;
	}
	

	@Override
	public List<EvalMacro> getEvalMacroList() {
		return this.evalMacroList;
	}

	@Override
	public void addEvalMacro(EvalMacro evalmacro) {
		this.evalMacroList.add(evalmacro);
	}

	@Override
	public void init() {
        bListModified = true;
		this.internalTimeStepList.clear();
		this.evalMacroList.clear();
        if (fCallTrace != null) {
        	this.fCallTrace.clear();
        }
        if (this.fActualCallTraceMap != null) {
        	this.fActualCallTraceMap.clear();
        }
		this.timestepsForDelete.clear();
		this.initTimeStep = new TimeStepImpl(this, getNextTimestepID(), -1, TimeStep.TimeStepType.INIT);
	}
	
	@Override
	public TimeStep insertTimeStepAtTime(int time) {
		// Integer division picks the step: time 25 with width 10 gives number 2.
		return insertTimeStepAtNumber(time / this.iTimestep);
	}
	
	@Override
	public TimeStep insertTimeStepAtNumber(int number) {
		return insertTimeStepAtNumber(Long.MIN_VALUE, number);
	}

	@Override
	public TimeStep insertTimeStepAtNumber(long id, int number) {
		return insertTimeStepAtNumber(id, number, true);
	}
	
	@Override
	public TimeStep insertTimeStepAtNumber(long id, int number, boolean calculateDuration) {
		bListModified = true;
		int index = getTimeStepIndexByNumber(number);
		if (id == Long.MIN_VALUE) {
			id = getNextTimestepID();
		}
		TimeStep ts = new TimeStepImpl(this, id, number);
		this.internalTimeStepList.add(index, ts);
		//numbers shift
		if (calculateDuration) {
			if (index + 1 < this.internalTimeStepList.size()) {
				TimeStep ts2 = this.internalTimeStepList.get(index+1);
				if (ts2.getNumber() == number) {
					fixTimeStepNumbers2(index + 1, true);
				}
			}
			calculateDuration(0);
		}
		return ts;
	}
	
	/**
	 * Inserts a new timestep at the position of the given element
	 */
	@Override
	public TimeStep insertTimeStepAtElement(TimeStepElement tsElem){
		bListModified = true;
		if (tsElem instanceof EmptyTimeStepContainer) {
			int start = ((EmptyTimeStepContainer)tsElem).getStartPosition();
			return insertTimeStepAtTime(start);
		}
		if (tsElem instanceof TimeStep) {
			TimeStep ts = (TimeStep)tsElem;
			if (ts.getType() == TimeStep.TimeStepType.INIT) {
				// add the first timestep
				if (this.internalTimeStepList.isEmpty()) {
					return insertTimeStepAtNumber(0);
				}
				ts = this.internalTimeStepList.get(0);
			}
			return insertTimeStepAtNumber(ts.getNumber());
		}
		if (tsElem == null) {
			TimeStep ts=null;
			if(this.internalTimeStepList.size()<=0){ //no timesteps available
				return insertTimeStepAtNumber(0);
			}
			ts = this.internalTimeStepList.get(this.internalTimeStepList.size()-1);
			if(ts!=null){
				return insertTimeStepAtNumber(ts.getNumber() + 1);
			}
		}
		return null;
	}
	

	public void moveTo(TimeStep[] timesteps, TimeStep target) {
		if(target==null || timesteps.length==0){
			return;
		}
		
		if(checkTimestepCoherence(timesteps)){

		}
		

	}
	
	
	@Override
	public void moveDown(TimeStep[] timesteps){
		if(timesteps.length==0){
			return;
		}

		if(!checkTimestepCoherence(timesteps)){
			return;
		}

		TimeStep tsSelLast = timesteps[timesteps.length-1];
		if(tsSelLast!=null){
			bListModified = true;
			int indexlast = this.internalTimeStepList.indexOf(tsSelLast);
			if(indexlast>=0 && indexlast<this.internalTimeStepList.size()-1){
				TimeStep tsMove = this.internalTimeStepList.get(indexlast+1);
				if(tsMove.getNumber()==tsSelLast.getNumber()+1){
					TimeStep tsSelFirst = timesteps[0];
					if(tsSelFirst!=null){
						int lastnum = tsSelFirst.getNumber();
						int indexfirst = this.internalTimeStepList.indexOf(tsSelFirst);
						fixTimeStepNumbers2(indexfirst,indexlast,true);
						this.internalTimeStepList.remove(indexlast+1);
						if(indexfirst>=0){
							this.internalTimeStepList.add(indexfirst, tsMove);
						} else{
							this.internalTimeStepList.add(0, tsMove);
						}
						((TimeStepImpl)tsMove).setNumber(lastnum);
					}
				}
				else{ //gap
					int start = this.internalTimeStepList.indexOf(timesteps[0]); 
					int num = fixTimeStepNumbers2(start,indexlast,true);
					insertTimeStepAtNumber(num+1);
				}
			}
			
		}
	}
	
	@Override
	public void moveUp(TimeStep[] timesteps){
		if(timesteps.length==0){
			return;
		}

		if(!checkTimestepCoherence(timesteps)){
			return;
		}

		TimeStep tsSelFirst = timesteps[0];
		if(tsSelFirst!=null){
			bListModified = true;
			int index = this.internalTimeStepList.indexOf(tsSelFirst);
			// A selection at index 0 that starts above 0 first gets an empty step at number - 1,
			// so there is a neighbour to swap with.
			if(index==0){
				int num = tsSelFirst.getNumber();
				if(num>0){
					insertTimeStepAtNumber(num-1);
					index = this.internalTimeStepList.indexOf(tsSelFirst);
				}
			}
			if(index>0){
				TimeStep tsMove = this.internalTimeStepList.get(index-1);
				if(tsMove.getNumber()==tsSelFirst.getNumber()-1){
					TimeStep tsSelLast = timesteps[timesteps.length-1];
					if(tsSelLast!=null){
						int lastnum = tsSelLast.getNumber();
						int lastindex = this.internalTimeStepList.indexOf(tsSelLast);
						fixTimeStepNumbers2(index,lastindex,false);
						this.internalTimeStepList.remove(index-1);
						if(lastindex<=this.internalTimeStepList.size()-1){
							this.internalTimeStepList.add(lastindex, tsMove);
						} else{
							this.internalTimeStepList.add(tsMove);
						}
						((TimeStepImpl)tsMove).setNumber(lastnum);
					}
				}
				else{ //gap
					int end = this.internalTimeStepList.indexOf(timesteps[timesteps.length-1]);
					int num = fixTimeStepNumbers2(index,end,false);
					insertTimeStepAtNumber(num+1);
				}
			}

		}
	}
	
	/**
	 * Each non-null entry after the first must be exactly one more than the one before it: 4,5,6
	 * passes and 4,6 fails; null entries are skipped and a single entry always passes.
	 */
	private boolean checkTimestepCoherence(TimeStep[] timesteps){
		int number=0;
		int prevNum = timesteps[0].getNumber();
		if(timesteps.length==1){
			return true;
		}
		for(int index=1;index<timesteps.length;index++){
			TimeStepImpl ts = (TimeStepImpl)timesteps[index];
			if(ts!=null){
				number = ts.getNumber();
				if(number-1==prevNum){
					prevNum=number;
					number++;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	private int fixTimeStepNumbers2(int start, boolean increase) {
		return fixTimeStepNumbers2(start, this.internalTimeStepList.size()-1, increase);
	}

	private int fixTimeStepNumbers2(int start, int end, boolean increase) {
		return fixTimeStepNumbers2(start, end, increase, 1);
	}

	/**
	 * Shifts numbers from start to end by summand and returns the number where it stopped or the
	 * last number written, or -1 for a negative start or end. Going up, the first step is always
	 * shifted and later ones stop once there is room: 0,1(new),1,2,5 shifted from index 2 gives
	 * 0,1,2,3,5 and returns 5. Going down, the stop test needs a number below its predecessor, so
	 * a sorted list is shifted to end.
	 */
	private int fixTimeStepNumbers2(int start, int end, boolean increase, int summand) {
		synchronized(internalTimeStepList) {
			TimeStepImpl ts;
			boolean bFirst = true;
			int number=0;
			if(start<0 || end<0){
				return -1;
			}
			int prevNum=0;
			if(start>0){
				prevNum = this.internalTimeStepList.get(start-1).getNumber();
			}
	
			if(start>=0){
				bListModified = true;
				for ( ; start <= end; start++) {
					ts = (TimeStepImpl)this.internalTimeStepList.get(start);
					number = ts.getNumber();
					if(!bFirst && increase && number-1>=prevNum || !increase && number+1<=prevNum){
						return number;
					}
					if(increase){
						number+=summand;
					} else{
						number-=summand;
					}
					ts.setNumber(number);
					prevNum = number;
					bFirst = false;
				}
			}
			return number;
		}
	}
	
	/**
	 * Turns a search miss into its insertion point: numbers 0,2,5 searched for 3 give -3, which
	 * becomes index 2.
	 */
	private int getTimeStepIndexByNumber2(int number, List<TimeStep> list) {
		int index = indexedBinarySearch(list, number);
		if(index<0){
			index++;
			index*=-1;
		}
		return index;
	}

	/**
	 * Searches the specified list for the specified object using the binary search algorithm. The list must be sorted 
	 * in increasing order according to its attribute number.
	 * Returns the index of the search key,
	 * if it is contained in the list; otherwise, (-(the following index) - 1). The following index is defined as the point at wich the key 
	 * would be inserted into the list.
	 */
	private int indexedBinarySearch(List<TimeStep> list, int key) {
		// -1, the init step's number, maps to index 0. With duplicate numbers, any one matching
		// index may be returned.
		if(key==-1){
			return 0;
		}
		int low = 0;
		int high = list.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			TimeStep midVal = list.get(mid);

			if (midVal.getNumber() < key) {
				low = mid + 1;
			}
			else if (midVal.getNumber() > key) {
				high = mid - 1;
			}
			else {
				return mid;
			}
		}
		return -(low + 1);
	}
	
	public int getTimeStepIndexByNumber(int number) {
		return getTimeStepIndexByNumber2(number, this.internalTimeStepList);
	}

	@Override
	public void setExternalListAppearence(boolean show) {
		setExternalListAppearence(show,false);
	}

	@Override
	public void setExternalListAppearence(boolean show, boolean forceSet) {
		if(show != bExternalListShowAllElements || forceSet){
			bExternalListShowAllElements=show;
			bListModified = true;
			if(!show){ //only used timesteps are viewed
				removeUnusedTimeSteps();
			}
		}
	}
	
	private void removeUnusedTimeSteps(){
		removeUnusedTimeSteps(false);
	}

	/**
	 * Walks a copy, because removeTimeStep changes the live list. A step with neither data nor
	 * children is removed, but the final step of the copy is kept unless keepLast is true.
	 * Remaining numbers are not shifted, so the removed steps leave gaps.
	 */
	private void removeUnusedTimeSteps(boolean keepLast){
		Iterator<TimeStep> iterator = new ArrayList<TimeStep>(internalTimeStepList).iterator(); 
		TimeStep timestep = null;
		while (iterator.hasNext()) {
			timestep = iterator.next();
			if (!timestep.hasData() && timestep.getChildren().isEmpty()) {
				if (iterator.hasNext() || keepLast) {
					removeTimeStep(timestep);
				}
			}
		}
		calculateDuration(0);
	}
	
	@Override
	public boolean getExternalListAppearence() {
		return this.bExternalListShowAllElements;
	}
	
	/**
	 * Looks up the cached trace by time (number * width); returns the empty trace until
	 * getCallTraceList(List) has filled the map.
	 */
	List<CallTraceElement> getCallTraceList(TimeStep timestep) {
		Integer key = timestep.getNumber() * this.getTimeStep();
		CallTraceElement element = fActualCallTraceMap != null ? fActualCallTraceMap.get(key) : null;
		if (element == null) {
			return CallTraceImpl.EMPTY_CALL_TRACE;
		}
		return element.getChildren();
	}

	
	@Override
	public List<CallTraceElement> getCallTraceList(List<Function> filterElements){
		CallTraceFactory factory = ScenarioFactory.getInstance(fTestObject).getCallTraceFactory();
		if (filterElements != null) {
			Set<Integer> filter = new HashSet<Integer>(filterElements.size());
			for (Function function : filterElements) {
				filter.add((int)function.getId());
			}
			factory.setFilter(filter);
		}
		else {
			factory.setFilter(null);
		}
		if (fCallTrace == null) {
			fCallTrace = doGetCallTraceList();
			fActualCallTraceMap = new HashMap<Integer, CallTraceElement>();
		}
		for (CallTraceElement element : fCallTrace) {
			((CallTraceElementImpl)element).setFilter(factory.getFilter());
			// Both loaders put only TimeStepCallTraceElementImpl instances at the top level, which
			// this cast depends on.
			TimeStepCallTraceElementImpl timestepElment = (TimeStepCallTraceElementImpl)element; 
			fActualCallTraceMap.put(timestepElment.getTime(), timestepElment);
		}
		return fCallTrace;
	}
	
	/**
	 * Builds the trace tree depth first, typing each entry as call, work task or component from
	 * its function and using a count of 1. Each parent's visible children are rebuilt only after
	 * all of its calls are added.
	 */
	private void collectCallTrace(CallTraceFactory callTracefactory, CallTraceElementImpl parent, List<ScenarioCalltraceFunction> calltrace){
		if (calltrace == null || calltrace.isEmpty()){
			return;
		}
		for (ScenarioCalltraceFunction call : calltrace) {
			Function function = call.getFunction();
			String name = function.getName();
			CallTraceElement.Type type = null;
			if (function.isCalledFunction()) {
				type = CallTraceElement.Type.CALL;
			} else if (function.isWorkTask()) {
				type = CallTraceElement.Type.WORK;
			} else {
				type = CallTraceElement.Type.COMP;
			}
			CallTraceElementImpl element = new FunctionCallTraceElementImpl(callTracefactory, parent, name, type, (int)function.getId(), 1);
			collectCallTrace(callTracefactory, element, call.getCalltrace());
			parent.addCall(element);
		}
		parent.setChildren(callTracefactory.createCallTrace((parent.getAllChildren())));// use all children to be unfiltered
	}
	
	
	/**
	 * Used when no result file exists; goes through getTimeSteps, so it may rebuild the display
	 * list. Only real steps produce trace roots, and gap containers and EOS are skipped.
	 */
	private List<CallTraceElement> doGetCallTraceListFromModel()
	{
		ScenarioFactory factory = ScenarioFactory.getInstance(fTestObject);
		CallTraceFactory callTracefactory = factory.getCallTraceFactory();
		List<CallTraceElement> result = new ArrayList<CallTraceElement>();
		for (TimeStepElement timestepElement : this.getTimeSteps()) {
			if (timestepElement instanceof TimeStepEOS) {
				//TODO: Handle end of scenario
			}
			else if (timestepElement instanceof TimeStep) {
				TimeStep timestep = (TimeStep)timestepElement;
				CallTraceElementImpl element = new TimeStepCallTraceElementImpl(callTracefactory, timestep.getNumber() * getTimeStep(), getTimeUnit());
				result.add(element);
				collectCallTrace(callTracefactory, element, timestep.getCallTrace());
			}
		}
		return result;
	}
	
	/**
	 * Reads the gzipped result file named after the scenario id; if none exists, the trace comes
	 * from the model.
	 */
	private List<CallTraceElement> doGetCallTraceList() {
		File file = getXmlFile();
		if (file.isFile() == false) {
			return doGetCallTraceListFromModel();
		}
		List<CallTraceElement> result = new ArrayList<CallTraceElement>();

		FileInputStream fis = null;
		GZIPInputStream gzs = null;
		try {
			fis = new FileInputStream(file);
			gzs = new GZIPInputStream(fis);
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// external entities are never resolved
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A stack follows the nesting of the SAX events: a time step element pushes a new
			// root, each call trace element becomes a child of the stack top, and each end pops
			// and builds the visible children of that element.
			parserFactory.newSAXParser().parse(gzs, new DefaultHandler() {
				ScenarioFactory factory = ScenarioFactory.getInstance(fTestObject);
				CallTraceFactory callTracefactory = factory.getCallTraceFactory();
				Stack<CallTraceElementImpl> fStack = new Stack<CallTraceElementImpl>();
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if (XMLNames.ELEM_TIMESTEP.equals(qName)) {
						// The file stores step numbers, which are turned into times here so the
						// map key matches getCallTraceList(TimeStep).
						int time = XMLHelper.getInt(XMLNames.ATTR_TIME, attributes) * ScenarioImpl.this.getTimeStep();
						CallTraceElementImpl element = new TimeStepCallTraceElementImpl(callTracefactory, time, ScenarioImpl.this.getTimeUnit());
						fStack.push(element);
						result.add(element);
					} else if (XMLNames.ELEM_CALLTRACE.equals(qName)) {
						 int id = XMLHelper.getInt(XMLNames.ATTR_ID,  attributes);
						 int count = XMLHelper.getInt(XMLNames.ATTR_CALLCOUNT,  attributes);
						 Function function = factory.getFunction(id);
						 String name = function.getName();
						 CallTraceElement.Type type = null;
						 if (function.isCalledFunction()) {
								type = CallTraceElement.Type.CALL;
							} else if (function.isWorkTask()) {
								type = CallTraceElement.Type.WORK;
							} else {
								type = CallTraceElement.Type.COMP;
							}
						 CallTraceElementImpl top = fStack.peek();
						 CallTraceElementImpl element = new FunctionCallTraceElementImpl(callTracefactory, top, name, type, id, count);
						 top.addCall(element);
						 fStack.push(element);
					}
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void endElement(String uri, String localName, String qName) {
					if (XMLNames.ELEM_TIMESTEP.equals(qName)) {
						CallTraceElementImpl element = fStack.pop();
						element.setChildren(callTracefactory.createCallTrace((element.getAllChildren())));
					} else if (XMLNames.ELEM_CALLTRACES.equals(qName)) {
						// skip
					} else if (XMLNames.ELEM_CALLTRACE.equals(qName)) {
						CallTraceElementImpl element = fStack.pop();
						element.setChildren(callTracefactory.createCallTrace((element.getAllChildren())));
					}
				}
			});
		}
		catch (ParserConfigurationException pce) {
			// Parse failures are only traced; whatever was collected before the error is still
			// returned and cached.
			FileUtilities.trace("Failed to parse `%s`; %s\n", file.getAbsolutePath(), pce.getMessage());
		}
		catch (SAXException se) {
			FileUtilities.trace("Failed to parse `%s`; %s\n", file.getAbsolutePath(), se.getMessage());
		} 
		catch (IOException ioe) {
			FileUtilities.trace("Failed to parse `%s`; %s\n", file.getAbsolutePath(), ioe.getMessage());
		} 
		finally {
			try {
				// Closing the GZIP stream also closes the file stream under it; the file stream is
				// closed directly only when the GZIP stream could not be made.
				if (gzs != null) {
					gzs.close();
				} else if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				// just close, ignore any error
			}
		}
		return result;
	}

	@Override
	public ArrayList<TimeStepElement> createExternalTimeStepList(boolean allTimesteps) {
		return createExternalTimeStepList(allTimesteps,false);
	}

	/**
	 * Walks a copy of the steps, starting with lastnum -1 so that missing numbers before the first
	 * step also count as a gap. Example with width 10: steps 0 and 4 in compact mode give a
	 * container for times 10 to 30, while steps 0 and 2 give a real step 1. The public overload
	 * passes false, so no fillers enter the internal list, but the dirty flag is still cleared.
	 */
	private ArrayList<TimeStepElement> createExternalTimeStepList(boolean allTimesteps, boolean bApplyToInternalList) {
    	this.timestepsForDelete.clear();
    	TimeStep tsi;
    	selectedTimeSteps.clear();
		ArrayList<TimeStepElement> resultList = new ArrayList<TimeStepElement>();
		synchronized(internalTimeStepList) {
			resultList.add(initTimeStep);
	    	int iIndex;
	    	int startpos, endpos;
	    	int lastnum=-1;
	    	List<TimeStep> worklist = new ArrayList<TimeStep>(internalTimeStepList);
			for (Iterator<TimeStep> iterator = worklist.iterator(); iterator.hasNext(); ) {
				TimeStep ts = iterator.next();
				if(ts.getNumber()-1!=lastnum){
					if(allTimesteps){
						for(int x=lastnum+1;x<ts.getNumber();x++){
							tsi = new TimeStepImpl(this, getNextTimestepID(), x);
							resultList.add(tsi);
							if(bApplyToInternalList){
								// Fillers enter the live list at their sorted position, while the
								// loop keeps walking the unchanged copy.
								iIndex = getTimeStepIndexByNumber2(x, internalTimeStepList);
								this.internalTimeStepList.add(iIndex, tsi);
							}
						}
					} else{
						startpos = (lastnum+1)*iTimestep;
						endpos = (ts.getNumber()-1)*iTimestep;
						if(startpos==endpos){
							tsi = new TimeStepImpl(this, getNextTimestepID(), lastnum+1);
							resultList.add(tsi);
							if(bApplyToInternalList){
								iIndex = getTimeStepIndexByNumber2(lastnum+1, internalTimeStepList);
								this.internalTimeStepList.add(iIndex, tsi);
							}
						} else{
							resultList.add(new EmptyTimeStepContainerImpl(this, startpos, endpos));
						}
					}
				}
				resultList.add(ts);
				lastnum = ts.getNumber();
			}
			resultList.add(eos);
			bListModified = false;
		}
		return resultList;

	}

	public List<TimeStepElement> getExternalTimeStepList() {
		return externalTimeStepList;
	}

	@Override
	public void collapseAll() {
	}

	@Override
	public void expandAll() {
	}

	@Override
	public List<TimeStep> getInternalTimeStepList(){
		bListModified = true;
		return internalTimeStepList;
	}
	
	@Override
	public TimeStep getInitialTimeStep() {
		return initTimeStep;
	}

	@Override
	public boolean isCriticalTimeStepAmount() {
		int tsCount = this.internalTimeStepList.size();
		int tsLast = 0;
		int amount;
		
		if(tsCount>0) {
			tsLast = this.internalTimeStepList.get(tsCount-1).getNumber();
			
			if(tsLast > CRITICAL_AMOUNT) {
				amount = tsLast / tsCount;
				if(amount > CRITICAL_AMOUNT) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void setInitialTimeStep(TimeStep initialTimeStep) {
		this.initTimeStep = (TimeStepImpl)initialTimeStep;
	}
	
	
	@SneakyThrows
	private void changeTimeFrame(int iNewTimeStep) {
		bListModified = true;
		int iOldTimeStep = iTimestep;
		iTimestep = iNewTimeStep;
		
		ArrayList<TimeStep> lSteps = new ArrayList<TimeStep>(this.internalTimeStepList.size());
		TimeStep tsOld;
		TimeStepImpl tsNew;
		int iIndex, iDiff;
		int iOldTime, iNewTime, iNewNum;
		int time;
		
		this.duration = 0;
		for(int x=0;x<this.internalTimeStepList.size();x++){
			tsOld = this.internalTimeStepList.get(x);
			iOldTime = tsOld.getNumber() * iOldTimeStep;
			iDiff = iOldTime%iNewTimeStep;
			iNewTime = iOldTime - iDiff;
			iNewNum = iNewTime / iNewTimeStep;
			iIndex = getTimeStepIndexByNumber2(iNewNum, lSteps);
			tsNew = null;
			if(iIndex<lSteps.size()){
				tsNew = (TimeStepImpl)lSteps.get(iIndex);
			}
			if(tsNew==null){
				tsNew = new TimeStepImpl(this, getNextTimestepID(), iNewNum);
				if(iIndex<lSteps.size()){
					lSteps.add(iIndex, tsNew);
				}
				else{
					lSteps.add(tsNew);
				}
			}
			for(TimeStepChildElement child : tsOld.getChildren()){
				tsNew.addChild((TimeStepChildElementImpl)child.clone(),null);
			}
			// Id and data state move over only when the old step has TESTDATA and its test step
			// number matches the new step's.
			if(tsOld.getTestStepNumber() == tsNew.getTestStepNumber() && tsOld.getTestDataState().contains(TestDataState.TESTDATA)){
				tsNew.setId(tsOld.getId());
				tsNew.setTestDataState(tsOld.getTestDataState());
			}
			
			time = tsNew.getNumber() * iNewTimeStep;
			this.duration = Math.max(this.duration, time);
			for (FunctionCall cf : tsNew.getCalledFunctions()) {
				// iTimestep already holds the new width here, so each frame is rounded down to a
				// multiple of it: frame 60 with width 25 becomes 50.
				int factor = cf.getTimeFrame() / iTimestep;
				cf.setTimeFrame(iNewTimeStep * factor);
				this.duration = Math.max(this.duration, time + cf.getTimeFrame());
			}
		}
		this.internalTimeStepList.clear();
		this.internalTimeStepList.addAll(lSteps);
	}

	@Override
	public int getTestcaseNumber() {
		return testcaseNumber;
	}

	@Override
	public void setTestcaseNumber(int testcaseNumber) {
		this.testcaseNumber = testcaseNumber;
	}
	
	@Override
	public boolean isCteTestcase(){
		if(getForeignId()>0){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void deleteTimeStepContainer(EmptyTimeStepContainer elem){
		int index;
		int start = elem.getStartPosition()/this.iTimestep;
		int end = elem.getEndPosition()/this.iTimestep;
		index = getTimeStepIndexByNumber2(end+1, this.internalTimeStepList);
		if(index>this.internalTimeStepList.size()-1){
			deleteTimeStep(this.internalTimeStepList.get(this.internalTimeStepList.size()-1));
		} else{
			fixTimeStepNumbers2(index, this.internalTimeStepList.size()-1, false, end+1-start);
		}
		calculateDuration(0);
		bListModified = true;
	}
	
	@Override
	public TimeStep getTimeStepByNumber(int number){
		for(TimeStep t : this.internalTimeStepList){
			if(t.getNumber()==number){
				return t;
			}
		}
		return null;
	}

	@Override
	public TestObject getTestObject(){
		return fTestObject;
	}
	
	@Override
	public void addScenarioContentChangedListener(ScenarioContentChangedListener scl){
		this.changeListeners.add(scl);
	}
	
	@Override
	public void removeScenarioContentChangedListener(ScenarioContentChangedListener scl){
		this.changeListeners.remove(scl);
	}
	
	@Override
	public void notifyChangeListeners(){
		for(ScenarioContentChangedListener scl : this.changeListeners){
			scl.contentChanged();
		}
	}
	
	@Override
	public ScenarioTestCase getDelegateTestCase(){
		return this.delegateTestCase;
	}
	
	@Override
	public List<TestStep> getTestStepList(){
		List<TestStep> ret = new ArrayList<TestStep>();
		for(TestStep t : getTimeStepsWithData()){
			ret.add(t);
		}
		return ret;
	}

	@Override
	public void setSelectedTimeSteps(List<TimeStep> steps){
		this.selectedTimeSteps = new ArrayList<TimeStep>(steps);
	}

	@Override
	public void persist(boolean evaluate) {
		if (delegateTestCase != null) {
			ScenarioFactory sf = ScenarioFactory.getInstance(fTestObject);
			this.fUsercodeParser = TDBFactory.getUsercodeParser(fTestObject);
	    	delegateTestCase.setScenario(sf.toXml(this, 3));
	    	if (!evaluate) {
	    		Set<TestDataState> state = new HashSet<TestDataState>(delegateTestCase.getTestDataState());
	    		state.removeAll(TestDataState.getExecutionStates());
	    		if (isValid()) {
	    			state.add(TestDataState.EXECUTEABLE);
	    		} else {
	    			state.remove(TestDataState.EXECUTEABLE);
	    		}
	    		delegateTestCase.setTestDataChanged(state.toArray(new TestDataState[state.size()]));
	    		this.fTestObject.removeTestExecutionState(TestExecutionState.DRIVER_BUILD, TestExecutionState.DRIVER_GENERATED);
	    	}
			this.fUsercodeParser.commit();
		}
	}
	
	
	public File getXmlFile() {
		// The file is named from getId() inside the test object's working folder.
		return new File(fTestObject.getWorkingFolder(), String.format("scenario_result_%d.xml.gz", getId()));
	}

	@Override
	public DropType accept(TessyTreeItem drag) {
		return this.delegateTestCase.accept(drag);
	}

	@Override
	public void assignForeignId(long foreignId) {
		this.delegateTestCase.assignForeignId(foreignId);
	}

	@Override
	public Object copy(TessyTreeItem parent, IServletProgress progress) {
		return this.delegateTestCase.copy(parent, progress);
	}

	@Override
	public List<TessyTreeItem> getChilds() {
		return this.delegateTestCase.getChilds();
	}

	@Override
	public String getComment() {
		return this.delegateTestCase.getComment();
	}

	@Override
	public String getCustomData() {
		return this.delegateTestCase.getCustomData();
	}

	@Override
	public String getDescription() {
		return this.delegateTestCase.getDescription();
	}

	@Override
	public long getForeignId() {
		return this.delegateTestCase.getForeignId();
	}

	@Override
	public TessyTreeItem getParent() {
		return this.delegateTestCase.getParent();
	}

	@Override
	public String getScenario() {
		return this.delegateTestCase.getScenario();
	}

	@Override
	public String getSpecification() {
		return this.delegateTestCase.getSpecification();
	}

	@Override
	public int getTestCaseNumber() {
		return this.delegateTestCase.getTestCaseNumber();
	}

	@Override
	public Set<TestDataState> getTestDataState() {
		return this.delegateTestCase.getTestDataState();
	}

	@Override
	public Set<TestItemType> getTestItemType() {
		return this.delegateTestCase.getTestItemType();
	}

	@Override
	public boolean hasChilds() {
		return this.delegateTestCase.hasChilds();
	}

	@Override
	public boolean isLeaf() {
		return this.delegateTestCase.isLeaf();
	}

	@Override
	public TessyTreeItem removeChild(TessyTreeItem child) {
		return this.delegateTestCase.removeChild(child);
	}

	@Override
	public void removeTestDataState(TestDataState... states) {
		this.delegateTestCase.removeTestDataState(states);
	}

	@Override
	public void setComment(String comment) {
		this.delegateTestCase.setComment(comment);
	}

	@Override
	public void setCustomData(String data) {
		this.delegateTestCase.setCustomData(data);
	}

	@Override
	public void setDescription(String description) {
		this.delegateTestCase.setDescription(description);
	}

	@Override
	public void setEvaluated() {
		this.bListModified = true;
		this.delegateTestCase.setEvaluated();
	}

	@Override
	public void setExecuted(TestDataState... states) {
		// The time is recorded before the states go to the wrapped test case.
		this.lastExecution = System.currentTimeMillis();
		this.delegateTestCase.setExecuted(states);
	}

	@Override
	public void setParent(TessyTreeItem parent) {
		this.delegateTestCase.setParent(parent);
	}

	@Override
	public void setScenario(String scenario) {
		this.delegateTestCase.setScenario(scenario);
	}

	@Override
	public void setSpecification(String specification) {
		this.delegateTestCase.setSpecification(specification);
	}

	@Override
	public void setTestDataChanged(TestDataState... states) {
		if (!isValid()) {
			ArrayList<TestDataState> lst = new ArrayList<TestDataState>(states.length);
			for(TestDataState st : states) {
				if (st != TestDataState.EXECUTEABLE) {
					lst.add(st);
				}
			}
			states = new TestDataState[lst.size()];
			states = lst.toArray(states);
		}
		this.delegateTestCase.setTestDataChanged(states);
	}

	@Override
	public void setTestDataState(Set<TestDataState> state) {
		this.delegateTestCase.setTestDataState(state);
	}
	
	@Override
	public void adaptTimeStepTestDataStates() {
		Set<TestDataState> states = new HashSet<TestDataState>();
		states.addAll(this.initTimeStep.getTestDataState());
		for (TimeStep ts : this.internalTimeStepList) {
			states.addAll(ts.getTestDataState());
		}
		setTestDataState(states);
	}

	@Override
	public void setTestDataState(TestDataState... states) {
		this.delegateTestCase.setTestDataState(states);
	}

	@Override
	public ReferenceItem getDelegate() {
		return this.delegateTestCase.getDelegate();
	}

	@Override
	public void removeTestDataState(Set<TestDataState> states) {
		this.delegateTestCase.removeTestDataState(states);
	}

	/**
	 * Copy, move and overwrite are not supported here and always throw.
	 */
	public AttributedObject copyObject(AttributedObject parent) {
		throw new RuntimeException("operation not supported");
	}
	
	
	public void moveObject(AttributedObject parent) {
		throw new RuntimeException("operation not supported");
	}

	public void overwrite(ScenarioTestCase target) {
		throw new RuntimeException("operation not supported");
	}
	
	public boolean isReadOnly() {
		return getTestObject().isReadOnly();
	}

	@Override
	public boolean isSuspicious() {
		return this.delegateTestCase.isSuspicious();
	}

	@Override
	public boolean hasUncommittedRequirementLinks() {
		return this.delegateTestCase.hasUncommittedRequirementLinks();
	}

	@Override
	public List<String> getUncommittedRequirementLinks() {
		return this.delegateTestCase.getUncommittedRequirementLinks();
	}

	@Override
	public void setTestCaseNumber(int number) {
		delegateTestCase.setTestCaseNumber(number);
	}

	
	public List<? extends Note> getNotes() {
		// Keeps only the test object's notes whose reference equals the test case number as
		// decimal text: number 7 matches reference "7".
		List<? extends Note> notes = getTestObject().getNotes();
		List<Note> filteredNotes = new LinkedList<Note>();
		for (Note n : notes) {
			if (Integer.toString(getTestCaseNumber()).equals(n.getReference())) {
				filteredNotes.add(n);
			}
		}
		return filteredNotes;
	}

	public List<? extends Note> getDeletedNotes() {
		List<? extends Note> notes = getTestObject().getDeletedNotes();
		List<Note> filteredNotes = new LinkedList<Note>();
		for (Note n : notes) {
			if (Integer.toString(getTestCaseNumber()).equals(n.getReference())) {
				filteredNotes.add(n);
			}
		}
		return filteredNotes;
	}

	/**
	 * Tags the new note with the test case number, the same key getNotes filters on.
	 */
	public Note createNote() throws MissingRightException {
		Note note = getTestObject().createNote();
		note.setReference(Integer.toString(getTestCaseNumber()));
		return note;
	}

	public Note generateNote() throws MissingRightException {
		Note note = getTestObject().generateNote();
		note.setReference(Integer.toString(getTestCaseNumber()));
		return note;
	}

	public long getElementId() {
		return getTestObject().getElementId();
	}

	public long getProjectId() {
		return getTestObject().getProjectId();
	}
}
