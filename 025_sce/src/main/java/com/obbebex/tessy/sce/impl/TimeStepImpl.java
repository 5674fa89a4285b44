/*
 * Models one time step of a scenario: a numbered container of child elements and recorded
 * call-trace functions, plus a stored result and a set of test data states. The sign of the id
 * carries whether test data exists: a negative id or the temp-data flag means data is present, and
 * hasData, isValid, toXML and setTestDataChanged read or flip that sign. Results flow upward,
 * because each accepted setPassed is pushed to the owning scenario, while getPassed lets the test
 * data states override the stored value. Copying and overwriting deep-clone the children and call
 * trace, copy the test data through ITestDatabaseService, and then invalidate the scenario's TDB
 * test object so its data is reloaded.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.api.CallTraceElement;
import com.obbebex.tessy.sce.api.ComponentFunction;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioCalltraceFunction;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.TestDatabase;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementierung von {@link TimeStep}
 * 
 * 
 */
public class TimeStepImpl extends ScenarioElementImpl implements TimeStep{

    /**
     * Position of the step within the scenario; getName multiplies it by the scenario's time step,
     * so number 3 with a time step of 10 and unit "ms" gives "30 ms".
     */
    private int                              number;
    private List<ScenarioCalltraceFunction>  callTrace;
    /**
     * Stored result, IGNORE at construction; setPassed keeps FAILED against anything but IGNORE or
     * NONE, and clearActualData resets it to NONE.
     */
    private Result                           passed;
    /**
     * Mutable state set, handed out only as an unmodifiable view by getTestDataState.
     */
    private Set<TestDataState>               testDataStates;
    /**
     * Marks test data not yet reflected in the id sign; hasData treats it like a negative id, and
     * toXML negates a positive id when it is set.
     */
    private boolean hasTempData = false;
    private Scenario                         scenario;
    /**
     * Only INIT changes behaviour here, namely the name shown by getName.
     */
    private TimeStepType                     type;
    /**ForeignId entspricht hier der Id in der Testdatenbank*/
    private long                             fForeignId;

    /**
     * Konstruiert ein TimeStep
     * 
     * @param scenario
     * @param id
     * @param number
     */
    public TimeStepImpl(Scenario scenario, long id, int number) {
        // Steps built this way are always NORMAL, which clone also relies on.
        this(scenario, id, number, TimeStepType.NORMAL);
    }
    
    /**
     * Konstruiert ein TimeStep
     * 
     * @param scenario
     * @param id
     * @param number
     * @param type
     */
    public TimeStepImpl(Scenario scenario, long id, int number, TimeStepType type) {
        // The base id is fixed at zero; getId and setId work on fForeignId instead.
        super(0l);
        this.number = number;
        children = new ArrayList<TimeStepChildElement>();
        callTrace = new ArrayList<ScenarioCalltraceFunction>();
        passed = Result.IGNORE;
        hasTempData = false;
        this.scenario = scenario;
        this.type = type;
        this.fForeignId = id;
        this.testDataStates = new HashSet<TestDataState>();

      
    }
    
    public boolean hasTempData() {
        return hasTempData;
    }
    @Override
    public void setHasTempData(boolean b){
        hasTempData = b;
    };
    
    public TestCase getTestCase() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TimeStepChildElement> getChildren() {
        return children;
    }

    /**
     * {@inheritDoc}
     */
    public List<FunctionCall> getCalledFunctions() {
        // The empty case returns the shared immutable empty list, so callers must not add to the
        // result.
        if (children.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        List<FunctionCall> result = new ArrayList<FunctionCall>();
        // Flattens one level: a FunctionCall is taken directly, a ComponentFunction contributes
        // its own called functions, and any other child type is skipped.
        for (TimeStepChildElement child : children) {

            if (child instanceof FunctionCall) {
                result.add((FunctionCall) child);
            } else if (child instanceof ComponentFunction) {
                result.addAll(((ComponentFunction) child).getCalledFunctions());
            }
        }

        return result;
    }

    /**
     * setzt die Nummer des TimeSteps
     * 
     * @param number Nummer des TimeSteps
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * liefert die Nummer des TimeSteps
     * 
     * @return die timeStep Nummer
     */
    @Override
    public int getNumber() {
        return number;
    }

    /**
     * liefert das Ergebnis ({@link Result}) des TimeSteps
     * 
     * @return das Ergebnis ({@link Result}) des TimeSteps
     */
    @Override
    public Result getPassed() {
        
        // A failed test data state always wins over the stored result; executed plus passed test
        // data gives PASSED unless a failure is stored; otherwise the stored value applies.
        if (getTestDataState().contains(TestDataState.TESTDATA_FAILED)) {
            return Result.FAILED;
        }
        
        // Example: with states EXECUTED and TESTDATA_PASSED and a stored IGNORE, the result is
        // PASSED, but a stored FAILED is returned unchanged.
        if (getTestDataState().contains(TestDataState.EXECUTED)
                && getTestDataState().contains(TestDataState.TESTDATA_PASSED) && passed != Result.FAILED) {
            return Result.PASSED;
        }
        
        return passed;
    }

    @Override
    public void setPassed(Result passed) {
        
        //es wurde schon ein Fehler erkannt - dieser darf nur durch IGNORE oder NONE überschrieben werden 
        if (this.passed != Result.FAILED || passed == Result.IGNORE || passed == Result.NONE) {
            // Only an accepted value reaches the scenario; a PASSED sent after FAILED is dropped
            // and not forwarded.
            this.passed = passed;
            //das Scenario mitziehen
            scenario.setPassed(this.passed);
        }
    }

    /**
     * liefert die Probe ({@link Scenario}) dieses TimeSteps.
     * 
     * @return die Probe ({@link Scenario})
     */
    @Override
    public Scenario getScenario() {
        return scenario;
    }

    /**
     * liefert die Liste der {@link ScenarioCalltraceFunction}, die im
     * TimeStep enthalten sind.
     * 
     * @return die Liste der {@link ScenarioCalltraceFunction}
     */
    @Override
    public List<ScenarioCalltraceFunction> getCallTrace() {
        // Returns the live list, so changes by callers affect this step directly.
        return callTrace;
    }

    /**
     * fügt eine Function ({@link ScenarioCalltraceFunction}) der Liste hinzu.
     * 
     * @param function Function ({@link ScenarioCalltraceFunction})
     */
    public void addCall(ScenarioCalltraceFunctionImpl function) {
        callTrace.add(function);
        // The parent link is set here so each traced function knows its step.
        function.setParent(this);
    }

    @Override
    public boolean isValid() {

        // Every child must be valid; a step with no children and no data is valid.
        for (TimeStepChildElement child : children) {
            if (!child.isValid()) {
                return false;
            }
        }
        if (hasData()) {
            // With data present, the step is valid only once EXECUTEABLE is among its states.
            return testDataStates.contains(TestDataState.EXECUTEABLE);
        }
        
        return true;
    }

    @Override
    public void toXML(XmlWriter writer, int flags) throws IOException {
        
        // This changes the field itself, so after writing the id stays negative and hasData stays
        // true.
        if (hasTempData && fForeignId > 0) {
            fForeignId = -fForeignId;
        }
        
        // Unless FORCE_WRITE is set, SKIP_EMPTY_TIMESTEPS omits a step that has no children and a
        // positive id, meaning it holds no data.
        if (((flags & XML_FLAG_FORCE_WRITE) == 0) && ((flags & XML_FLAG_SKIP_EMPTY_TIMESTEPS) == XML_FLAG_SKIP_EMPTY_TIMESTEPS)) {
            if (fForeignId > 0 && children.isEmpty()) {
                return;  
            }
        }
        
        // The id is written with its sign, so a reader can tell steps with data apart from the
        // rest.
        String[] attr = new String[] { XMLNames.ATTR_ID,
                Long.toString(fForeignId), XMLNames.ATTR_TIME,
                Integer.toString(number) };
        
        writer.startElement(XMLNames.ELEM_TIMESTEP, attr);

        // States are written one element each, except when the set is exactly {EXECUTED,
        // CALLTRACE_PASSED}; for example, adding TESTDATA to those two makes all three appear.
        if (!testDataStates.isEmpty() && !(testDataStates.size()==2 
                && testDataStates.contains(TestDataState.EXECUTED) 
                && testDataStates.contains(TestDataState.CALLTRACE_PASSED))){
            String name;
            for (TestDataState state : testDataStates) {
                name = state.toString();
                String[] attrib = new String[] {XMLNames.ATTR_NAME, name};
                writer.startElement(XMLNames.ELEM_TESTDATA_STATE, attrib);
                writer.endElement();
            }
            
        };

        // Children are written only with ADD_CHILDREN and get only that flag, and each child must
        // be a TimeStepChildElementImpl for the cast.
        if ((flags & XML_FLAG_ADD_CHILDREN) == XML_FLAG_ADD_CHILDREN) {
            for (TimeStepChildElement child : children) {
                ((TimeStepChildElementImpl) child).toXML(writer, XML_FLAG_ADD_CHILDREN);
            }
        }
        writer.endElement();
    }

    @Override
    public String toString() {
        // Example: a NORMAL step 2 in a scenario with time step 5 and unit "ms" and id -7 gives
        // "10 ms [2] <-7>".
        return String.format("%s [%d] <%d>", getName(), getNumber(), getId());
    }

    @Override
    public TimeStepImpl clone() {
        TimeStepImpl clone;
        // The copy keeps the scenario, signed id and number, but gets type NORMAL and hasTempData
        // false; its children, call trace and states are deep-copied next.
        clone = new TimeStepImpl(scenario, fForeignId, number);
        overwriteTimestepData(clone, false);
        return clone;
    }

    @Override
    public List<EvalMacro> getEvalMacroList() {
        return null;
    }

    /**
     * Diese Methode sollte hier nicht verwendet werden
     */
    @Override
    public void addEvalMacro(EvalMacro evalmacro) {
    }

    @Override
    public TimeStepType getType() {
        return type;
    }
    public void setType(TimeStepType type) {
        
    }
    @Override
    public void removeChild(TimeStepChildElementImpl child) {
        // Removing a function call also detaches its listeners and makes the scenario recalculate
        // its duration; other child types are only removed.
        super.removeChild(child);
        if( child instanceof FunctionCall) {
            ((FunctionCallImpl)child).removeAllPropertyChangeListeners();

            ((ScenarioImpl)scenario).calculateDuration(0);
        }
    }
    
    public void assignForeignId(long foreignId) {
    }

    @Override
    public Set<TestDataState> getTestDataState() {
        // Read-only view; changes go through the set, remove and setTestDataChanged methods.
        return Collections.unmodifiableSet(testDataStates);
    }

    public Set<TestItemType> getTestItemType() {
        // A time step always reports the SCENARIO item type.
        return EnumSet.of(TestItemType.SCENARIO);
    }

    @Override
    public TestObject getTestObject() {
        return scenario.getTestObject();
    }

    public void removeTestDataState(TestDataState... testDataState) {
        for (TestDataState state : testDataState) {
            testDataStates.remove(state);
        }
    }

    public void setEvaluated() {

    }

    public void setExecuted(TestDataState... executeableState) {
    }

    public void setTestDataChanged(TestDataState... executeableState) {
        // Resets the execution states, TESTDATA, EXECUTEABLE and the temp flag before the new
        // states are applied.
        this.testDataStates.removeAll(TestDataState.getExecutionStates());
        this.testDataStates.remove(TestDataState.TESTDATA);
        this.testDataStates.remove(TestDataState.EXECUTEABLE);
        hasTempData = false;
        
        // Given states mark the step as having data by making the id negative, so id 12 with
        // EXECUTEABLE becomes -12; with no states a negative id turns positive.
        if (executeableState!=null && executeableState.length>0) {
            for (TestDataState state : executeableState) {
                this.testDataStates.add(state);
            }
            if (fForeignId > 0) {
                fForeignId = -fForeignId;
            }
        } else {
            if (fForeignId < 0) {
                fForeignId = -fForeignId;
            }
        }
        
        // The scenario then adapts the states of its steps and notifies its listeners of the
        // change.
        scenario.adaptTimeStepTestDataStates();
        scenario.notifyChangeListeners();
    }
    
    
    public void setTestDataState(Set<TestDataState> testDataState) {
        // Merges into the current states and never removes any; use removeTestDataState or
        // setTestDataChanged to drop states.
        this.testDataStates.addAll(testDataState);
    }

    @Override
    public boolean hasData() {
        // Data exists when the id is negative or temporary data has been flagged; a zero id
        // without the flag counts as no data.
        if ((fForeignId < 0) || hasTempData) {
            return true;
        }
        return false;
    }

    @Override
    public void setTestDataState(TestDataState... testDataState) {
        for (TestDataState state : testDataState) {
            testDataStates.add(state);
        }
    }

    @Override
    public List<TessyTreeItem> getChilds() {
        return null;
    }

    @Override
    public long getForeignId() {
        // Always non-positive whatever the stored sign: both 12 and -12 give -12.
        return -Math.abs(fForeignId);
    }

    @Override
    public long getId() {
        // Unlike getForeignId, this keeps the sign that encodes whether data exists.
        return fForeignId;
    }

    public void setId(long id) {
        this.fForeignId = id;
    }

    @Override
    public String getName() {
        // An INIT step is named "INIT"; any other step is named by its number times the scenario's
        // time step plus the time unit.
        return ((type == TimeStepType.INIT) ? "INIT" : String
                .format("%d %s", getNumber()*scenario.getTimeStep(), scenario.getTimeUnit()));
    }
    


    @Override
    public TessyTreeItem getParent() {
        return scenario;
    }

    @Override
    public boolean hasChilds() {
        // Reports itself as a tree leaf, even though it holds child elements.
        return false;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public TessyTreeItem removeChild(TessyTreeItem child) {

        // Only time-step child elements are removed and returned; any other item gives null and
        // nothing changes.
        if (child instanceof TimeStepChildElementImpl) {
            removeChild((TimeStepChildElementImpl) child);
            return child;
        }
        
        return null;
    }
 
    @Override
    public void setName(String name) {
        //wird hier nicht verwendet
    }

    @Override
    public void setParent(TessyTreeItem parent) {
        //wird hier nicht verwendet
    }

    public int getRepeatCount() {
        return 0;
    }

    public void setRepeatCount(int repeatCount) {
    }

    public String getComment() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getSpecification() {
        return null;
    }

    public void setComment(String comment) {

    }

    public void setDescription(String description) {

    }

    public void setSpecification(String specification) {

    }

    @Override
    public void removeTestData() {
        // Deletes this step's data in its own transaction; disconnect runs in finally, so the
        // connection is released even when delete or commit throws.
        TDBDatabaseAccessor accessor = new TDBDatabaseAccessor(getTestObject().getModule(), this);
        TestDatabase database = (TestDatabase) accessor.connect();
        try {
            database.startTransaction();
            database.delete(this);
            database.commit();
        } finally {
            accessor.disconnect();
        }
    }

    @Override
    public int getTestStepNumber() {
        return 0;
    }

    public int getTestCaseNumber() {
        return 0;
    }

    @Override
    public void setTimestepId(long timestepId) {
        // Writes the same field as setId, so the sign rules of hasData apply to the value given.
        this.fForeignId = timestepId;
    }

    @Override
    public DropType accept(TessyTreeItem drag) {
        // Functions, child elements and other time steps can all be dropped into a step; anything
        // else is refused.
        if ((drag instanceof Function) || (drag instanceof TimeStepChildElement)) {
            return DropType.DROP_IN;
        } else if (drag instanceof TimeStepImpl){
            return DropType.DROP_IN;            
        }
        return DropType.NO_DROP;
    }

    @Override
    public Object copy(TessyTreeItem item, IServletProgress progress) {
        if (item instanceof TimeStep) {
            // The clone carries this step's content and signed id before the scenario copies it
            // onto the target item.
            TimeStepImpl ts = clone();
  
            getScenario().copyTimeStep(ts, (TimeStep)item);
            
            //copy testdata
            Services.require(ITestDatabaseService.class).copyTestData(this, ts);
            
            if (getId() < 0) {
                ts.setId(ts.getId() * -1);
            }
            
            // The scenario's TDB test object is invalidated so it no longer uses its old test
            // data; the passed item is returned, not the clone.
            ScenarioFactory.getInstance(scenario.getTestObject()).getTdbTestObject(scenario).invalidateTestData();
            return item;
        }
        return null;
    }

    @SneakyThrows
    private void overwriteTimestepData(TimeStepImpl target, boolean removeOldData) {
        if (removeOldData) {
            target.getChildren().clear();
            target.getCallTrace().clear();
            target.testDataStates.clear();
        }

        for (TimeStepChildElement child : children) {
            // Each child is cloned, so source and target never share child objects.
            target.addChild((TimeStepChildElementImpl)child.clone(), null);
        }
        for (ScenarioCalltraceFunction f : getCallTrace()) {
            target.addCall(((ScenarioCalltraceFunctionImpl)f).clone());
        }
        // States are added, so an uncleared target keeps its own states as well.
        target.setTestDataState(getTestDataState());
        
    }

    public String getCustomData() {
        return null;
    }

    public void setCustomData(String customData) {
        
    }

    public void removeTestDataState(Set<TestDataState> testDataState) {
        testDataStates.removeAll(testDataState);
    }

    @Override
    public void clearActualData() {
        // Evaluable children lose their eval macros and actual data; other child types are left as
        // they are.
        for (TimeStepChildElement child : children) {
            if (child instanceof Evaluable) {
                Evaluable ev = (Evaluable)child;
                List<EvalMacro> evalMacroList = ev.getEvalMacroList();
                if (evalMacroList != null) {
                    evalMacroList.clear();
                }
                ev.clearActualData();
            }
        }
        // Each traced function clears its own trace before the list is emptied.
        if (callTrace != null) {
            for (ScenarioCalltraceFunction f : callTrace) {
                ((ScenarioCalltraceFunctionImpl)f).clearCalltrace();
            }
            callTrace.clear();
        }
        removeTestDataState(TestDataState.getExecutionStates());
        // The field is set directly, so the scenario is not told about the reset as it would be
        // through setPassed.
        passed = Result.NONE;
    }

    public AttributedObject copyObject(AttributedObject parent) {
        throw new RuntimeException("operation not supported");
    }

    public void moveObject(AttributedObject parent) {
        throw new RuntimeException("operation not supported");        
    }

    public void overwrite(TestStep target) {
        if (target instanceof TimeStepImpl) {
            // The target's children, call trace and states are replaced by copies of this step's.
            overwriteTimestepData((TimeStepImpl)target, true);

            if (hasTempData) {
                
                
            } else {

                // Without temp data, the target gets a negative id when this one has one, then
                // receives the test data, and the TDB test object is invalidated; with temp data
                // only the content copy happens.
                if (getId() < 0) {
                    ((TimeStepImpl)target).setId(Math.abs(target.getId()) * -1);
                }
                
                Services.require(ITestDatabaseService.class).copyTestData(this, target);
                TDBTestobject tdbTestObject = ScenarioFactory.getInstance(
                        scenario.getTestObject()).getTdbTestObject(scenario);
                tdbTestObject.invalidateTestData();
            }
            


        } else {
            // Only TimeStepImpl targets are accepted; anything else fails with the target's class
            // in the message.
            throw new IllegalArgumentException("TimeStep needed instead of "+target.getClass());
        }
    }

    public boolean isReadOnly() {
        return false;
    }

    public void setTestStepNumber(int number) {
        
    }

    @Override
    public List<CallTraceElement> getActualCallTrace() {
        // The actual call trace comes from a ScenarioImpl; any other scenario implementation gives
        // null.
        if (scenario instanceof ScenarioImpl) {
            return ((ScenarioImpl)scenario).getCallTraceList(this);
        }
        return null;
    }
}
