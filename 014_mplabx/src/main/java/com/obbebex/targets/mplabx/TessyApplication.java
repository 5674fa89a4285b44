/*
 * Entry point: it builds the target adapter, hands it to the server and blocks in the server's
 * accept loop, prints any exception message, and always exits the JVM with status 0.
 */
package com.obbebex.targets.mplabx;

import com.obbebex.targets.mplabx.api.TargetAdapter;

public class TessyApplication {
	public static void main(String args[])
	{
		try {
			System.err.println("Starting Tessy MPLAB X Adapter.");
			TargetAdapter targetAdapter = new MPLABXAdapter();
			final TessyServer tessyServer = new TessyServer(targetAdapter);
			tessyServer.waitForClients();
		} catch (Exception e){
			System.err.println("Tessy server failed.");	
			System.err.println(e.getMessage());
		} finally {
			System.exit(0);
		}
	}
	
	
}
