/*
 * Stand-in (not vendor code) for the MPLAB X address translator exception.
 */
package com.microchip.mplab.mdbcore.translator.exceptions;

public class TranslatorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TranslatorException(String message)
	{
		super(message);
	}
}
