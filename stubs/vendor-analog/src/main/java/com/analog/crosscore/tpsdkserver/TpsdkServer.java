/*
 * Stand-in (not vendor code) for the CrossCore TPSDK server, whose native library drives the
 * debugger of the CrossCore IDE. It offers one debug target, "Simulator", with one platform of the
 * same name: a single simulated processor (see SimulatedTarget) with byte-wide memory. There is no
 * product installation, so GetProductPath is null. Run returns once the processor has halted.
 */
package com.analog.crosscore.tpsdkserver;

import com.obbebex.stubs.simulator.SimulatedTarget;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class TpsdkServer
{
	private static final String SIMULATOR = "Simulator";
	private static final long LOADPROGRAM_CHECK_SI_REVISION = 1;

	private static SimulatedTarget processor;
	private static String traceFile;
	private static IConsoleObserver consoleObserver;
	private static IStateObserver stateObserver;

	public static synchronized void EnableTraceLog(boolean enable, String fileName)
	{
		traceFile = enable ? fileName : null;
	}

	private static void trace(String message)
	{
		if (traceFile != null)
		{
			try (Writer writer = new FileWriter(traceFile, true))
			{
				writer.write(message + System.lineSeparator());
			}
			catch (IOException e)
			{
				System.err.println(e.getMessage());
			}
		}
	}

	public static DebugTargetArray GetDebugTargets()
	{
		DebugTargetPlatformArray platforms = new DebugTargetPlatformArray();
		platforms.add(new DebugTargetPlatform(SIMULATOR, DebugTargetPlatform.PlatformType.PLATFORM_SIMULATOR, false));
		DebugTargetArray targets = new DebugTargetArray();
		targets.add(new DebugTarget(SIMULATOR, platforms));
		return targets;
	}

	public static synchronized void Connect(String target, String platform, String cpu)
	{
		if (!SIMULATOR.equals(target) || !SIMULATOR.equals(platform))
		{
			throw new IllegalArgumentException("No debug target '" + target + "' with platform '" + platform + "'");
		}
		trace("Connect " + target + " " + platform + " " + cpu);
		processor = new SimulatedTarget();
	}

	public static synchronized void Disconnect()
	{
		trace("Disconnect");
		processor = null;
	}

	public static synchronized boolean IsConnected()
	{
		return processor != null;
	}

	public static String GetProductPath()
	{
		return null;
	}

	public static synchronized int GetProcessorCount()
	{
		return processor != null ? 1 : 0;
	}

	private static synchronized SimulatedTarget processor(int core)
	{
		if (processor == null || core != 0)
		{
			throw new IllegalStateException("No processor " + core + " connected");
		}
		return processor;
	}

	private static SimulatedTarget readProgram(String fileName)
	{
		SimulatedTarget program = new SimulatedTarget();
		try
		{
			program.load(fileName);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Cannot read program " + fileName + ": " + e.getMessage());
		}
		return program;
	}

	public static ProgramInfo GetProgramInfo(String fileName)
	{
		SimulatedTarget program = readProgram(fileName);
		return new ProgramInfo(program.getInfo("architecture"), program.getInfo("revision"), (int) SimulatedTarget.CODE_BASE);
	}

	public static String GetProgramProcessorType(String fileName)
	{
		return readProgram(fileName).getInfo("processor");
	}

	public static long getLOADPROGRAM_CHECK_SI_REVISION()
	{
		return LOADPROGRAM_CHECK_SI_REVISION;
	}

	/** The simulated processor takes every silicon revision, so the revision check passes. */
	public static void LoadProgramWithOptions(int core, String fileName, long options)
	{
		trace("LoadProgram " + core + " " + fileName);
		try
		{
			processor(core).load(fileName);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Cannot load " + fileName + ": " + e.getMessage());
		}
		notifyState(core, TargetState.STATE_LOADED, "");
	}

	public static void Reset(int core, boolean runToMain)
	{
		trace("Reset " + core);
		processor(core).reset();
		notifyState(core, TargetState.STATE_RESET, "");
	}

	public static void Run(int core, boolean wait)
	{
		trace("Run " + core);
		notifyState(core, TargetState.STATE_RUNNING, "");
		boolean atBreakpoint = processor(core).run();
		notifyState(core, TargetState.STATE_HALTED, atBreakpoint ? "Breakpoint" : "End of program");
	}

	private static void notifyState(int core, TargetState state, String haltReason)
	{
		IStateObserver observer = stateObserver;
		if (observer != null)
		{
			observer.onStateChange(core, state, 0, haltReason);
		}
	}

	/** Only the program counter, "$PC", can be set. */
	public static void SetExpression(int core, String expression, String value)
	{
		if (!"$PC".equals(expression))
		{
			throw new IllegalArgumentException("Cannot set " + expression);
		}
		processor(core).setPC(Long.decode(value));
	}

	public static MemoryTypeArray GetMemoryTypes(int core)
	{
		processor(core);
		MemoryTypeArray types = new MemoryTypeArray();
		types.add(new MemoryType(8));
		return types;
	}

	private static void checkMemory(int core, int memoryId)
	{
		if (memoryId < 0 || memoryId >= GetMemoryTypes(core).size())
		{
			throw new IllegalArgumentException("No memory type " + memoryId);
		}
	}

	/** Copies length bytes of byte-wide memory from address into buffer; count and stride follow from them. */
	public static void GetMemory(int core, int memoryId, long address, int count, int stride, byte[] buffer, int length)
	{
		checkMemory(core, memoryId);
		System.arraycopy(processor(core).read(address, length), 0, buffer, 0, length);
	}

	public static void SetMemory(int core, int memoryId, long address, int count, int stride, byte[] buffer, int length)
	{
		checkMemory(core, memoryId);
		processor(core).write(address, Arrays.copyOf(buffer, length));
	}

	public static SymbolArray GetSymbolsByName(int core, String name)
	{
		SymbolArray symbols = new SymbolArray();
		Long address = processor(core).lookup(name);
		if (address != null)
		{
			symbols.add(new Symbol(address, 0));
		}
		return symbols;
	}

	public static StackFrameInfoArray GetStackFrames(int core)
	{
		SimulatedTarget target = processor(core);
		StackFrameInfoArray frames = new StackFrameInfoArray();
		frames.add(new StackFrameInfo(target.getProgramFile(), target.getSourceLine(target.getPC())));
		return frames;
	}

	public static BreakpointArray GetBreakpoints(int core)
	{
		SimulatedTarget target = processor(core);
		BreakpointArray breakpoints = new BreakpointArray();
		for (long address : target.getBreakpoints())
		{
			breakpoints.add(new Breakpoint(address, target.getProgramFile(), target.getSourceLine(address)));
		}
		return breakpoints;
	}

	public static void SetBreakpointAtAddress(int core, long address)
	{
		processor(core).setBreakpoint(address);
	}

	public static void RemoveBreakpointAtAddress(int core, long address)
	{
		processor(core).removeBreakpoint(address);
	}

	public static boolean IsBreakpointAtAddress(int core, long address)
	{
		return processor(core).hasBreakpoint(address);
	}

	public static void SetBreakpointAtSymbol(int core, String name)
	{
		Long address = processor(core).lookup(name);
		if (address == null)
		{
			throw new IllegalArgumentException("Symbol " + name + " not found");
		}
		processor(core).setBreakpoint(address);
	}

	public static synchronized void SetConsoleObserver(IConsoleObserver observer)
	{
		consoleObserver = observer;
	}

	public static synchronized void SetStateObserver(IStateObserver observer)
	{
		stateObserver = observer;
	}
}
