/*
 * Stand-in (not vendor code) for the MPLAB X debugger exception.
 */
package com.microchip.mplab.mdbcore.debugger;

public class DebugException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DebugException(String message)
	{
		super(message);
	}

	public DebugException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
