/*
 * Holds one leaf value of test data for an interface object, loads it from the test database and
 * saves it back, and reports whether a value is present. loadData fills fTDBValue and resetValue
 * clears it. saveData writes nothing when that value holds nothing for the object's data type.
 * Completeness depends on the passing direction, so only values passed into or out of the function
 * are required.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBValueObjectProvider;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.Set;

class TDBScalarImpl extends TDBInterfaceObjectImpl implements TDBScalar, TDBValueObjectProvider {

	public TDBScalarImpl(TDBTestobject tdb_testobject, DataType data_type, IFObject if_object) {
		super(tdb_testobject, data_type, if_object);
	}

	TDBScalarImpl(TDBObject parent, IFObject if_object) {
		super(parent, if_object);
	}

	@Override
	void loadData(long value_id) {
		fValueId = value_id;
		// Cleared first so that a failing load leaves no stale value from an earlier id.
		fTDBValue = null;
		TestDatabase database = (TestDatabase)getTestObject().getTestDatabase();
		// Inside a dynamic object, the type id is translated through the dynamic parent's mapping
		// before loading; otherwise the interface object's own id is used.
		int id =  isDynamicObject() ? ((TDBDynamicImpl)getDynamicObject()).mapTypeId(fIFObject.getId()) : fIFObject.getId();
		this.fTDBValue = TDBValueImpl.load(database, fDataType, fValueId, id);		
	}
		
	@Override
	public Set<TestDataState> saveData(long value_id, boolean actual) {
		fValueId = value_id;
		if (hasData()) {
			// When saving actual results, expected values are stored under the Actual type; other
			// types keep their own. For example actual=true with Expected gives Actual, and
			// actual=false keeps Expected.
			DataType type = (actual && (fDataType == DataType.Expected)) ? DataType.Actual : fDataType; 			
			fTDBValue.save((TestDatabase)getTestObject().getTestDatabase(), type, value_id, this);
		}
		return null;
	}

	@Override
	boolean isComplete(DataType data_type) {
		// An Input value is required only for IN or INOUT objects, and an Expected value only for
		// OUT or INOUT ones. Every other combination counts as complete, so an OUT scalar asked
		// about Input returns true even with no value loaded.
		IFPass passing = getInterfaceObject().getPassing();
		if (DataType.Input == data_type) {
			if (IFPass.IN == passing || IFPass.INOUT == passing) {
				return (null == fTDBValue) ? false : fTDBValue.hasValue(data_type);
			}
		} else if (DataType.Expected == data_type) {
			if (IFPass.OUT == passing || IFPass.INOUT == passing) {
				return (null == fTDBValue) ? false : fTDBValue.hasValue(data_type);
			}
		}
		return true;
	}

	@Override
	public void resetValue() {
		fTDBValue = null;
	}

	@Override
	public boolean hasData() {
		return hasData(fTDBValue);
	}

	@Override
	public boolean hasData(TDBTestdataProvider provider) {
		// Tests the value the given provider supplies for this object instead of the loaded one,
		// with the same null and data type check.
		return hasData(provider.getValue(this));
	}

	private boolean hasData(TDBValue tdb_value) {
		return (null == tdb_value ? false : tdb_value.hasValue(fDataType));
	}

	@Override
	public String getTypeName() {
		// Maps the interface type to a short name; ENUM, POINTER, STRUCT, UNION, VOID and any
		// unlisted type all fall back to "uint16".
		IFType type = fIFObject.getType();
		switch (type) {
		case UINT8: return "uint8";
		case UINT16: return "uint16";
		case UINT24: return "uint24";
		case UINT32: return "uint32";
		case UINT40: return "uint40";
		case UINT64: return "uint64";
		case CHAR: return "char";
		case WCHAR: return "wchar";
		case INT8 : return "int8";
		case INT16: return "int16";
		case INT24: return "int24";
		case INT32: return "int32";
		case INT40: return "int40";
		case INT64: return "int64";
		case FLOAT32: return "real32";
		case FLOAT64: return "real64";
		case FLOAT96: return "real96";
		case BOOLEAN: return "bool";
		case BIT: return "bit";
		case BIT_WORD: return "bitword";
		case ENUM:
		case POINTER:	
		case STRUCT:
		case UNION: 
		case VOID:
		default:
			return "uint16";
		}
	}
	
	@Override
	public void evaluate() {
		// Passes the loaded value, which is null after resetValue, to the inherited evaluate.
		evaluate(fTDBValue);
	}

}
