package com.obbebex.targets.crosscore.api;

import java.io.IOException;

/**
 * I/O session handler for communication with client.
 */
public interface SessionHandler {
    /**
     * Get remote address.
     * @return remote address as string.
     */
    String getRemoteAddress() ;
    /**
     * Main loop function. Invoke it to start processing queries.
     * @return not <code>false</code> if worker handled session processing. 
     * @throws IOException if exception raised.
     */
    boolean go() throws IOException ;
    /**
     * Invoke this method for closing session.
     * @throws IOException if exception raised.
     */
    void closeSession() throws IOException ;
}
