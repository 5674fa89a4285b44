/*
 * Stand-in (not vendor code) for the target field of a TI debug session: connection, reset,
 * restart and run of the simulated target. run() returns once the target has halted.
 */
package com.ti.debug.engine.scripting;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.ti.ccstudio.scripting.environment.ScriptingException;

public class Target
{
	private final SimulatedTarget cpu;
	private boolean connected = false;

	Target(SimulatedTarget cpu)
	{
		this.cpu = cpu;
	}

	public void connect() throws ScriptingException
	{
		connected = true;
	}

	void disconnect()
	{
		connected = false;
	}

	void checkConnected() throws ScriptingException
	{
		if (!connected)
		{
			throw new ScriptingException("Target is not connected");
		}
	}

	public void reset() throws ScriptingException
	{
		checkConnected();
		cpu.reset();
	}

	public void restart() throws ScriptingException
	{
		checkConnected();
		cpu.reset();
	}

	public void run() throws ScriptingException
	{
		checkConnected();
		try
		{
			cpu.run();
		}
		catch (RuntimeException e)
		{
			throw new ScriptingException(e.getMessage());
		}
	}
}
