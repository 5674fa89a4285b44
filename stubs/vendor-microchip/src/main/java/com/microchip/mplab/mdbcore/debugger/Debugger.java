/*
 * Stand-in (not vendor code) for the MPLAB X debugger of an assembly. Only the simulator tool has
 * a driver here: it programs and runs the assembly's simulated device (see SimulatedTarget). Run
 * returns at once; the device runs on its own thread and a HALT event follows when it stops.
 */
package com.microchip.mplab.mdbcore.debugger;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.common.debug.exceptions.MDBCommonToolException;
import com.microchip.mplab.mdbcore.loader.Loader;
import com.microchip.mplab.util.observers.Observer;
import com.microchip.mplab.util.observers.Subject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Debugger implements Subject
{
	public enum CONNECTION_TYPE
	{
		DEBUGGER
	}

	public enum PROGRAM_OPERATION
	{
		AUTO_SELECT
	}

	private final Assembly assembly;
	private final SimulatedTarget device;
	private final Loader loader;
	private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
	private volatile boolean connected = false;

	public Debugger(Assembly assembly, SimulatedTarget device, Loader loader)
	{
		this.assembly = assembly;
		this.device = device;
		this.loader = loader;
	}

	@Override
	public void Attach(Observer observer, Object filter)
	{
		observers.add(observer);
	}

	@Override
	public void Detach(Observer observer, Object filter)
	{
		observers.remove(observer);
	}

	private void fire(ToolEvent.EVENTS event, DebugException lastError)
	{
		for (Observer observer : observers)
		{
			observer.Update(new ToolEvent(event, lastError));
		}
	}

	public void Connect(CONNECTION_TYPE type) throws DebugException
	{
		if (!assembly.hasSimulatorTool())
		{
			throw new DebugException("No driver for tool " + assembly.getToolId(),
					new MDBCommonToolException(MDBCommonToolException.eCommonToolExceptionErrors.TOOL_NOT_FOUND));
		}
		connected = true;
	}

	private void checkConnected() throws DebugException
	{
		if (!connected)
		{
			throw new DebugException("Debugger is not connected");
		}
	}

	/** Programs the device with the image the loader has read. */
	public void Program(PROGRAM_OPERATION operation) throws DebugException
	{
		checkConnected();
		if (loader.getLoadedFile() == null)
		{
			throw new DebugException("No image loaded");
		}
		fire(ToolEvent.EVENTS.PROGRAM_START, null);
		try
		{
			device.load(loader.getLoadedFile());
		}
		catch (IOException e)
		{
			throw new DebugException(e.getMessage(), e);
		}
		fire(ToolEvent.EVENTS.PROGRAM_DONE, null);
	}

	public void Reset(boolean halt) throws DebugException
	{
		checkConnected();
		device.reset();
		fire(ToolEvent.EVENTS.RESET, null);
	}

	public void Run()
	{
		if (!connected)
		{
			fire(ToolEvent.EVENTS.HALT, new DebugException("Debugger is not connected"));
			return;
		}
		fire(ToolEvent.EVENTS.RUN, null);
		new Thread(() -> {
			DebugException error = null;
			try
			{
				device.run();
			}
			catch (RuntimeException e)
			{
				error = new DebugException(e.getMessage(), e);
			}
			fire(ToolEvent.EVENTS.HALT, error);
		}, "simulated device").start();
	}

	public long GetPC()
	{
		return device.getPC();
	}

	public boolean IsConnected()
	{
		return connected;
	}

	public void Disconnect()
	{
		connected = false;
		fire(ToolEvent.EVENTS.DISCONNECTED, null);
	}
}
