/*
 * Stand-in (not vendor code) for the CrossCore TPSDK program information, read from the "info"
 * lines of a program file (see SimulatedTarget).
 */
package com.analog.crosscore.tpsdkserver;

import com.obbebex.stubs.simulator.SimulatedTarget;

public class ProgramInfo
{
	private final String architecture;
	private final String siRevision;
	private final int entryAddress;

	ProgramInfo(String architecture, String siRevision, int entryAddress)
	{
		this.architecture = architecture;
		this.siRevision = siRevision;
		this.entryAddress = entryAddress;
	}

	public String getArchitecture()
	{
		return architecture;
	}

	public String getSiRevision()
	{
		return siRevision;
	}

	public int getEntryAddress()
	{
		return entryAddress;
	}
}
