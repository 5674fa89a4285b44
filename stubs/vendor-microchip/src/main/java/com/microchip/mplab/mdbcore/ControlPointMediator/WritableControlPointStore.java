/*
 * Stand-in (not vendor code) for the MPLAB X store of control points being edited. The simulated
 * device has three program breakpoints.
 */
package com.microchip.mplab.mdbcore.ControlPointMediator;

import com.obbebex.stubs.simulator.SimulatedTarget;


import java.util.ArrayList;
import java.util.List;

public class WritableControlPointStore
{
	private static final int PROGRAM_BREAKPOINTS = 3;

	private final SimulatedTarget device;
	final List<WritableControlPoint> controlPoints = new ArrayList<WritableControlPoint>();

	WritableControlPointStore(SimulatedTarget device)
	{
		this.device = device;
	}

	public void clear()
	{
		controlPoints.clear();
	}

	public int getNumberAvailableProgramControlPoints()
	{
		return PROGRAM_BREAKPOINTS - controlPoints.size();
	}

	public WritableControlPoint getNewControlPoint()
	{
		WritableControlPoint controlPoint = new WritableControlPoint(device);
		controlPoints.add(controlPoint);
		return controlPoint;
	}

	public void deleteControlPoint(WritableControlPoint controlPoint)
	{
		controlPoints.remove(controlPoint);
	}
}
