/*
 * Stand-in (not vendor code) for the MPLAB X physical memory view: a copy of the device memory
 * (see SimulatedTarget); RefreshFromTarget reads a range of the device into it, Read and Write
 * work on the copy, CommitToTarget writes the changed bytes to the device. Read and Write return
 * 0 for a range outside the memory.
 */
package com.microchip.mplab.mdbcore.memory;

import com.obbebex.stubs.simulator.SimulatedTarget;


import java.util.Arrays;
import java.util.BitSet;

public class PhysicalMemory
{
	private final SimulatedTarget device;
	private final byte[] copy = new byte[SimulatedTarget.MEMORY_SIZE];
	private final BitSet changed = new BitSet();

	public PhysicalMemory(SimulatedTarget device)
	{
		this.device = device;
	}

	private static boolean inside(long address, int count)
	{
		return address >= 0 && count >= 0 && address + count <= SimulatedTarget.MEMORY_SIZE;
	}

	public synchronized void RefreshFromTarget(long address, int count)
	{
		if (inside(address, count))
		{
			System.arraycopy(device.read(address, count), 0, copy, (int) address, count);
			changed.clear((int) address, (int) address + count);
		}
	}

	public synchronized int Read(long address, int count, byte[] buffer)
	{
		if (!inside(address, count))
		{
			return 0;
		}
		System.arraycopy(copy, (int) address, buffer, 0, count);
		return count;
	}

	public synchronized int Write(long address, int count, byte[] buffer)
	{
		if (!inside(address, count))
		{
			return 0;
		}
		System.arraycopy(buffer, 0, copy, (int) address, count);
		changed.set((int) address, (int) address + count);
		return count;
	}

	public synchronized void CommitToTarget()
	{
		for (int start = changed.nextSetBit(0); start >= 0; start = changed.nextSetBit(start))
		{
			int end = changed.nextClearBit(start);
			device.write(start, Arrays.copyOfRange(copy, start, end));
			start = end;
		}
		changed.clear();
	}
}
