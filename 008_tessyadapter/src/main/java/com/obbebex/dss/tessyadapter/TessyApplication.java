/*
 * Creates the debugger adapter, runs the socket server until it stops, then exits the JVM with
 * status 0, even after a failure.
 */
package com.obbebex.dss.tessyadapter;

public class TessyApplication
{

	public static void main(String[] args) 
	{
		try
		{
			System.err.println("Starting Tessy DSS Adapter.");
			DSSAdapter dssAdapter = new DSSAdapter();
			new TessyServer(dssAdapter).waitForClients();
		}
		catch (Exception e)
		{
			System.err.println("Tessy server failed.");
			System.err.println(e.getMessage());
		}
		finally
		{
			System. exit(0);
		}
	}

}
