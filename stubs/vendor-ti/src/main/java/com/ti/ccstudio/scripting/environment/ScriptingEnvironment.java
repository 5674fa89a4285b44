/*
 * Stand-in (not vendor code) for the TI debug-server scripting environment: hands out debug
 * servers (each drives one simulated target, see SimulatedTarget) and writes the trace: console
 * messages to stderr up to the console level, session messages into the file given to traceBegin.
 */
package com.ti.ccstudio.scripting.environment;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.ti.debug.engine.scripting.DebugServer;
import com.ti.debug.engine.scripting.DebugSession;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptingEnvironment
{
	private static final List<String> LEVELS = Arrays.asList("OFF", "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "FINEST", "ALL");
	private static ScriptingEnvironment instance;

	private String consoleLevel = "INFO";
	private final Map<DebugSession, String> fileLevels = new HashMap<DebugSession, String>();
	private final Map<DebugSession, Writer> traceFiles = new HashMap<DebugSession, Writer>();

	public static synchronized ScriptingEnvironment instance()
	{
		if (instance == null)
		{
			instance = new ScriptingEnvironment();
		}
		return instance;
	}

	public Object getServer(String name) throws ScriptingException
	{
		if (!name.startsWith("DebugServer"))
		{
			throw new ScriptingException("Unknown server " + name);
		}
		return new DebugServer(name);
	}

	public synchronized void traceSetConsoleLevel(String level) throws ScriptingException
	{
		consoleLevel = checkLevel(level);
	}

	public synchronized void traceSetFileLevel(DebugSession session, String level) throws ScriptingException
	{
		fileLevels.put(session, checkLevel(level));
	}

	public synchronized void traceBegin(DebugSession session, String fileName) throws ScriptingException
	{
		try
		{
			traceEnd(session);
			traceFiles.put(session, new FileWriter(fileName, true));
		}
		catch (IOException e)
		{
			throw new ScriptingException(e.getMessage());
		}
	}

	public synchronized void traceEnd(DebugSession session) throws ScriptingException
	{
		Writer writer = traceFiles.remove(session);
		try
		{
			if (writer != null)
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			throw new ScriptingException(e.getMessage());
		}
	}

	/** Writes an INFO message of the session to the console and to its trace file, as the levels allow. */
	public synchronized void traceWrite(DebugSession session, String message) throws ScriptingException
	{
		int info = LEVELS.indexOf("INFO");
		if (LEVELS.indexOf(consoleLevel) >= info)
		{
			System.err.println(message);
		}
		Writer writer = traceFiles.get(session);
		String fileLevel = fileLevels.get(session);
		if (writer != null && fileLevel != null && LEVELS.indexOf(fileLevel) >= info)
		{
			try
			{
				writer.write(message + System.lineSeparator());
				writer.flush();
			}
			catch (IOException e)
			{
				throw new ScriptingException(e.getMessage());
			}
		}
	}

	private static String checkLevel(String level) throws ScriptingException
	{
		if (!LEVELS.contains(level))
		{
			throw new ScriptingException("Unknown trace level " + level);
		}
		return level;
	}
}
