/*
 * Holds one input, expected or actual value of an interface object and converts between the
 * in-memory form and database rows. load reads an input value, or an expected value together with
 * its actual value and pass/fail result, and discards values flagged empty or without content;
 * save writes a single row back for one data type. Diff expected values are held as "value ±
 * tolerance" but stored with '#' in place of the ± sign, and Range values stored as "a#b" are read
 * as "a:b".
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;
import com.obbebex.tessy.tdb.database.Value;

import java.util.regex.Pattern;

/**
 * 
 * This class represent one Instance of a TDBValue
 * 
 * @see TDBValue
 */

class TDBValueImpl extends TDBAbstractValueImpl {
	private static final long serialVersionUID = 1527180230222257253L;
	
	/**
	 * Matches a ± sign with any spaces around it; save replaces the first match with '#', so "5 ±
	 * 1" is stored as "5#1".
	 */
	private static final Pattern fDiffPattern = Pattern.compile("[ ]*" + String.valueOf('\u00B1') + "[ ]*");

	/**
	 * Returns null rather than an object for a value flagged empty or one with no content for the
	 * given type.
	 */
	static TDBValue load(TestDatabase db, DataType type, final long value_id, long data_id) {
		final TDBValue result = new TDBValueImpl(db, type, value_id, data_id);
		// flag 8 marks a disabled value
		if ((result.getFlags() & VALUE_FLAG_EMPTY) == VALUE_FLAG_EMPTY) {
			return null;
		}
		if (result.hasValue(type) == false) {
			return null;
		}
		return result;
	}

	TDBValueImpl(final TDBValueImpl other) {
		super(other);
	}

	private TDBValueImpl(TestDatabase db, DataType type, final long value_id, long data_id) {
		super(value_id, data_id);

		fFlags = 0;
		if (DataType.Input == type) {
			Value value;
			if ((value = db.getValue(DataType.Input, value_id, data_id)) != null) {
				fInput = value.getValue();
				fFlags = value.getFlags();
			}
		} else if (DataType.Expected == type) {
			Value value;
			if ((value = db.getValue(DataType.Expected, value_id, data_id)) != null) {
				setupExpectedValue(value.getEvaluationMode(), value.getValue());
				fFlags = value.getFlags();
			}
			// The actual value is read together with the expected one; the result is Passed only
			// when the passed flag bit is set, otherwise Failed.
			if ((value = db.getValue(DataType.Actual, value_id, data_id)) != null) {
				fActual = value.getValue();
				fResult = (value.getFlags() & VALUE_FLAG_PASSED) == VALUE_FLAG_PASSED ?
						         Result.Passed : Result.Failed;
			}
		}
	}

	TDBValueImpl() {
		super(0L, 0L);
	}

	boolean isNullValue() {
		return false;
	}


	TDBValueImpl(final DataType dataType, final String value) {
		super(0L, 0L);
		fFlags = 0;

		if (DataType.Input == dataType) {
			setInputValue(value);
		} else if (DataType.Expected == dataType) {
			setExpectedValue(value);
		}
	}
	
	TDBValueImpl(final DataType dataType, final String value, int flags) {
		super(0L, 0L);
		fFlags = flags;

		if (DataType.Input == dataType) {
			setInputValue(value);
		} else if (DataType.Expected == dataType) {
			setExpectedValue(value);
		}
	}

	TDBValueImpl(final TDBEvaluationMode eval_type, final String value) {
		super(0L, 0L);
		fFlags = 0;
		
		fMode = eval_type;
		fExpected = value;
	}
	
	private void setupExpectedValue(final String evaluationMode, final String value) {
		// The mode string must contain '#', since the mode number is taken from the second part;
		// an optional third part is the Diff tolerance.
		String[] parts = evaluationMode.split("#");
		fMode = TDBEvaluationMode.fromInt(Integer.parseInt(parts[1]));
		
		if (TDBEvaluationMode.Diff == fMode) {
			// With mode string "a#1#2" and value "10" the expected value becomes "10 ± 2"; without
			// that third part the tolerance comes from the value itself.
			if (parts.length == 3) {
				setExpectedValue(String.format("%s %s %s",value,
						               String.valueOf((char)0xb1),
						               parts[2]));
			} else {
				parts = value.split("#");
				// "a#b#c" becomes "a#b ± c", keeping the first two parts joined by '#', while
				// "5#1" becomes "5 ± 1".
				if (parts.length > 2) {
					setExpectedValue(String.format("%s#%s %s %s",
							parts[0],parts[1],
							String.valueOf((char)0xb1),
						          parts[2]));					
				} else {
					setExpectedValue(value.replace("#", " " + String.valueOf((char)0xb1) + " "));
				}
			} 
		} else if (TDBEvaluationMode.Range == fMode) {
			// "1#5" becomes "1:5"; a value that already contains ':' or ',' is kept as it is.
			if (value.indexOf(':') == -1 && value.indexOf(',') == -1 && value.indexOf('#') != -1) {
				setExpectedValue(value.replace('#', ':'));
			} else {
				setExpectedValue(value);
			}
		} else {
			setExpectedValue(value);			
		}
	}
	

	@Override
	public void save(TestDatabase db, DataType type, final long data_id, 
			final TDBObject tdbObject) {
		// Only TDBInterfaceObjectImpl is accepted, because the row is keyed by the id of its
		// IFObject.
		if (!(tdbObject instanceof TDBInterfaceObjectImpl)) {
			throw new RuntimeException("bad parameter; " + tdbObject.getClass().getCanonicalName()); 
		}
		final IFObject object = ((TDBInterfaceObjectImpl) tdbObject).getInterfaceObject();
		final long id = object.getId();

		String value = "";
		String mode = null;
		
		if (DataType.Input == type) {
			value = getValue(DataType.Input);
		} else if (DataType.Actual == type) {
			value = getValue(DataType.Actual);
		} else if (fExpected != null && fMode != null) {
			mode = fMode.toId();
			if (TDBEvaluationMode.Diff == fMode) {
				value = fDiffPattern.matcher(fExpected.trim()).replaceFirst("#");
			} else {
				value = fExpected;
			}
		} 
		if (value == null || value.isEmpty()) {
			return;
		}
		db.putData(new Value(0L,type,data_id,id,value,mode,getFlags()));
	}

	@Override
	public TDBValue clone() {
		final TDBValueImpl result = new TDBValueImpl(this);
		// The mask keeps only the flag bits with values 2 and 4, so flags 15 become 6 on the copy.
		result.setFlags(result.getFlags() & 6);
		return result;
	}
	
	@Override
	public String toString() {
		// Input takes precedence over expected and expected over actual; with none set the
		// superclass text is used.
		String result = super.toString();
		if (fInput != null) {
			result = fInput;
		} else if (fExpected !=  null) {
			result = fExpected;
		} else if (fActual !=  null) {
			result = fActual;
		}
		return result;
	}
}
