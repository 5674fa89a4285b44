/*
 * Stand-in (not vendor code) for the breakpoint field of a TI debug session: breakpoints at
 * symbols of the simulated target, known by id. add returns -1 when the location is not a symbol
 * of the loaded program.
 */
package com.ti.debug.engine.scripting;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.util.HashMap;
import java.util.Map;

public class Breakpoint
{
	private final SimulatedTarget cpu;
	private final Map<Integer, Long> addresses = new HashMap<Integer, Long>();
	private int nextId = 1;

	Breakpoint(SimulatedTarget cpu)
	{
		this.cpu = cpu;
	}

	public int add(String location) throws ScriptingException
	{
		Long address = cpu.lookup(location);
		if (address == null)
		{
			return -1;
		}
		cpu.setBreakpoint(address);
		addresses.put(nextId, address);
		return nextId++;
	}

	public void remove(int id) throws ScriptingException
	{
		Long address = addresses.remove(id);
		if (address == null)
		{
			throw new ScriptingException("No breakpoint with id " + id);
		}
		if (!addresses.containsValue(address))
		{
			cpu.removeBreakpoint(address);
		}
	}

	public void removeAll() throws ScriptingException
	{
		addresses.clear();
		cpu.removeAllBreakpoints();
	}
}
