/*
 * Stand-in (not vendor code) for a CrossCore TPSDK symbol: address and memory type index.
 */
package com.analog.crosscore.tpsdkserver;

public class Symbol
{
	private final long address;
	private final int memoryId;

	Symbol(long address, int memoryId)
	{
		this.address = address;
		this.memoryId = memoryId;
	}

	public long getAddress()
	{
		return address;
	}

	public int getMemoryId()
	{
		return memoryId;
	}
}
