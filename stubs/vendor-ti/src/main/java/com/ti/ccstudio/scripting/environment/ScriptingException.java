/*
 * Stand-in (not vendor code) for the TI debug-server scripting exception: every failure of the
 * scripting calls is reported with it.
 */
package com.ti.ccstudio.scripting.environment;

public class ScriptingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ScriptingException(String message)
	{
		super(message);
	}
}
