/*
 * Stand-in (not vendor code) for the MPLAB X description of a debug tool.
 */
package com.microchip.mplab.mdbcore.platformtool;

public class PlatformToolMeta
{
	private final String name;
	private final String configurationObjectID;
	private final String className;
	private final String flavor;

	PlatformToolMeta(String name, String configurationObjectID, String className, String flavor)
	{
		this.name = name;
		this.configurationObjectID = configurationObjectID;
		this.className = className;
		this.flavor = flavor;
	}

	public String getName()
	{
		return name;
	}

	public String getConfigurationObjectID()
	{
		return configurationObjectID;
	}

	public String getClassName()
	{
		return className;
	}

	public String getFlavor()
	{
		return flavor;
	}
}
