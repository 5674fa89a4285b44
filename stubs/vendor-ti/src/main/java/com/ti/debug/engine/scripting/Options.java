/*
 * Stand-in (not vendor code) for the options field of a TI debug session: named boolean and
 * string settings that are kept and listed.
 */
package com.ti.debug.engine.scripting;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.util.Map;
import java.util.TreeMap;

public class Options
{
	private final Map<String, Object> values = new TreeMap<String, Object>();

	/** Prints every option whose name matches the regular expression. */
	public void printOptions(String regex) throws ScriptingException
	{
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			if (entry.getKey().matches(regex))
			{
				System.out.println(entry.getKey() + " = " + entry.getValue());
			}
		}
	}

	public void setBoolean(String name, boolean value) throws ScriptingException
	{
		values.put(name, value);
	}

	public void setString(String name, String value) throws ScriptingException
	{
		values.put(name, value);
	}
}
