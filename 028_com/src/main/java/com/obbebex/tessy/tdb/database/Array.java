/*
 * Array element record that extends the Data identity with an element index. The owning array id
 * is carried along but takes no part in equality, hashing or ordering.
 */
package com.obbebex.tessy.tdb.database;

public class Array extends Data
{
	public Array(long teststep_id, DataType data_type, long value_id, long type_id, int index, long array_id)
	{
		super(teststep_id, data_type, value_id, type_id);
		fIndex = index;
		fArrayId = array_id;

		// The hash is built from the same four fields that equals compares, joined as a dotted
		// string. It is computed once because all four fields are final.
		StringBuilder sb = new StringBuilder();
		sb.append(fDataType);
		sb.append('.');
		sb.append(fValueId);
		sb.append('.');
		sb.append(fTypeId);
		sb.append('.');
		sb.append(fIndex);
		fArrayHashCode = sb.toString().hashCode();
	}

	public int getIndex()
	{
		return fIndex;
	}

	public long getArrayId()
	{
		return fArrayId;
	}

	@Override
	public int hashCode()
	{
		return fArrayHashCode;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof Array)
		{
			Array other_data = (Array) other;
			if ((fDataType == other_data.fDataType) && (fValueId == other_data.fValueId) && (fTypeId == other_data.fTypeId) && (fIndex == other_data.fIndex))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Writes the text form "A valueId typeId index arrayId"; the table is not written.
		StringBuilder sb = new StringBuilder("A ");
		sb.append(fValueId);
		sb.append(' ');
		sb.append(fTypeId);
		sb.append(' ');
		sb.append(fIndex);
		sb.append(' ');
		sb.append(fArrayId);
		return sb.toString();
	}

	private final int fIndex;
	private final long fArrayId;
	private final int fArrayHashCode;
}
