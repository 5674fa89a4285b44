/*
 * Stand-in (not vendor code) for the MPLAB X file registers (data memory) of an assembly's device.
 */
package com.microchip.mplab.mdbcore.memory.memorytypes;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.microchip.mplab.mdbcore.memory.MemoryModel;
import com.microchip.mplab.mdbcore.memory.PhysicalMemory;
import com.microchip.mplab.mdbcore.memory.VirtualMemory;

public class FileRegisters implements MemoryModel
{
	private final PhysicalMemory physical;
	private final VirtualMemory virtual;

	public FileRegisters(SimulatedTarget device)
	{
		physical = new PhysicalMemory(device);
		virtual = new VirtualMemory(device);
	}

	@Override
	public PhysicalMemory GetPhysicalMemory()
	{
		return physical;
	}

	@Override
	public VirtualMemory GetVirtualMemory()
	{
		return virtual;
	}
}
