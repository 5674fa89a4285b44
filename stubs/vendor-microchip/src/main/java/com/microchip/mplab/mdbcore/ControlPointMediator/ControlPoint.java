/*
 * Stand-in (not vendor code) for an MPLAB X control point (breakpoint).
 */
package com.microchip.mplab.mdbcore.ControlPointMediator;

public class ControlPoint
{
	public enum BreakType
	{
		PROGRAM
	}

	protected BreakType breakType;
	protected long breakAddress;
	protected boolean enabled;
}
