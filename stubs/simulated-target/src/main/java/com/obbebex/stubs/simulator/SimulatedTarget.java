/*
 * Stand-in (not vendor code): the target behind the three debugger SDK stand-ins is a small simulated CPU held in
 * memory. A program file is text, one item a line: "symbol NAME ADDRESS" places a data symbol,
 * "label NAME" marks the next instruction, "info KEY VALUE" records a program property, and the
 * instructions are "set SYMBOL VALUE", "add FROM TO COUNT VALUE" (TO[i] = FROM[i] + VALUE) and
 * "jump LABEL". Running executes from the program counter until a breakpoint or the end.
 */
package com.obbebex.stubs.simulator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimulatedTarget
{
	public static final int MEMORY_SIZE = 0x8000;
	public static final long CODE_BASE = 0x8000;

	private final byte[] memory = new byte[MEMORY_SIZE];
	private final Map<String, Long> symbols = new HashMap<String, Long>();
	private final Map<String, String> info = new HashMap<String, String>();
	private final List<String[]> code = new ArrayList<String[]>();
	private final List<Integer> codeLines = new ArrayList<Integer>();
	private final Set<Long> breakpoints = new HashSet<Long>();
	private String programFile;
	private int pc;

	public synchronized void load(String file) throws IOException
	{
		List<String> lines = Files.readAllLines(Paths.get(file));
		Arrays.fill(memory, (byte) 0);
		symbols.clear();
		info.clear();
		code.clear();
		codeLines.clear();
		for (int n = 0; n < lines.size(); n++)
		{
			String[] w = lines.get(n).trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#"))
			{
				continue;
			}
			if ("symbol".equals(w[0]) && w.length == 3)
			{
				long address = Long.decode(w[2]);
				checkAddress(address, 1);
				symbols.put(w[1], address);
			}
			else if ("label".equals(w[0]) && w.length == 2)
			{
				symbols.put(w[1], CODE_BASE + code.size());
			}
			else if ("info".equals(w[0]) && w.length == 3)
			{
				info.put(w[1], w[2]);
			}
			else if (("set".equals(w[0]) && w.length == 3) || ("add".equals(w[0]) && w.length == 5)
					|| ("jump".equals(w[0]) && w.length == 2))
			{
				code.add(w);
				codeLines.add(n + 1);
			}
			else
			{
				throw new IOException(file + ":" + (n + 1) + ": cannot read '" + lines.get(n) + "'");
			}
		}
		programFile = file;
		pc = 0;
	}

	public synchronized void reset()
	{
		pc = 0;
	}

	/**
	 * Executes at least one instruction, then goes on until the next instruction has a breakpoint
	 * or the program ends.
	 * @return true if halted at a breakpoint, false at the end of the program
	 */
	public synchronized boolean run()
	{
		while (pc < code.size())
		{
			String[] op = code.get(pc++);
			if ("set".equals(op[0]))
			{
				write(address(op[1]), new byte[] {(byte) (long) Long.decode(op[2])});
			}
			else if ("add".equals(op[0]))
			{
				int count = Integer.decode(op[3]);
				byte[] data = read(address(op[1]), count);
				for (int i = 0; i < count; i++)
				{
					data[i] += Long.decode(op[4]);
				}
				write(address(op[2]), data);
			}
			else
			{
				pc = (int) (address(op[1]) - CODE_BASE);
			}
			if (breakpoints.contains(getPC()))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized long getPC()
	{
		return CODE_BASE + pc;
	}

	public synchronized void setPC(long address)
	{
		pc = (int) (address - CODE_BASE);
	}

	/** @return the address of the symbol or label, or null if the program has none of that name */
	public synchronized Long lookup(String symbol)
	{
		return symbols.get(symbol);
	}

	private long address(String symbol)
	{
		Long address = symbols.get(symbol);
		if (address == null)
		{
			throw new IllegalStateException("Unknown symbol " + symbol);
		}
		return address;
	}

	public synchronized String getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized String getProgramFile()
	{
		return programFile;
	}

	/** @return the line of the program file that holds the instruction at this address, or 0 */
	public synchronized int getSourceLine(long address)
	{
		int index = (int) (address - CODE_BASE);
		return (index >= 0 && index < codeLines.size()) ? codeLines.get(index) : 0;
	}

	public synchronized byte[] read(long address, int count)
	{
		int start = checkAddress(address, count);
		return Arrays.copyOfRange(memory, start, start + count);
	}

	public synchronized void write(long address, byte[] data)
	{
		System.arraycopy(data, 0, memory, checkAddress(address, data.length), data.length);
	}

	private static int checkAddress(long address, int count)
	{
		if (address < 0 || count < 0 || address + count > MEMORY_SIZE)
		{
			throw new IllegalArgumentException("Address 0x" + Long.toHexString(address) + " (" + count + " bytes) is outside the target memory");
		}
		return (int) address;
	}

	public synchronized void setBreakpoint(long address)
	{
		breakpoints.add(address);
	}

	public synchronized void removeBreakpoint(long address)
	{
		breakpoints.remove(address);
	}

	public synchronized boolean hasBreakpoint(long address)
	{
		return breakpoints.contains(address);
	}

	public synchronized void removeAllBreakpoints()
	{
		breakpoints.clear();
	}

	public synchronized List<Long> getBreakpoints()
	{
		return new ArrayList<Long>(breakpoints);
	}
}
