/*
 * Stand-in (not vendor code) for the MPLAB X virtual memory view; the simulated device maps its
 * virtual addresses one to one onto physical ones.
 */
package com.microchip.mplab.mdbcore.memory;

import com.obbebex.stubs.simulator.SimulatedTarget;


public class VirtualMemory extends PhysicalMemory
{
	public VirtualMemory(SimulatedTarget device)
	{
		super(device);
	}
}
