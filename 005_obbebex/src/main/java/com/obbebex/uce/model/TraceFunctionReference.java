/*
 * Pairs a traceable function with an execution count, forming one entry of a step's proposed or
 * actual call trace. Equality compares the "name:count" text, so two trace lists compare equal
 * when their names and counts match in order. A null function is replaced by a placeholder, so the
 * getters never meet null.
 */
package com.obbebex.uce.model;

public class TraceFunctionReference
{
    private final TraceableFunction function;
    private int count;
    
   
    public TraceFunctionReference(TraceableFunction function)
    {
        this(function, 1);
    }
    
    
    public TraceFunctionReference(TraceableFunction function, int count)
    {
        // A failed lookup passes null here; the placeholder's ids parse as 0 and its state is
        // STATE_NOT_FOUND, so it counts as invalid wherever state is checked against STATE_OK.
        if (function == null)
        {
            this.function = new TraceableFunction("0","0","*unknown*",TraceableFunction.STATE_NOT_FOUND); 
        }
        else
        {
            this.function = function;
        }
        this.count = count;
    }
    
    public int getId() {
        return function.getId();
    }
    
    public int getState() {
        return function.getState();
    }
    
    public int getTessyId() {
        return function.getTessyId();
    }
    
    public String getFunctionName()
    {
        return function.getName();
    }
        
    
    public void setExecutionCount(int count)
    {
        this.count = count;
    }
    
    
    public int getExecutionCount()
    {
        return count;
    }
    
    
    public String toString()
    {
        return function.getName()+":"+count;
    }

    
    public boolean equals(Object o)
    {
        // Compares only the toString text, e.g. two references to functions both named "f" with
        // count 2 are equal even if their ids differ.
        return (o instanceof TraceFunctionReference) && ((TraceFunctionReference) o).toString().equals(toString());
    }
    
    
    /**
     * The copy shares the same function object; only the count is independent.
     */
    public Object clone()
    {
        return new TraceFunctionReference(function, count);
    }
}
