/*
 * Stand-in (not vendor code) for a CrossCore TPSDK breakpoint: address and the program line there.
 */
package com.analog.crosscore.tpsdkserver;

public class Breakpoint
{
	private final long address;
	private final String fileName;
	private final long lineNumber;

	Breakpoint(long address, String fileName, long lineNumber)
	{
		this.address = address;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	public long getAddress()
	{
		return address;
	}

	public String getFileName()
	{
		return fileName;
	}

	public long getLineNumber()
	{
		return lineNumber;
	}
}
