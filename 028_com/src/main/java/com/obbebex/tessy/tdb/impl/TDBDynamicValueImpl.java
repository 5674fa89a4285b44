package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.tdb.api.TDBDynamicValue;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.Dynamic;
import com.obbebex.tessy.tdb.database.TestDatabase;

/**
 * @see TDBDynamicValue
 */
class TDBDynamicValueImpl 
extends TDBAbstractValueImpl 
implements TDBDynamicValue 
{

	/**
	 * The dimension
	 */
	int fDimension;

	/**
	 * The name
	 */
	String fName;

	/**
	 * Copy constructor
	 * 
	 * @param other
	 *            the other value
	 * 
	 */
	TDBDynamicValueImpl(TDBDynamicValueImpl other) {
		super(other);
		fDimension = other.fDimension;
		fName = other.fName;
	}

	/**
	 * Constructor
	 * 
	 * @param value_id
	 *            the value id
	 * @param type_id
	 *            the type ID
	 * 
	 */
	TDBDynamicValueImpl(long value_id, long type_id) {
		super(value_id, type_id);
	}

	/**
	 * Save value into the database
	 * 
	 * @param database
	 *            the database connection
	 * @param data_type
	 *            the testdata type
	 * @param value_id
	 *            the value id
	 * @param tdb_object
	 *            the TDB object
	 * 
	 */
	public void save(TestDatabase database, DataType data_type, long value_id, TDBObject tdb_object) {
		// Only dynamic objects can be saved; anything else raises a RuntimeException, and a null
		// argument fails when its class is read.
		if (tdb_object instanceof TDBDynamicImpl) {
			TDBDynamicImpl tdb_dynamic = (TDBDynamicImpl) tdb_object;
			// Type id, dimension and name are copied from the dynamic object at save time, so the
			// getters show the last saved values.
			fTypeId = tdb_dynamic.getTypeId();
			fDimension = tdb_dynamic.getSize();
			fName = tdb_dynamic.getName();

			// Zero is passed as the record's first id.
			database.putData(new Dynamic(0L, data_type, value_id, fTypeId, fDimension, fName));
		} else {
			throw new RuntimeException("bad parameter; " + tdb_object.getClass().getCanonicalName());
		}
	}

	/**
	 * @return the cloned object
	 */
	public TDBValue clone() {
		return new TDBDynamicValueImpl(this);
	}

	/**
	 * @return the dimension
	 */
	public int getDimension() {
		return fDimension;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return fName;
	}
}
