package com.obbebex.targets.crosscore;

import com.obbebex.targets.crosscore.api.TargetAdapter;

/**
 * Runs the adapter as a standalone process; it serves clients until the server loop returns.
 */
public class TessyApplication {
	/**
	 * This is the entry point into Tessy server. It is called if there is a
	 * request for debugging from Tessy.
	 * 
	 */
	public static void main(String[] args) {
		try {
			System.err.println("Starting TESSY CROSSCORE Adapter.");
			// Start hardware target support			
			TargetAdapter ta = new CROSSCOREAdapter();
			// Waiting for command from Tessy
			TessyServer server = new TessyServer(ta);
			server.waitForClients();
		} catch (Exception e) {
			System.err.println("Tessy server failed.");
			System.err.println(e.getMessage());
		} finally{	
			// The exit runs on both success and failure, so session threads still running are
			// ended along with the JVM, and the exit code is always 0.
			System.exit(0);
		}
	}

}
