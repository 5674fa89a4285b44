/*
 * Implements TDBValue so that every call, getters and boolean queries included, throws
 * UnsupportedOperationException. No field is kept, and nothing is ever read from or written to a
 * TestDatabase. Because the exception is unchecked, callers get no compile-time warning and must
 * not pass this object to code that reads, saves or copies values.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

/**
 * Placeholder value; every operation is unsupported.
 */
public class TDBDefaultValue implements TDBValue
{
	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#setResult(com.obbebex.tessy.tdb.api.TDBValue.Result)
	 */
	@Override
	public void setResult(Result result)
	{
		// The exception is unchecked, so the throw needs no throws clause on the TDBValue
		// signature.
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#setInputValue(java.lang.String)
	 */
	@Override
	public void setInputValue(String value)
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#setFlags(int)
	 */
	@Override
	public void setFlags(int flags)
	{
		throw new UnsupportedOperationException();		
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#setExpectedValue(java.lang.String)
	 */
	@Override
	public void setExpectedValue(String value)
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#setEvaluationMode(com.obbebex.tessy.tdb.api.TDBEvaluationMode)
	 */
	@Override
	public void setEvaluationMode(TDBEvaluationMode evaluation_mode)
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#save(com.obbebex.tessy.tdb.database.TestDatabase, com.obbebex.tessy.tdb.database.DataType, long, com.obbebex.tessy.tdb.api.TDBObject)
	 */
	@Override
	public void save(TestDatabase database, DataType data_type, long id, TDBObject object)
	{
		// Throws before touching database, data_type or object, so nothing is saved and none of
		// the arguments is checked for null.
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#hasValue(com.obbebex.tessy.tdb.database.DataType)
	 */
	@Override
	public boolean hasValue(DataType data_type)
	{
		// Throws rather than answering false, so a caller probing for stored data must not reach
		// this object.
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getValueId()
	 */
	@Override
	public long getValueId()
	{
		// Unlike TDBAddressPointerTarget, which answers 0 for its value id, this method throws.
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getValue(com.obbebex.tessy.tdb.database.DataType)
	 */
	@Override
	public String getValue(DataType data_type)
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getTypeId()
	 */
	@Override
	public long getTypeId()
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getResult()
	 */
	@Override
	public Result getResult()
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getInputValue(com.obbebex.tessy.tdb.api.TDBInterfaceObject, com.obbebex.tessy.tdb.api.TDBConverter)
	 */
	@Override
	public String getInputValue(TDBInterfaceObject tdb_object, TDBConverter converter)
	{
		// The tdb_object and converter arguments are ignored; no conversion through TDBConverter
		// takes place.
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getFlags()
	 */
	@Override
	public int getFlags()
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getExpectedValue(com.obbebex.tessy.tdb.api.TDBInterfaceObject, com.obbebex.tessy.tdb.api.TDBConverter)
	 */
	@Override
	public String getExpectedValue(TDBInterfaceObject tdb_object, TDBConverter converter)
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getEvaluationMode()
	 */
	@Override
	public TDBEvaluationMode getEvaluationMode()
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#getActualValue(com.obbebex.tessy.tdb.api.TDBInterfaceObject, com.obbebex.tessy.tdb.api.TDBConverter)
	 */
	@Override
	public String getActualValue(TDBInterfaceObject tdb_object, TDBConverter converter)
	{
		throw new UnsupportedOperationException();

	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#copyActualToExpected()
	 */
	@Override
	public void copyActualToExpected()
	{
		// No values are held, and the call throws instead of doing nothing.
		throw new UnsupportedOperationException();

	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#clearActualValue()
	 */
	@Override
	public void clearActualValue()
	{
		throw new UnsupportedOperationException();

	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#canModify()
	 */
	@Override
	public boolean canModify()
	{
		// Throws instead of returning false, so a caller asking whether the value may be changed
		// gets an exception rather than a read-only answer.
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#clone()
	 */
	@Override
	public TDBValue clone()
	{
		// Overrides clone but never produces a copy, so code that duplicates values cannot
		// duplicate this one.
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#setActualValue(com.obbebex.tessy.tdb.api.TDBInterfaceObject, com.obbebex.tessy.tdb.api.TDBConverter, java.lang.String)
	 */
	@Override
	public void setActualValue(TDBInterfaceObject tdb_object, TDBConverter converter, String actual_value)
	{
		// actual_value is discarded together with the other arguments.
		throw new UnsupportedOperationException();
	}

	/*
	 * @see com.obbebex.tessy.tdb.api.TDBValue#isIgnoreValue(com.obbebex.tessy.tdb.api.TDBInterfaceObject)
	 */
	@Override
	public boolean isIgnoreValue(TDBInterfaceObject tdb_object)
	{
		// Throws for any tdb_object, null included, instead of deciding whether the value is
		// ignored.
		throw new UnsupportedOperationException();
	}		
}
