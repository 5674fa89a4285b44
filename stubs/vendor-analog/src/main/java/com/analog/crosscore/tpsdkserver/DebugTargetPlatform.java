/*
 * Stand-in (not vendor code) for a CrossCore TPSDK debug target platform.
 */
package com.analog.crosscore.tpsdkserver;

public class DebugTargetPlatform
{
	public enum PlatformType
	{
		PLATFORM_SIMULATOR, PLATFORM_EMULATOR, PLATFORM_EZKIT
	}

	private final String name;
	private final PlatformType type;
	private final boolean multiprocessor;

	DebugTargetPlatform(String name, PlatformType type, boolean multiprocessor)
	{
		this.name = name;
		this.type = type;
		this.multiprocessor = multiprocessor;
	}

	public String getName()
	{
		return name;
	}

	public PlatformType getType()
	{
		return type;
	}

	public boolean getIsMultiprocessor()
	{
		return multiprocessor;
	}
}
