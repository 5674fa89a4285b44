/*
 * Stand-in (not vendor code) for an MPLAB X control point being edited; its file and line are the
 * program line at its address on the simulated device.
 */
package com.microchip.mplab.mdbcore.ControlPointMediator;

import com.obbebex.stubs.simulator.SimulatedTarget;


public class WritableControlPoint extends ControlPoint
{
	private final SimulatedTarget device;

	WritableControlPoint(SimulatedTarget device)
	{
		this.device = device;
	}

	public void setBreakType(BreakType type)
	{
		breakType = type;
	}

	public void setBreakAddress(long address)
	{
		breakAddress = address;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getFileName()
	{
		return device.getProgramFile();
	}

	public int getFileLine()
	{
		return device.getSourceLine(breakAddress);
	}
}
