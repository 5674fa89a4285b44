/*
 * Immutable record of one traceable function: its name, a state code and two ids, kept as strings
 * and parsed as integers on each read.
 */
package com.obbebex.uce.model;

public class TraceableFunction
{
    /**
     * Call trace code treats only STATE_OK as valid; every other code marks an invalid function.
     */
    public final static int STATE_OK = 0;
    public final static int STATE_NOT_TRACEABLE = 1;
    public final static int STATE_NOT_CALLED = 2;
    public final static int STATE_NOT_FOUND = 3;
    
    private final int state;
    private final String name;
    private final String id;
    private final String tId;
    
    public TraceableFunction(String id, String tId, String name, int state)
    {
        this.state = state;
        this.id      = id;
        this.tId = tId;
        this.name    = name;
    }
    
    public int getState() {
        return state;
    }
    
    /**
     * Parses on every call; an id that is not decimal text throws NumberFormatException.
     */
    public int getId() {
        return Integer.parseInt(id);
    }
    
    public int getTessyId() {
        return Integer.parseInt(tId);
    }
    
    public String getName() {
        return name;
    }
    
    public String toString()
    {
        return getName();
    }
    
}
