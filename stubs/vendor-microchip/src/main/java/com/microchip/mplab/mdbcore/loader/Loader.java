/*
 * Stand-in (not vendor code) for the MPLAB X loader of an assembly: reads a program file (the
 * text form of SimulatedTarget) that the debugger then programs into the device.
 */
package com.microchip.mplab.mdbcore.loader;

import com.obbebex.stubs.simulator.SimulatedTarget;


import java.io.IOException;

public class Loader
{
	private String loadedFile;

	public void Load(String fileName) throws LoadException
	{
		try
		{
			new SimulatedTarget().load(fileName);
		}
		catch (IOException | RuntimeException e)
		{
			throw new LoadException("Cannot load " + fileName + ": " + e.getMessage());
		}
		loadedFile = fileName;
	}

	public String getLoadedFile()
	{
		return loadedFile;
	}
}
