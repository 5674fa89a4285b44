/*
 * Stand-in (not vendor code) for a TI debug-server session: its public fields reach the simulated
 * target (see SimulatedTarget) the session was opened on.
 */
package com.ti.debug.engine.scripting;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.ti.ccstudio.scripting.environment.ScriptingException;

public class DebugSession
{
	public final Target target;
	public final Options options = new Options();
	public final Memory memory;
	public final Breakpoint breakpoint;
	public final Symbol symbol;

	private final String boardName;
	private final String cpuName;
	private final String config;

	DebugSession(String boardName, String cpuName, String config)
	{
		SimulatedTarget cpu = new SimulatedTarget();
		this.boardName = boardName;
		this.cpuName = cpuName;
		this.config = config;
		this.target = new Target(cpu);
		this.memory = new Memory(cpu, target);
		this.breakpoint = new Breakpoint(cpu);
		this.symbol = new Symbol(cpu);
	}

	public void terminate() throws ScriptingException
	{
		target.disconnect();
	}

	public String getName()
	{
		return boardName + "/" + cpuName;
	}

	public String getBoardName()
	{
		return boardName;
	}

	public String getCPUName()
	{
		return cpuName;
	}

	public String getConfig()
	{
		return config;
	}

	public String getFamily()
	{
		return "simulated";
	}
}
