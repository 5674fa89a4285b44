/*
 * Declares target operations: setup from a settings map and a SessionHandler, reading and writing
 * long arrays at string addresses with an alignment type, run, restart, breakpoints, halt waiting
 * and error reporting.
 */
package com.obbebex.targets.mplabx.api;

import java.util.Map;

public interface TargetAdapter {
    public Class<?> getAdapterClass();
    public void closeSession();
    public long[] readData(String address, int alignType, int length);
    public boolean writeData(String address, long[] data, int alignType);

    public boolean targetRestart();

    public boolean targetRun();

    public boolean addBreakpoint(String bpType);
    public boolean removeBreakpoint(String bpType);
    public void targetInfo();
    
    boolean setup(Map<String, Object> conf, SessionHandler sh);
    void waitForHalt();
    String getLastError();
}
