/*
 * Stand-in (not vendor code) for the TI debug server: takes a target configuration file and opens
 * debug sessions, each on its own simulated target (see SimulatedTarget).
 */
package com.ti.debug.engine.scripting;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DebugServer
{
	private final String name;
	private String config;
	private final List<DebugSession> sessions = new ArrayList<DebugSession>();

	public DebugServer(String name)
	{
		this.name = name;
	}

	public void setConfig(String configuration) throws ScriptingException
	{
		if (configuration == null || !new File(configuration).canRead())
		{
			throw new ScriptingException(name + ": cannot read target configuration " + configuration);
		}
		config = configuration;
	}

	/** "*" for board or CPU takes the simulator's own name. */
	public DebugSession openSession(String boardName, String cpuName) throws ScriptingException
	{
		if (config == null)
		{
			throw new ScriptingException(name + ": no target configuration set");
		}
		DebugSession session = new DebugSession("*".equals(boardName) ? "Simulator" : boardName,
				"*".equals(cpuName) ? "SimCPU" : cpuName, config);
		sessions.add(session);
		return session;
	}

	public DebugSession getSession(String regex) throws ScriptingException
	{
		for (DebugSession session : sessions)
		{
			if (session.getName().matches(regex))
			{
				return session;
			}
		}
		throw new ScriptingException(name + ": no session matches " + regex);
	}

	public void stop()
	{
		sessions.clear();
		config = null;
	}
}
