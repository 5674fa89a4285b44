/*
 * Stand-in (not vendor code) for the symbol field of a TI debug session: addresses of the
 * symbols and labels of the program loaded on the simulated target.
 */
package com.ti.debug.engine.scripting;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.ti.ccstudio.scripting.environment.ScriptingException;

public class Symbol
{
	private final SimulatedTarget cpu;

	Symbol(SimulatedTarget cpu)
	{
		this.cpu = cpu;
	}

	public long getAddress(String name) throws ScriptingException
	{
		Long address = cpu.lookup(name);
		if (address == null)
		{
			throw new ScriptingException("Symbol " + name + " not found");
		}
		return address;
	}
}
