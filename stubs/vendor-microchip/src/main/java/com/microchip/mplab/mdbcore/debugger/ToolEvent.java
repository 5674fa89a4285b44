/*
 * Stand-in (not vendor code) for the MPLAB X tool event that the debugger sends its observers.
 */
package com.microchip.mplab.mdbcore.debugger;

public class ToolEvent
{
	public enum EVENTS
	{
		RUN, HALT, RESET, PROGRAM_START, PROGRAM_DONE, UPLOAD_START, UPLOAD_DONE, DISCONNECTED
	}

	private final EVENTS event;
	private final DebugException lastError;

	public ToolEvent(EVENTS event, DebugException lastError)
	{
		this.event = event;
		this.lastError = lastError;
	}

	public EVENTS GetEvent()
	{
		return event;
	}

	public DebugException GetLastError()
	{
		return lastError;
	}
}
