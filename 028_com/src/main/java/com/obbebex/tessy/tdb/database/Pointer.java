/*
 * Data record for a pointer that names its target by value id, type id, kind and name. toString
 * writes "P valueId typeId targetValueId targetTypeId typeWord targetName". The type word packs
 * the target kind code into the low bits and the flags shifted left by 16.
 */
package com.obbebex.tessy.tdb.database;

import com.obbebex.tessy.tdb.api.TDBType;

public class Pointer extends Data
{
	public Pointer(long teststep_id, DataType data_type, long value_id, long type_id, long target_value_id, long target_type_id, TDBType target_data_type,
			String target_name, int flags)
	{
		super(teststep_id, data_type, value_id, type_id);
        fTargetValueId = target_value_id;
        fTargetTypeId = target_type_id;
        fTargetDataType = target_data_type;
        fTargetName = target_name;
        fFlags = flags;
	}

	/**
	 * Creates a pointer with no target: both ids are 0, the kind is Other and the name is null.
	 * The flags stay at 0 from Data.
	 */
	Pointer(long teststep_id, DataType data_type, long value_id, long type_id)
	{
		super(teststep_id, data_type, value_id, type_id);
        fTargetValueId = 0;
        fTargetTypeId = 0;
        fTargetDataType = TDBType.Other;
        fTargetName = null;
	}

	public long getTargetValueId()
	{
		return fTargetValueId;
	}

	public long getTargetTypeId()
	{
		return fTargetTypeId;
	}

	public TDBType getTargetDataType()
	{
		return fTargetDataType;
	}

	public String getTargetName()
	{
		return fTargetName;
	}

	@Override
	public String toString()
	{
		int flags = fFlags;
		// Target kind codes are Dynamic 1, Interface 2 and Address 3; any other kind gives 0.
		int type = 0;
		long target_type_id = fTargetTypeId;
		if (TDBType.Dynamic == fTargetDataType)
		{
			type = 1;
		}
		else if (TDBType.Interface == fTargetDataType)
		{
			type = 2;
		}
		else if (TDBType.Address == fTargetDataType)
		{
			type = 3;
			// An Address target without a target type id writes the pointer's own type id plus
			// one; for example, fTypeId 7 writes 8.
			target_type_id = (0 == fTargetTypeId) ? (fTypeId + 1) : fTargetTypeId;
		}
		else if (TDBType.Other == fTargetDataType)
		{
			// Other targets always write 0 as the target type id.
			target_type_id = 0;
		}

		// flag bits 0x10 and 0x20 are written for actual values only
		if (DataType.Actual != fDataType)
		{
			flags &= ~0x30;
		}
		// For example, an Interface target (2) on an Actual row with flags 0x11 gives 2 | 0x110000
		// = 1114114. On an Input row, bit 0x10 is cleared, giving 2 | 0x10000 = 65538.
		type |= (flags << 16);

		StringBuilder sb = new StringBuilder("P ");
		sb.append(fValueId);
		sb.append(' ');
		sb.append(fTypeId);
		sb.append(' ');
		sb.append(fTargetValueId);
		sb.append(' ');
		sb.append(target_type_id);
		sb.append(' ');
		sb.append(type);
		sb.append(' ');
		sb.append(fTargetName);
		return sb.toString();
	}

    private final long fTargetValueId;
    private final long fTargetTypeId;
    private final TDBType fTargetDataType;
    private final String fTargetName;
}
