/*
 * Stand-in (not vendor code) for an MPLAB X memory model: physical and virtual views of one memory.
 */
package com.microchip.mplab.mdbcore.memory;

public interface MemoryModel
{
	PhysicalMemory GetPhysicalMemory();

	VirtualMemory GetVirtualMemory();
}
