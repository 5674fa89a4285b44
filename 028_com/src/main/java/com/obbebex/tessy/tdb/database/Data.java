/*
 * Base record for one stored test-data item, identified by table, value id and type id, while
 * subclasses add a payload and a one-letter text form. Equality and hashing use those three
 * fields, and the test step id is ignored. Ordering uses only value id, then type id, so items
 * from different tables can compare as 0 while being unequal. Flags are the only mutable field.
 */
package com.obbebex.tessy.tdb.database;

public class Data implements Comparable<Data>
{
	Data(long teststep_id, DataType data_type, long value_id, long type_id)
	{
		fTeststepId = teststep_id;
		fDataType = data_type;
		fValueId = value_id;
		fTypeId = type_id;
		fFlags = 0;

		// Precomputing the hash from the same fields that equals uses keeps hashCode consistent
		// with equals.
		StringBuilder sb = new StringBuilder();
		sb.append(fDataType);
		sb.append('.');
		sb.append(fValueId);
		sb.append('.');
		sb.append(fTypeId);
		fHashCode = sb.toString().hashCode();
	}

	@Override
	public int hashCode()
	{
		return fHashCode;
	}

	public DataType getDataType()
	{
		return fDataType;
	}

	public long getValueId()
	{
		return fValueId;
	}

	public long getTypeId()
	{
		return fTypeId;
	}

	public int getFlags()
	{
		return fFlags;
	}

	public void setFlags(int flags)
	{
		fFlags = flags;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof Data)
		{
			Data other_data = (Data) other;
			if ((fDataType == other_data.fDataType) && (fValueId == other_data.fValueId) && (fTypeId == other_data.fTypeId))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(Data other)
	{
		if (fValueId < other.fValueId)
		{
			return -1;
		}
		else if (fValueId > other.fValueId)
		{
			return 1;
		}
		else if (fTypeId < other.fTypeId)
		{
			return -1;
		}
		else if (fTypeId > other.fTypeId)
		{
			return 1;
		}
		return 0;
	}

	protected final long fTeststepId;
    protected final DataType fDataType;
    protected final long fValueId;
    protected final long fTypeId;
    protected int fFlags;

    private final int fHashCode;
}
