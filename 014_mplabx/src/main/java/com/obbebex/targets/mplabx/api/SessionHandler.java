/*
 * Declares a session that reports its remote address, runs through go, and closes, with each call
 * except the address able to throw IOException.
 */
package com.obbebex.targets.mplabx.api;

import java.io.IOException;

public interface SessionHandler {
    String getRemoteAddress();
    boolean go()throws IOException;
    public void closeSession()throws IOException;
}
