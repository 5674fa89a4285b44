/*
 * Checks one scenario test case against its recorded call trace, then grades its time steps and
 * output values. evaluate walks the trace and uses negative marker ids to split it into time
 * steps. It matches each call against the expected function calls whose time window is still open,
 * and builds a call tree per step. The inner CallTraceWriter writes each finished step as
 * gzip-compressed XML. A second pass over the initial and internal time steps sets passed or
 * failed results and test data states, builds the text description and merges the states into the
 * scenario. evaluate must run before getTimeSteps, because fScenario is null until then and again
 * after flush.
 */
package com.obbebex.tessy.sce.controller;

import com.obbebex.ite.common.server.util.xml.XmlOutputStreamWriterFactory;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Evaluable.Result;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioCalltraceFunction;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepElement;
import com.obbebex.tessy.sce.impl.CheckVariableImpl;
import com.obbebex.tessy.sce.impl.ComponentFunctionImpl;
import com.obbebex.tessy.sce.impl.EvalMacroImpl;
import com.obbebex.tessy.sce.impl.FunctionCallImpl;
import com.obbebex.tessy.sce.impl.HexCheckImpl;
import com.obbebex.tessy.sce.impl.HexSetImpl;
import com.obbebex.tessy.sce.impl.ScenarioCalltraceEntry;
import com.obbebex.tessy.sce.impl.ScenarioCalltraceFunctionImpl;
import com.obbebex.tessy.sce.impl.ScenarioImpl;
import com.obbebex.tessy.sce.impl.SetVariableImpl;
import com.obbebex.tessy.sce.impl.TimeStepImpl;
import com.obbebex.tessy.sce.impl.UserCodeImpl;
import com.obbebex.tessy.sce.impl.XMLNames;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Implements TDBNodeVisitor so that checkTestdata can pass this object to each output's accept and
 * collect the results in tmpResult through visit.
 */
public class ScenarioEvaluator implements TDBNodeVisitor
{
	private ScenarioFactory		   fScenarioFactory;
	/**
	 * Maps function id to function, merged from three factory maps; putAll replaces an earlier
	 * entry that has the same id, so unused functions win over component functions, which win over
	 * plain calls.
	 */
	private Map<Long, Function> fFunctions;
    private TDBTestobject      fTDBTestobject;
	
	/**
	 * Filled in pairs by evaluateTimestep, one entry per expected function call in each, so the
	 * expected and actual lists stay index-aligned.
	 */
	private List<TDBCalltraceEntry> fExpCalltrace;
	private List<TDBCalltraceEntry> fActCalltrace;
	
	/**
	 * Length of one time step in fTimeUnit; step number times this factor gives the step's start
	 * time, e.g. step 3 with factor 10 starts at 30.
	 */
	private int fTimeFactor;
	private String fTimeUnit;

	private Scenario  fScenario;
	private String    fDescription;	
	
	/**
	 * Negative function ids in the trace are markers, not functions; -1 is also the map key of the
	 * initial time step in CallTraceWriter, whose number is -1.
	 */
	private static final int MARKER_START_INIT    = -1;
	private static final int MARKER_START_HANDLER = -3;
	private static final int MARKER_END_HANDLER   = -4;
	/**
	 * Accumulates the output check of one time step: NONE until a checked value is seen, then
	 * PASSED, and FAILED once any value fails.
	 */
	private Result           tmpResult;
	
	public ScenarioEvaluator(ScenarioFactory factory, TDBTestobject tdbtestobject)
	{
		fScenarioFactory = factory;
        fTDBTestobject   = tdbtestobject;
		
		fExpCalltrace = new ArrayList<TDBCalltraceEntry>();
		fActCalltrace = new ArrayList<TDBCalltraceEntry>();
		
	    fFunctions = new HashMap<Long, Function>();
	    
		// Plain function calls ...
	    Map<Long, Function> functions = fScenarioFactory.getFunctionCalls();
	    // Null maps from the factory are skipped, so a factory with no functions of one kind still
	    // gives a usable lookup.
	    if (functions != null) {
			fFunctions.putAll(functions);
	    }
	    // ... plus component function calls ...
	    functions = fScenarioFactory.getComponentFunctions();
	    if (functions != null) {
			fFunctions.putAll(functions);
	    }
	    // ... plus other functions
	    functions = fScenarioFactory.getUnusedFunctions();
	    if (functions != null) {
			fFunctions.putAll(functions);
	    }
	}
	
	public List<TDBCalltraceEntry> getExpectedCalltrace()
	{
		return fExpCalltrace;
	}

	public List<TDBCalltraceEntry> getActualCalltrace()
	{
		return fActCalltrace;
	}

	public List<TimeStep> getTimeSteps()
	{
		// Returns a new list with the initial step prepended at index 0, so callers may change the
		// list without touching the scenario's internal step list.
		List<TimeStep> retVal = new ArrayList<TimeStep>(fScenario.getInternalTimeStepList());
		retVal.add(0, fScenario.getInitialTimeStep());
		return retVal;
	}
	
	public String getDescription()
	{
		return fDescription;
	}
	
	/**
	 * Drops per-run data but keeps fDescription; evaluate resets every one of these fields anyway.
	 */
	public void flush()
	{
		fExpCalltrace.clear();
		fActCalltrace.clear();
		fScenario = null;
	}
	
	public void evaluate(ScenarioTestCase stc, List<TDBEvaluationMacro> evalMacros)
	{
		fScenario = fScenarioFactory.getScenario(stc);
		
		fTimeFactor = fScenario.getTimeStep();
		fTimeUnit   = fScenario.getTimeUnit();

		((ScenarioImpl)fScenario).clearActualData();
		fExpCalltrace.clear();
		fActCalltrace.clear();
		fDescription = "";
		fScenario.setExecuted(true);

		evaluateEvalmacros(evalMacros);

		List<TDBCalltraceEntry> calltrace = TDBFactory.getActualCalltrace(stc);

		// Creating the writer already opens the gzip XML file and writes the scenario start
		// element; close further down ends that element.
		CallTraceWriter writer = new CallTraceWriter(fScenario);

		FunctionCallImpl    currentfc = null;
		// Starts one step before time 0, e.g. -10 with factor 10, which is also the start time of
		// the initial step.
		int currentTime = -1 * fTimeFactor;
		// True means no handler is open, so the next start-handler marker opens a new step;
		// further start markers before an end marker keep the same step.
		boolean endHandler  = true;
		TimeStepImpl currentStep = null;
		// Root of the call tree of the current handler run; the first call after a marker becomes
		// the root and later calls are added under it until the next marker.
		ScenarioCalltraceFunctionImpl lastFunction = null;

		List<FunctionCallImpl> expCalls = new ArrayList<FunctionCallImpl>(); 

		for (TDBCalltraceEntry call : calltrace) {
			long id = call.getFunctionId();
			
			if (id < 0) {
				if ((id == MARKER_START_INIT) || (id == MARKER_START_HANDLER)) {
					// Tick handler found, start a new time step ...
					if (id == MARKER_START_INIT) {
						// Save the initial time step ...
						currentStep = writer.getInitialTimeStep();
					} else {
						// A step is written only when the next handler starts, so the previous
						// step's call tree is complete by then.
						if (endHandler) {
							// Write the last time step ...
							if (currentStep != null) 
								writer.writeTimeStep(currentStep);
							currentStep = writer.getTimeStep();
							endHandler = false;
						}
					}
					
					// For the initial step, number -1 gives a negative time, e.g. -10 with factor
					// 10.
					currentTime = currentStep.getNumber() * fTimeFactor; 
					
					// Tick handler start, check the previous exp. calltrace for deactivated frames ...
	   				for (ListIterator<FunctionCallImpl> cfi = expCalls.listIterator(); cfi.hasNext(); ) {
	   					FunctionCallImpl called = cfi.next();
	   					// Window end is the step start plus the time frame; e.g. step 2, factor
	   					// 10, frame 5 gives 25, so the call stays active at time 20 and is removed
	   					// at time 30.
	   					int timeframe = called.getTimeFrame() + (called.getTimeStep().getNumber() * fTimeFactor);
	   					if ( timeframe < currentTime) {
	   						cfi.remove();
	   					}
	   				}
	
	   				// Add the exp. function calls in the current time step to the activated list ...
					for (TimeStepChildElement child : currentStep.getChildren()) {
						if (child instanceof FunctionCallImpl) {
							expCalls.add((FunctionCallImpl)child);
						}
					}

				} else if (id == MARKER_END_HANDLER) {
					// Timer handler end ...
					endHandler = true;
				}

				// All marker found; reset the current time step marker
				currentfc = null;
				// Every marker ends the current call tree and any run of repeated matched calls.
				lastFunction = null;
			} else {
				// Normal id found, test if is is an exp. call function ...
				if (currentfc != null) {
					// current function is an expected call, test of it was called several times ...
					if (currentfc.getId() == id) {
						// Consecutive trace entries with the matched id add their counts to the
						// expected call and add no new tree node.
						currentfc.setActualCallCount(currentfc.getActualCallCount() + call.getCount());
						continue;
					}
					
					currentfc = null;
				}
				
				// Normal id, test if it is a function  call 
				Function function = fFunctions.get(id);
				
				// Ids unknown to all three function maps are dropped and get no tree node.
				if (function == null) {
					// id is not a valid function -> error !!!
					continue;
				}
				 
				// Takes the first active candidate with this id that has not matched yet; once
				// matched its count is nonzero, so a later call in another window goes to the next
				// candidate with the same id.
				if (function.isCalledFunction()) {
					// The fuction is an expected call, look if the function is really active at the current time ...
					for (FunctionCallImpl candidate : expCalls) {
						if (call.getFunctionId() == candidate.getId()) {
							if (candidate.getActualCallCount() == 0) {
								// Function call found and is in an activated time frame -> mark function as expected call
								currentfc = candidate;
								currentfc.setActualCallCount(call.getCount());
								currentfc.setActualCallTime(currentTime);
								function = currentfc.getFunction();
								break;
							}
						}
					}
				}
				
				// The call count comes from the matched expected call if there is one, otherwise
				// from the trace entry itself.
				if (lastFunction != null) {
					ScenarioCalltraceFunctionImpl scfi = new ScenarioCalltraceFunctionImpl(function);
					if (currentfc != null) {
						scfi.setCallcount(currentfc.getActualCallCount());
					} else {
						scfi.setCallcount(call.getCount());
					}
					lastFunction.addCall(scfi);
				} else {
					lastFunction = new ScenarioCalltraceFunctionImpl(function);
					if (currentfc != null) {
						lastFunction.setCallcount(currentfc.getActualCallCount());
					} else {
						lastFunction.setCallcount(call.getCount());
					}
					currentStep.addCall(lastFunction);
				}
			}
		}
		
		// The last step has no following start marker, so it is written here before the XML
		// document is closed.
		if (currentStep != null) {
			writer.writeTimeStep(currentStep);
		}
		writer.close();

		fDescription += "INIT\n";
		evaluateTimestep(fScenario.getInitialTimeStep());
	    
		// Reset so the description's gap ranges are measured from one step before time 0.
		currentTime = -1 * fTimeFactor;
		List<TimeStep> timeSteps = fScenario.getInternalTimeStepList();
		for (TimeStep timestep : timeSteps) {
			if (!timestep.getChildren().isEmpty()) {
				// Steps that have no children are evaluated but not described; the gap before the
				// next described step is shown as one time or a range. With factor 10, previous 0
				// and step 2 (20) this prints "10"; with step 3 (30) it prints "... [10 - 20]".
				if ((timestep.getNumber() * fTimeFactor) - currentTime > fTimeFactor) {
					if ((currentTime + fTimeFactor) == ((timestep.getNumber() - 1) * fTimeFactor)) {
						fDescription += String.format("%d %s\n", currentTime + fTimeFactor, fTimeUnit);
					} else {
						fDescription += String.format("... [%d - %d %s]\n", currentTime + fTimeFactor, (timestep.getNumber() - 1) * fTimeFactor, fTimeUnit);
					}
				}

				currentTime = timestep.getNumber() * fTimeFactor; 
				fDescription += String.format("%d %s\n", currentTime, fTimeUnit);
			}
			
			evaluateTimestep(timestep);
		}

		// Trailing gap up to the last step before the end; e.g. duration 100, factor 10, last
		// described 30 gives "... [40 - 90]".
		if (currentTime < fScenario.getDuration() - fTimeFactor) {
			fDescription += String.format("... [%d - %d %s]\n", currentTime + fTimeFactor, fScenario.getDuration() - fTimeFactor, fTimeUnit);
		}
		fDescription += String.format("End of Scenario, [%d %s]\n", fScenario.getDuration(), fTimeUnit);

		fScenario.setEvaluated();
		fScenario.persist(true);
	}

	private void evaluateEvalmacros(List<TDBEvaluationMacro> evalmacros)
	{
		// Null or empty input leaves the scenario's test data state untouched.
		if (evalmacros == null || evalmacros.size() <= 0) return;
		
		fScenario.setTestDataState(TestDataState.EVALMACROS);
		for (TDBEvaluationMacro TDBEvalMacro : evalmacros) {
			EvalMacro SCEEvalMacro = new EvalMacroImpl(TDBEvalMacro);
			fScenario.addEvalMacro(SCEEvalMacro);
			
			// Assign the eval macro to a time step element
			TimeStepChildElement element = fScenario.getTimeStepChildElement(TDBEvalMacro.getTimeStep(), TDBEvalMacro.getScenarioPosition());
			// A macro whose position has no evaluable element stays attached only to the scenario.
			if (element == null || !(element instanceof Evaluable)) {
				continue;
			}
			
			((Evaluable)element).addEvalMacro(SCEEvalMacro);
		}
	}
	
	private void evaluateTimestep(TimeStep timestep)
	{
		Set<TestDataState> child_testdata_state = new HashSet<TestDataState>();
		for (TimeStepChildElement child : timestep.getChildren()) {
			if (child instanceof FunctionCallImpl) {
				FunctionCallImpl fc = (FunctionCallImpl)child;
				
				// Passes only on an exact count match; expected 2 with actual 3 fails, and an
				// expected count of 0 passes only if no call was matched.
				if (fc.getCallCount() == fc.getActualCallCount()) {
					// Function was called in the correct time frame 
					fc.setPassed(Result.PASSED);
				} else {
					// Function was called in the wrong time frame 
					fc.setPassed(Result.FAILED);
					timestep.setPassed(Result.FAILED);
					timestep.setTestDataState(TestDataState.CALLTRACE_FAILED);
				}
				
				String actualName;
				int actualCallTime = fc.getActualCallTime();
				// Both entries are added for every expected call, matched or not, which keeps the
				// two lists aligned.
				if (actualCallTime < 0) {
					actualName = "*none*";
				} else {
					actualName  = fc.getName() + " [" + fc.getActualCallTime() + " " + fTimeUnit + "]";
				}
				
				fActCalltrace.add(new ScenarioCalltraceEntry(actualName, fc.getActualCallCount()));
			    
			    int starttime = fc.getTimeStep().getNumber() * fTimeFactor; 
			    
				String expectedName  = fc.getName();
			    // Steps with a negative start time, which includes the initial step, show the name
			    // without a time window; step 2, factor 10, frame 5 shows "[20 - 25 unit]".
			    if (starttime >= 0) {
				    expectedName +=  " [" + (starttime);
					if (fc.getTimeFrame() > 0) {
						expectedName += " - " + (starttime + fc.getTimeFrame());
					}
					expectedName += " " + fTimeUnit + "]";
			    } 
			    
				fExpCalltrace.add(new ScenarioCalltraceEntry(expectedName, fc.getCallCount()));

			    
			    // Create short description
			    String count;
			    // Wording follows the expected count: 0 gives "not called", 1 gives "called", 3
			    // gives "3 x called".
			    switch (fc.getCallCount())
				{
				case 0: 
					count = "not "; 
					break;
				case 1: 
					count = ""; 
					break;
				default: 
					count = Integer.toString(fc.getCallCount()) + " x ";
				}
			    
			    int currentTime = (timestep.getNumber() * fTimeFactor); 
			    String timeframe = Integer.toString(currentTime);
			    if (fc.getTimeFrame() > 0) {
			    	timeframe += " - " + Integer.toString(currentTime + fc.getTimeFrame());					    	
			    }
		        
			    fDescription += String.format("   %scalled %s()", count, fc.getName());
			    if (currentTime >= 0) {
			    	fDescription += String.format(" [%s %s]", timeframe, fTimeUnit);
			    }
			    fDescription += "\n";
			} else if (child instanceof ComponentFunctionImpl) {
				ComponentFunctionImpl cf = (ComponentFunctionImpl) child;
				fDescription += "   call " + cf.getName() + "(";
				String params = "";
				if (cf.getParameters() != null) {
					for (Parameter p : cf.getParameters()) {
						if (!params.isEmpty()) {
							params += ", ";
						}
						params += p.getName() + "=" + p.getValue();
					}
					fDescription +=  params;
				}
		        fDescription += ")\n";
				evaluateEvalMacros(((ComponentFunctionImpl) child).getEvalMacroList(), child_testdata_state);
			} else if (child instanceof CheckVariableImpl) {
				CheckVariableImpl cv = (CheckVariableImpl)child;
				fDescription += String.format("   %s == %s\n", cv.getName(), cv.getValue());
			} else if (child instanceof SetVariableImpl) {
				SetVariableImpl sv = (SetVariableImpl)child;
				fDescription += String.format("   %s = %s\n", sv.getName(), sv.getValue());
			} else if (child instanceof HexCheckImpl) {
				fDescription += String.format("   check hex %s\n", child.getName());
			} else if (child instanceof HexSetImpl) {
				fDescription += String.format("   set hex %s\n", child.getName());
			} else if (child instanceof UserCodeImpl) {
				String code = ((UserCodeImpl)child).getCode();
				// Keeps only the text before the first CR or LF; with limit 2, split returns at
				// least one element for any string.
				String[] codes = code.split("[\r\n]", 2);
				if (codes.length > 0) {
					code = codes[0];
				}
				fDescription += String.format("   usercode: %s\n", code);
				evaluateEvalMacros(((UserCodeImpl)child).getEvalMacroList(), child_testdata_state);
			} 				
		}

		// A step that is not failed yet and has data starts out as passed; checkTestdata below
		// then sets the result from the output values.
		if (timestep.getPassed() != Result.FAILED && timestep.hasData())
			timestep.setPassed(Result.PASSED);
		
		if (!timestep.getTestDataState().contains(TestDataState.CALLTRACE_FAILED))
			timestep.setTestDataState(TestDataState.CALLTRACE_PASSED);

		if (timestep.hasData())
			checkTestdata(timestep);

		if (timestep.hasData())
			timestep.setTestDataState(TestDataState.EXECUTED);
        
		// Starts from the scenario's existing states, so states from earlier time steps accumulate
		// and a failure in one step stays in the scenario.
		Set<TestDataState> scenario_state = new HashSet<TestDataState>(fScenario.getTestDataState());
		scenario_state.add(TestDataState.EXECUTED);
		scenario_state.addAll(child_testdata_state);
		// Any child state whose name contains "failed", in any letter case, fails the step; this
		// catches both EVALMACROS_FAILED and FAILED.
		for (TestDataState states : child_testdata_state) {
	    	if (states.toString().toLowerCase().contains("failed")) {
				timestep.setPassed(Result.FAILED);
			}
		}
		
		Set<TestDataState> state = timestep.getTestDataState();
		// Folds the detailed states into one overall FAILED or PASSED for the step.
		if (state.contains(TestDataState.CALLTRACE_FAILED) || state.contains(TestDataState.EVALMACROS_FAILED) ||state.contains(TestDataState.TESTDATA_FAILED))
			timestep.setTestDataState(TestDataState.FAILED);
		else
			timestep.setTestDataState(TestDataState.PASSED);
		
		if (timestep.getTestDataState().contains(TestDataState.CALLTRACE_FAILED)) {
			scenario_state.add(TestDataState.CALLTRACE);
			scenario_state.add(TestDataState.CALLTRACE_FAILED);
			scenario_state.add(TestDataState.FAILED);
		} else {
			scenario_state.add(TestDataState.CALLTRACE);
			scenario_state.add(TestDataState.CALLTRACE_PASSED);
			scenario_state.add(TestDataState.PASSED);
		}

		if (timestep.getTestDataState().contains(TestDataState.EVALMACROS)) {
			scenario_state.add(TestDataState.EVALMACROS);
			if (timestep.getTestDataState().contains(TestDataState.EVALMACROS_FAILED)) {
				scenario_state.add(TestDataState.EVALMACROS_FAILED);
				scenario_state.add(TestDataState.FAILED);
			} else {
				scenario_state.add(TestDataState.EVALMACROS_PASSED);
				scenario_state.add(TestDataState.PASSED);
			}
		}

		fScenario.setTestDataState(scenario_state);
	}

	/**
	 * Each macro adds EVALMACROS plus either the passed or the failed pair, so one set can hold
	 * both PASSED and FAILED when results differ.
	 */
	private void evaluateEvalMacros(List<EvalMacro> macros, Set<TestDataState> state)
	{
		if (macros == null)
			return;

		for (EvalMacro macro : macros) {
			if (macro.getResult()) {
				state.add(TestDataState.EVALMACROS);
				state.add(TestDataState.EVALMACROS_PASSED);
				state.add(TestDataState.PASSED);
			} else {
				state.add(TestDataState.EVALMACROS);
				state.add(TestDataState.EVALMACROS_FAILED);
				state.add(TestDataState.FAILED);
			}
		}
	}

    /**
     * Loads the step's data into the test object and grades its outputs; a load error is only
     * traced, and grading continues with the outputs the test object then returns.
     */
    private void checkTestdata(TimeStep timestep)
    {
        try
        {
            fTDBTestobject.setTestStep(timestep);
		} catch (Exception x) {
			String message = x.getLocalizedMessage();
			FileUtilities.trace( String.format("XMLReport: Error opening TDB for timestep %s(%d). %s\n", timestep.getName(), timestep.getId(), message != null ? message : ""));
			x.printStackTrace();
		}
        
        // Reset per step so one step's failure does not carry into the next.
        tmpResult = Result.NONE;
        Collection<? extends TDBObject> objects = fTDBTestobject.getOutputs();
        for (TDBObject object : objects) {
    		object.accept(this);
    	}
        
        // NONE, meaning no output had an actual value, counts as passed as well.
        if (tmpResult == Result.FAILED) {
        	timestep.setPassed(Result.FAILED);
			timestep.setTestDataState(TestDataState.TESTDATA_FAILED);
        } else {
        	timestep.setPassed(Result.PASSED);
			timestep.setTestDataState(TestDataState.TESTDATA_PASSED);
        }
    }
    
	/**
	 * Checks the actual value of an output object and accumulates the result.
	 * 
	 * @param object is the visited object.
	 * @return false once a failed value has been found, true otherwise
	 */
	public boolean visit(TDBObject object)
	{
		// Once a failure is recorded, further objects are not checked, and false is returned to
		// the visiting object.
		if (Result.FAILED == tmpResult) return false;
		
		if (object instanceof TDBInterfaceObject) {
			TDBInterfaceObject iobject = (TDBInterfaceObject)object;
			if (iobject.hasData()) {
				TDBValue tdbvalue = iobject.getValue();
				// Only interface objects that have data and an actual value count; any result
				// other than Passed fails, and the first Passed moves NONE to PASSED.
				if (tdbvalue != null && tdbvalue.getValue(DataType.Actual) != null) {
					if (tdbvalue.getResult() != TDBValue.Result.Passed) {
						tmpResult = Result.FAILED;
					} else {
						if (tmpResult == Result.NONE) tmpResult = Result.PASSED;
					}
				}
	    	}
		}
		return true;
	}
	
	public ScenarioProject getProject()
	{
		return fScenarioFactory.getScenarioProject();
	}
	


    /**
     * Hands out time steps by number in increasing order and writes them as XML elements under one
     * scenario element in the scenario's XML file.
     */
    private class CallTraceWriter
    {
        private final Scenario fScenario;
        /**
         * Steps of the scenario keyed by number; the initial step sits under -1.
         */
        private Map<Integer, TimeStepImpl> fTimeSteps;
        private int fCurrentTime;
        private int fDuration;
        XmlWriter   fWriter;

        CallTraceWriter(Scenario scenario) {
            fScenario = scenario;
            // Duration counted in steps, e.g. duration 100 with time step 10 gives 10;
            // fCurrentTime counts steps, not time.
            fDuration = fScenario.getDuration()/fScenario.getTimeStep();
            fCurrentTime = 0;

            fTimeSteps = new HashMap<Integer, TimeStepImpl>();
            for (TimeStepElement timestep : fScenario.getTimeSteps()) {
            	if (timestep instanceof TimeStepImpl) {
            		TimeStepImpl timestep_impl = (TimeStepImpl)timestep;
            		fTimeSteps.put(timestep_impl.getNumber(), timestep_impl);
            	}
            }
            
            File file = ((ScenarioImpl)fScenario).getXmlFile();
    		FileOutputStream fos  = null;
    		GZIPOutputStream zos  = null;
    		
    		try
    		{
	    		// FileOutputStream replaces any existing file.
	    		fos  = new FileOutputStream(file);
				zos  = new GZIPOutputStream(fos);
	    		fWriter = new XmlOutputStreamWriterFactory().createXmlWriter(zos);
	    	    String[] attributes = {
	    	    	    XMLNames.ATTR_ID      , Long.toString(fScenario.getId()),
	    	    	    XMLNames.ATTR_DURATION, Integer.toString(fDuration),
	    	    	    XMLNames.ATTR_EXECUTED, "true"
	    	    };
	    	    fWriter.startElement(XMLNames.ELEM_SCENARIO, attributes);
	    	} catch (IOException ioe) {
	    		// Closes the outermost stream that was opened, ignores close errors, then rethrows
	    		// as an unchecked exception keeping only the message.
	    		try
				{
	    			if (fWriter != null) {
						fWriter.close();
						fWriter = null;
					} else {
						if (zos != null)
							zos.close();
						else if (fos != null)
						fos.close();
					}
				} catch (IOException e) {};
				throw new RuntimeException("failed to create output stream; " + ioe.getMessage()); 
	    	}
        }

        TimeStepImpl getInitialTimeStep() 
        {
            TimeStepImpl result = null;
            
            if ( (result = fTimeSteps.get(MARKER_START_INIT)) == null) {
                throw new RuntimeException(String.format("initial time step not found"));                
            }
            
            return result;
        }

        TimeStepImpl getTimeStep()
        {
            TimeStepImpl result = null;
            
            // Allows step numbers 0 through fDuration; with fDuration 10 the twelfth call, at
            // counter 11, throws.
            if (fCurrentTime > fDuration) {
                throw new RuntimeException(String.format("number of time steps (%d) is greater than scenario duration (%d)", fCurrentTime, fDuration));                
            }
            
            // A step number with no stored step gets a new TimeStepImpl with a fresh id from the
            // factory; it is not added to the map.
            if ( (result = fTimeSteps.get(fCurrentTime)) == null) {
                result = new TimeStepImpl(fScenario, fScenarioFactory.getNextTimestepID(), fCurrentTime);
            }
            
            ++fCurrentTime;

            return result;
        }

        void close()
        {
    		try
			{
    			// Ends the scenario element started in the constructor, then closes the writer.
    			fWriter.endElement();
    			fWriter.close();
			} catch (IOException ioe) {
				throw new RuntimeException("failed to write output stream; " + ioe.getMessage()); 
			}
        }

        private void writeTimeStep(TimeStep timestep)
    	{
    		try {
	    	    String[] attributes = {
	    	    	    XMLNames.ATTR_ID  , Long.toString(timestep.getForeignId()),
	    	    	    XMLNames.ATTR_TIME, Integer.toString(timestep.getNumber())
	    	    };
	    	    fWriter.startElement(XMLNames.ELEM_TIMESTEP, attributes);

	    	    List<ScenarioCalltraceFunction> calltrace = timestep.getCallTrace();
	    	    // The calltraces element is left out entirely for a step with no calls.
	    	    if (calltrace != null && !calltrace.isEmpty()) {
		    	    fWriter.startElement(XMLNames.ELEM_CALLTRACES, null);
		    	    writeCalltrace(calltrace);
		    	    fWriter.endElement();
	    	    }

	    	    fWriter.endElement();
			} catch (IOException ioe) {
				throw new RuntimeException("failed to write time step; " + ioe.getMessage()); 
			}
    	}

    	/**
    	 * Recurses into each function's own call list, so the XML nesting follows the call tree; a
    	 * null child list ends a branch.
    	 */
    	private void writeCalltrace(List<ScenarioCalltraceFunction> calltrace) throws IOException
    	{	
    		if (calltrace == null) 
    			return;
    		
    		for (ScenarioCalltraceFunction function : calltrace ) {
    		    String[] attributes = {
    		    	    XMLNames.ATTR_ID       , Long.toString(function.getId()),
    		    	    XMLNames.ATTR_CALLCOUNT, Integer.toString(function.getCallCount())
    		    };
    		    fWriter.startElement(XMLNames.ELEM_CALLTRACE, attributes);
    		    writeCalltrace(function.getCalltrace());
        	    fWriter.endElement();
        	}
    	}
    }
}
