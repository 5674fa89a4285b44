/*
 * Stand-in (not vendor code) for the MPLAB X control point mediator: hands out the store and, on
 * commit, sets the enabled program breakpoints of the store on the simulated device.
 */
package com.microchip.mplab.mdbcore.ControlPointMediator;

import com.obbebex.stubs.simulator.SimulatedTarget;


public class ControlPointMediator
{
	private final SimulatedTarget device;
	private final WritableControlPointStore store;

	public ControlPointMediator(SimulatedTarget device)
	{
		this.device = device;
		this.store = new WritableControlPointStore(device);
	}

	public WritableControlPointStore getWritableControlPointStore()
	{
		return store;
	}

	public void commitAndReleaseWritableControlPointStore(WritableControlPointStore writableStore)
	{
		device.removeAllBreakpoints();
		for (WritableControlPoint controlPoint : writableStore.controlPoints)
		{
			if (controlPoint.enabled && controlPoint.breakType == ControlPoint.BreakType.PROGRAM)
			{
				device.setBreakpoint(controlPoint.breakAddress);
			}
		}
	}
}
