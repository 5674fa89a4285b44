/*
 * Stand-in (not vendor code) for the CrossCore TPSDK console observer: the host calls it for the
 * program's console; subclasses override what they handle.
 */
package com.analog.crosscore.tpsdkserver;

public class IConsoleObserver
{
	public enum StreamType
	{
		STREAM_STDOUT, STREAM_STDERR
	}

	public long onOpenConsole(int procId, String title)
	{
		return 0;
	}

	public long onCloseConsole(int procId)
	{
		return 0;
	}

	public long onIsConsoleOpen(int procId)
	{
		return 0;
	}

	public long onInputFromConsole(int procId, InputString input)
	{
		return 0;
	}

	public long onOutputToConsole(int procId, StreamType type, String text)
	{
		return 0;
	}
}
