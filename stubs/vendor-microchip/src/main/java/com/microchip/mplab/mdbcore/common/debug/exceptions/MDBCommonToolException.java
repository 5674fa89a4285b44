/*
 * Stand-in (not vendor code) for the MPLAB X tool exception that carries the tool's error code.
 */
package com.microchip.mplab.mdbcore.common.debug.exceptions;

public class MDBCommonToolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public enum eCommonToolExceptionErrors
	{
		TOOL_NOT_FOUND
	}

	private final eCommonToolExceptionErrors error;

	public MDBCommonToolException(eCommonToolExceptionErrors error)
	{
		super(error.toString());
		this.error = error;
	}

	public eCommonToolExceptionErrors getInternalErrValue()
	{
		return error;
	}
}
