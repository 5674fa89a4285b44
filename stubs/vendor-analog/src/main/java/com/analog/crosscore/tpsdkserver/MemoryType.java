/*
 * Stand-in (not vendor code) for a CrossCore TPSDK memory type: its word width in bits.
 */
package com.analog.crosscore.tpsdkserver;

public class MemoryType
{
	private final int width;

	MemoryType(int width)
	{
		this.width = width;
	}

	public int getWidth()
	{
		return width;
	}
}
