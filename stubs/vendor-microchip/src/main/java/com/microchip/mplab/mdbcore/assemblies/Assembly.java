/*
 * Stand-in (not vendor code) for an MPLAB X assembly: one device, a simulated one (see
 * SimulatedTarget), with the debugger, loader, memory, control points, translator and symbol
 * table in its lookup. Its tool is the simulator until ChangeTool picks another.
 */
package com.microchip.mplab.mdbcore.assemblies;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointMediator;
import com.microchip.mplab.mdbcore.debugger.Debugger;
import com.microchip.mplab.mdbcore.loader.Loader;
import com.microchip.mplab.mdbcore.memory.memorytypes.FileRegisters;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.microchip.mplab.mdbcore.translator.exceptions.TranslatorException;
import com.microchip.mplab.mdbcore.translator.interfaces.ITranslator;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public class Assembly
{
	private final String device;
	private final Lookup lookup;
	private final Debugger debugger;
	private String header;
	private String toolClassName = SimulatedTarget.class.getName();
	private String toolId = "Simulator";

	Assembly(String device)
	{
		final SimulatedTarget target = new SimulatedTarget();
		Loader loader = new Loader();
		this.device = device;
		this.debugger = new Debugger(this, target, loader);
		SymbolViewProvider symbols = name -> {
			Long address = target.lookup(name);
			return address == null ? null : () -> address;
		};
		ITranslator translator = address -> {
			int line = target.getSourceLine(address);
			if (line == 0)
			{
				throw new TranslatorException("No source line at address " + address);
			}
			ITranslator.AddrToLn info = new ITranslator.AddrToLn();
			info.file = target.getProgramFile();
			info.lLine = line;
			return info;
		};
		this.lookup = Lookups.fixed(debugger, loader, new FileRegisters(target), new ControlPointMediator(target), translator, symbols);
	}

	public Lookup getLookup()
	{
		return lookup;
	}

	public void SetHeader(String header)
	{
		this.header = header;
	}

	void setTool(String className, String toolId)
	{
		this.toolClassName = className;
		this.toolId = toolId;
	}

	public boolean hasSimulatorTool()
	{
		return SimulatedTarget.class.getName().equals(toolClassName);
	}

	public String getToolId()
	{
		return toolId;
	}

	void destroy()
	{
		if (debugger.IsConnected())
		{
			debugger.Disconnect();
		}
	}

	@Override
	public String toString()
	{
		return device + " (" + toolId + ")" + (header == null || header.isEmpty() ? "" : " " + header);
	}
}
