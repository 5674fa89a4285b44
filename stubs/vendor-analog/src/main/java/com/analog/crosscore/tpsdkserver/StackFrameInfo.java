/*
 * Stand-in (not vendor code) for a CrossCore TPSDK stack frame: the program line it stands at.
 */
package com.analog.crosscore.tpsdkserver;

public class StackFrameInfo
{
	private final String fileName;
	private final long lineNumber;

	StackFrameInfo(String fileName, long lineNumber)
	{
		this.fileName = fileName;
		this.lineNumber = lineNumber;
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
