package com.obbebex.uce.model;

import com.obbebex.uce.gui.TSCallTraceTrigger;

import java.util.ArrayList;
import java.util.List;

/**
 * A test step inside a test case, holding the expected call trace and the trace actually seen for
 * it.
 */
public class TestStep extends PrologEpilogObject
{
    private TestCase fTestCase;
    private long fRepeatCount;
    private ArrayList proposedCallTraceList;
    private ArrayList actualCallTraceList;
    private boolean actualCallTraceIsValid;
    private boolean monitorCallTrace;

    
    TestStep(TestCase tc, String name, long ID, int no, long repeatCount)
    {
        // The passed name is only provisional; fName is rebuilt below from the test case number
        // and step number.
        super(name, ID, tc.getTestCaseNumber(), no);
        
        // save the owning test case and the current repeat count setting
        fTestCase = tc;
        fRepeatCount = repeatCount;
        
        // save a flag indicating that the actual call trace values are invalid 
        actualCallTraceIsValid = false;
        
        monitorCallTrace = false;
        
        // compute the auto-generated name of the test step
        fName = fTestCase.getTestCaseNumber() + "." + no;
        if (name != null && name.length() > 0)
            fName = fName + " " + name;
        
        // create container for the step-specific call trace values
        proposedCallTraceList = new ArrayList();
        actualCallTraceList = new ArrayList();
    }
    
    
    public TestCase getTestCase()
    {
        return fTestCase;
    }
    
    
    public long getRepeatCount()
    {
        return fRepeatCount;
    }
    
    
    /**
     * True when any expected trace entry refers to a function whose state is not STATE_OK, such as
     * a missing or untraceable one.
     */
    public boolean hasInvalidFunctions() {
        if (proposedCallTraceList != null) {
            int sz = proposedCallTraceList.size();
            for (int i = 0; i < sz; i++) {
                if ( ((TraceFunctionReference)(proposedCallTraceList.get(i))).getState() != TraceableFunction.STATE_OK)
                    return true;
            }
        }
        return false;
    }
    
    public void removeInvalidFunctions()
    {
        if (proposedCallTraceList == null)
            return;
        int i = 0;
        // The index only advances when nothing is removed, because removing shifts the next
        // element down into slot i.
        while (i < proposedCallTraceList.size()) {
            if ( ((TraceFunctionReference)(proposedCallTraceList.get(i))).getState() != TraceableFunction.STATE_OK) {
                proposedCallTraceList.remove(i);
            } else {
                i++;
            }
        }
    }
    
    /**
     * Turns monitoring on and then sets the shared call trace trigger to the opposite, so the
     * trigger ends up deselected.
     */
    public void setIsCallTraceMonitored()
    {
        monitorCallTrace=true;
        TSCallTraceTrigger.getSharedInstance().setSelected(!monitorCallTrace);
    }
    
    
    /**
     * Sets only the flag and leaves the shared trigger alone, unlike the overload without
     * arguments.
     */
    public void setIsCallTraceMonitored(boolean value)
    {
        monitorCallTrace=value;
    }
    
    
    public boolean getIsCallTraceMonitored()
    {
        return monitorCallTrace;
    }
    
    
    /**
     * A false argument changes nothing; it never turns monitoring off or marks the actual trace
     * invalid.
     */
    public void setExpectNoFunctionCall(boolean noCall)
    {
        // Bail out if we're not supposed to expect an empty call trace
        if (noCall == false)
            return;
        
        // Save the fact that we found no function calls
        actualCallTraceIsValid = true;
        
        // Make sure that the call trace is now monitored
        monitorCallTrace=true;
        
        // Deselect the "Function Call Trace" trigger
        TSCallTraceTrigger.getSharedInstance().setSelected(!monitorCallTrace);          
    }
    
    
    /**
     * True only when the call trace is monitored and the expected list is empty. The list getter
     * also resyncs the shared trigger.
     */
    public boolean getExpectNoFunctionCall()
    {
        // Bail out if we're not supposed to monitor the call trace
        if (monitorCallTrace == false)
            return false;
        
        // Success if the list of expected function calls is empty
        if (getCallTraceList().size() == 0)
            return true;
        else
            return false;
    }
    
    
    /**
     * Drops the recorded actual trace and forces monitoring on, which deselects the shared
     * trigger.
     */
    public void setCallTraceInvalid()
    {
        actualCallTraceIsValid=false;
        actualCallTraceList.clear();
        setIsCallTraceMonitored();
    }
    
    
    public void setRepeatCount(long repeatCount)
    {
        // The repeat count is clamped to at least 1, so 0 or a negative value is stored as 1. A
        // changed count makes any recorded actual trace stale.
        fRepeatCount = repeatCount > 1 ? repeatCount : 1;
        if (actualCallTraceIsValid == true)
        {
            setCallTraceInvalid();
        }
    }    
    
    
    /**
     * This getter has a side effect: each call pushes this step's monitoring state to the shared
     * trigger. The returned list is the live list, not a copy.
     */
    public List getCallTraceList()
    {
        // Sync the call trace trigger with the monitoring state of this test step
        TSCallTraceTrigger.getSharedInstance().setSelected(!monitorCallTrace);
        
        // Return the list of intended call trace values
        return proposedCallTraceList;
    }

    
    public boolean isActualCallTraceIsValid() 
    {
        return actualCallTraceIsValid;
    }
    
    
    
    /**
     * With no valid actual trace this always reports a match. Otherwise the lists must agree
     * element by element and in order, compared by name and count.
     */
    public boolean isTraceMatchingExpectedState() 
    {
        if (actualCallTraceIsValid && !proposedCallTraceList.equals(actualCallTraceList))
            return false;
        else
            return true;
    }
    
    
    public void addTraceFunctionReference(int funID, int count)
    {
        if (proposedCallTraceList == null)
            proposedCallTraceList = new ArrayList();
        // The function is looked up by its decimal id string; an unknown id yields a null, which
        // the reference replaces with a placeholder.
        proposedCallTraceList.add(new TraceFunctionReference(UsercodeDocument.getTraceableFunction(funID+""),count));
        setIsCallTraceMonitored();
    }        
    

    public void addActualTraceFunctionReference(int funID, int count)
    {
        // The actual trace counts as valid even when funID is 0. That id adds no entry, so an
        // empty but valid trace can be recorded.
        actualCallTraceIsValid=true;
        if (funID == 0)
            return;
        if (actualCallTraceList == null)
            actualCallTraceList = new ArrayList();
        actualCallTraceList.add(new TraceFunctionReference(UsercodeDocument.getTraceableFunction(funID+""),count));
    }
    
    
    public List getActualCallTraceList()
    {
        return actualCallTraceList;
    }

    
    /**
     * Provides the auto-generated name of the test step	
     */
    public String toString()
    {
        return fName;
    }

    
    private static final boolean anDieUnterscheidungZwischen_keineDaten_und_DatenAberKeineEinträge_HätteDerModelldesignerVorherDenkenMüssen = true;
}
