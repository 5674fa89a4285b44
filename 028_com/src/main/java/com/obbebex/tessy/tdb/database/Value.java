/*
 * Data record for a value held as text, with an optional evaluation mode and flags taken from the
 * constructor.
 */
package com.obbebex.tessy.tdb.database;

public class Value extends Data
{
	public Value(long teststep_id, DataType data_type, long value_id, long type_id, String value, String evaluation_mode, int flags)
	{
		super(teststep_id, data_type, value_id, type_id);
        fValue = value;
        fEvaluationMode = evaluation_mode;
		fFlags = flags;
	}

	public String getValue()
	{
		return fValue;
	}

	public String getEvaluationMode()
	{
		return fEvaluationMode;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("V ");
		// The evaluation mode is written only when it is non-empty, as "V valueId typeId mode
		// flags value"; otherwise the form is "V valueId typeId flags value". For example, id 4,
		// type 2, flags 0 and value "17" give "V 4 2 0 17".
		if ((fEvaluationMode != null) && (fEvaluationMode.length() > 0))
		{
			sb.append(fValueId);
			sb.append(' ');
			sb.append(fTypeId);
			sb.append(' ');
			sb.append(fEvaluationMode);
			sb.append(' ');
			sb.append(fFlags);
			sb.append(' ');
			sb.append(fValue);
		}
		else
		{
			sb.append(fValueId);
			sb.append(' ');
			sb.append(fTypeId);
			sb.append(' ');
			sb.append(fFlags);
			sb.append(' ');
			sb.append(fValue);
		}
		return sb.toString();
	}

	private String fValue;
    private String fEvaluationMode;
}
