/*
 * Names the tables that test data is kept in, together with numeric codes: Input 1, Expected 2,
 * Actual 3. Generator has no code, so encode and toString return null for it, and decode never
 * produces it.
 */
package com.obbebex.tessy.tdb.database;

import com.obbebex.tessy.idb.api.IFPass;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum DataType
{
	Input,
	Expected,
	Actual,
	Generator;

	private static Set<DataType> fAllTables;

	static
	{
		// allTables deliberately leaves out Generator.
		fAllTables = new HashSet<DataType>();
		fAllTables.add(Input);
		fAllTables.add(Expected);
		fAllTables.add(Actual);
	}

	public static Set<DataType> allTables()
	{
		return Collections.unmodifiableSet(fAllTables);
	}

	public static DataType decode(int internal)
	{
		switch (internal)
		{
			case 1: return Input;
			case 2: return Expected;
			case 3: return Actual;
		}
		throw new RuntimeException("bad argument `" + internal + "`");
	}

	/**
	 * Only IN and OUT passing map to a table; any other value throws.
	 */
	public static DataType fromPassing(IFPass passing)
	{
		switch (passing)
		{
			case IN: return Input;
			case OUT: return Expected;
		}
		throw new RuntimeException("bad argument `" + passing + "`");
	}

	public String encode()
	{
		switch (this)
		{
			case Input: return "1";
			case Expected: return "2";
			case Actual: return "3";
		}
		return null;
	}

    @Override
    public String toString()
    {
        switch (this)
        {
            case Input: return "Input";
			case Expected: return "Expected";
			case Actual: return "Actual";
        }
        return null;
    }
}
