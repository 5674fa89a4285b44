/*
 * Stand-in (not vendor code) for the MPLAB X loader exception.
 */
package com.microchip.mplab.mdbcore.loader;

public class LoadException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LoadException(String message)
	{
		super(message);
	}
}
