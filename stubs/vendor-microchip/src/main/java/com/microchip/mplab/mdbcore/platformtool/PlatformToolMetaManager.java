/*
 * Stand-in (not vendor code) for the MPLAB X list of debug tools: only the simulator, whose driver
 * is the simulated device (see SimulatedTarget).
 */
package com.microchip.mplab.mdbcore.platformtool;

import com.obbebex.stubs.simulator.SimulatedTarget;


import java.util.Collections;
import java.util.List;

public class PlatformToolMetaManager
{
	public static List<PlatformToolMeta> getAllTools()
	{
		return Collections.singletonList(new PlatformToolMeta("Simulator", "SIM", SimulatedTarget.class.getName(), "SIM"));
	}
}
