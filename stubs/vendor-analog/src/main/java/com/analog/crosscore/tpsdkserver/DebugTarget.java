/*
 * Stand-in (not vendor code) for a CrossCore TPSDK debug target and the platforms it offers.
 */
package com.analog.crosscore.tpsdkserver;

public class DebugTarget
{
	private final String name;
	private final DebugTargetPlatformArray platforms;

	DebugTarget(String name, DebugTargetPlatformArray platforms)
	{
		this.name = name;
		this.platforms = platforms;
	}

	public String getName()
	{
		return name;
	}

	public DebugTargetPlatformArray getPlatforms()
	{
		return platforms;
	}
}
