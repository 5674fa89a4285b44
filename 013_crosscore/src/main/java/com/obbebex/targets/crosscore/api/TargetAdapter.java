package com.obbebex.targets.crosscore.api;

import java.util.Map;

/**
 * Interface to control target.
 * A runtime adapter for target control must implement this interface.
 */
public interface TargetAdapter {
    /**
     * Get adapter class for conditional operations.
     * @return class of implemented interface.
     */
    Class<?> getAdapterClass();
    /**
     * Close session. 
     */
    void closeSession();
    /**
     * Read data from target.
     * @param address starting address to read.
     * @param length count of elements to read.
     * @param elementSize size of each element.
     * @return array of values from target.
     */
    long[] readData( final String address , final int length , final int elementSize );
    /**
     * Write data to target.
     * @param address starting address to write.
     * @param data data to write.
     * @param length count of elements to write.
     * @return if operation was success.
     */
    boolean writeData( final String address , final long[] data , final int length );
    /**
     * Command to restart target.
     * @return operation status.
     */
    boolean targetRestart();
    /**
     * Command to continue target after breakpoint.
     * @return operation status.
     */
    boolean targetRun();
    /**
     * Set breakpoint to the target.
     * @param address address to set breakpoint.
     * @return operation status.
     */
    boolean addBreakpoint( final String address );
    /**
     * Remove breakpoint from target.
     * @param address address to remove breakpoint.
     * @return operation status.
     */
    boolean removeBreakpoint( final String address );
    /**
     * Get info about target.
     */
    void targetInfo();
    /**
     * Setup for adapter.
     * @param params setup params.
     * @param sessionHandler session handler of the client.
     * @return operation status.
     */
    boolean setup( Map< String , Object > params , SessionHandler sessionHandler );
    /**
     * Wait for target halt.
     */
    void waitForHalt();
    /**
     * Get last error message.
     * @return last error message.
     */
    String getLastError();
}
