/*
 * Stand-in (not vendor code) for the memory field of a TI debug session: loads a program into
 * the simulated target and reads and writes its memory. typeSize is in bits (8, 16, 32 or 64),
 * values are little-endian; the page is ignored, the simulated target has one memory page.
 */
package com.ti.debug.engine.scripting;

import com.obbebex.stubs.simulator.SimulatedTarget;

import com.ti.ccstudio.scripting.environment.ScriptingException;

import java.io.IOException;

public class Memory
{
	private final SimulatedTarget cpu;
	private final Target target;

	Memory(SimulatedTarget cpu, Target target)
	{
		this.cpu = cpu;
		this.target = target;
	}

	public void loadProgram(String fileName) throws ScriptingException
	{
		target.checkConnected();
		try
		{
			cpu.load(fileName);
		}
		catch (IOException | RuntimeException e)
		{
			throw new ScriptingException("Cannot load " + fileName + ": " + e.getMessage());
		}
	}

	public long readData(int page, long address, int typeSize, boolean signed) throws ScriptingException
	{
		return readData(page, address, typeSize, 1, signed)[0];
	}

	public long[] readData(int page, long address, int typeSize, int numValues, boolean signed) throws ScriptingException
	{
		int size = bytes(typeSize);
		byte[] data = access(address, size * numValues, null);
		long[] values = new long[numValues];
		for (int i = 0; i < numValues; i++)
		{
			long value = 0;
			for (int b = size - 1; b >= 0; b--)
			{
				value = (value << 8) | (data[i * size + b] & 0xff);
			}
			if (signed && size < 8)
			{
				value = (value << (64 - typeSize)) >> (64 - typeSize);
			}
			values[i] = value;
		}
		return values;
	}

	public void writeData(int page, long address, long value, int typeSize) throws ScriptingException
	{
		writeData(page, address, new long[] {value}, typeSize);
	}

	public void writeData(int page, long address, long[] values, int typeSize) throws ScriptingException
	{
		int size = bytes(typeSize);
		byte[] data = new byte[size * values.length];
		for (int i = 0; i < values.length; i++)
		{
			for (int b = 0; b < size; b++)
			{
				data[i * size + b] = (byte) (values[i] >> (8 * b));
			}
		}
		access(address, data.length, data);
	}

	private static int bytes(int typeSize) throws ScriptingException
	{
		if (typeSize != 8 && typeSize != 16 && typeSize != 32 && typeSize != 64)
		{
			throw new ScriptingException("Unsupported type size " + typeSize);
		}
		return typeSize / 8;
	}

	/** Reads count bytes, or writes data when it is given. */
	private byte[] access(long address, int count, byte[] data) throws ScriptingException
	{
		target.checkConnected();
		try
		{
			if (data == null)
			{
				return cpu.read(address, count);
			}
			cpu.write(address, data);
			return data;
		}
		catch (IllegalArgumentException e)
		{
			throw new ScriptingException(e.getMessage());
		}
	}
}
