package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEnumValue;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBValueObjectProvider;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * @see TDBEnum
 */
class TDBEnumImpl 
extends TDBInterfaceObjectImpl 
implements TDBEnum, TDBValueObjectProvider 
{

	/**
	 * The enum values
	 */
	private ArrayList<TDBEnumValue> fValues;

	/**
	 * Constructor
	 * 
	 * @param tdb_tesobject
	 *            the TDB testobject
	 * @param data_type
	 *            the testdata type
	 * @param if_object
	 *            the enum
	 * 
	 */
	TDBEnumImpl(TDBTestobject tdb_tesobject, DataType data_type, IFEnum if_object) {
		super(tdb_tesobject, data_type, if_object);
		init(if_object);
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent
	 * @param if_object
	 *            the enum
	 * 
	 */
	TDBEnumImpl(TDBObject parent, IFEnum if_object) {
		super(parent, if_object);
		init(if_object);
	}

	/**
	 * Initialize the enum TDB
	 * 
	 * @param if_object
	 *            the IF enum
	 * 
	 */
	private void init(IFEnum if_object) {
		fValues = new ArrayList<TDBEnumValue>();
		// Every child of the interface enum must be an enum value; any other child makes the cast
		// fail.
		for (IFObject child : if_object.getChildren()) {
			IFEnumValue enum_value = (IFEnumValue) child;
			fValues.add(new TDBEnumValueImpl(enum_value.getName(), enum_value.getValue()));
		}
	}

	/**
	 * Load data
	 * 
	 * @param value_id
	 *            the value ID
	 */
	@Override
	void loadData(long value_id) {
		fValueId = value_id;
		// The previous value is dropped before loading, so if the load finds nothing, no stale
		// value is left behind.
		resetValue();

		TestDatabase database = (TestDatabase) getTestObject().getTestDatabase();

		int id;
		if (isDynamicObject()) {
			// Inside a dynamic object, the enum's type id may be remapped to the target's id while
			// converting.
			id = ((TDBDynamicImpl) getDynamicObject()).mapTypeId(fIFObject.getId());
		} else {
			id = fIFObject.getId();
		}

		fTDBValue = TDBValueImpl.load(database, fDataType, fValueId, id);
	}

	/**
	 * Save the testdata
	 * 
	 * @param value_id
	 *            the value id
	 * @param actual
	 *            save the actual data when true
	 * @return all involved testdata states
	 */
	@Override
	public Set<TestDataState> saveData(long value_id, boolean actual) {
		fValueId = value_id;
		if (hasData()) {
			// In actual mode, Expected data is written as Actual; Input data keeps its type.
			DataType type = (actual && (fDataType == DataType.Expected)) ? DataType.Actual : fDataType;

			fTDBValue.save((TestDatabase) getTestObject().getTestDatabase(), type, value_id, this);
		}

		// No testdata states are collected, so callers get null rather than an empty set.
		return null;
	}

	/**
	 * Whether this enum is complete: has a value
	 * @param data_type the data type
	 * @return true when so
	 * 
	 */
	boolean isComplete(DataType data_type) {
		IFPass passing = getInterfaceObject().getPassing();
		// Only the direction that applies needs a value: IN and INOUT for input, OUT and INOUT for
		// expected. Any other combination counts as complete.
		if (DataType.Input == data_type) {
			if ((IFPass.IN == passing) || (IFPass.INOUT == passing)) {
				return (null == fTDBValue) ? false : fTDBValue.hasValue(data_type);
			}
		} else if (DataType.Expected == data_type) {
			if ((IFPass.OUT == passing) || (IFPass.INOUT == passing)) {
				return (null == fTDBValue) ? false : fTDBValue.hasValue(data_type);
			}
		}
		return true;
	}

	/**
	 * Reset the value of this enum
	 */
	public void resetValue() {
		fTDBValue = null;
	}

	/**
	 * Whether this enum has a value
	 * @return true when so
	 */
	public boolean hasData() {
		return hasData(fTDBValue);
	}

	/**
	 * Whether this enum has a value
	 * @return true when so
	 */
	public boolean hasData(TDBTestdataProvider provider) {
		return hasData(provider.getValue(this));
	}

	/**
	 * Whether this enum has a value
	 * @return true when so
	 */
	private boolean hasData(TDBValue tdb_value) {
		return (null == tdb_value) ? false : tdb_value.hasValue(fDataType);
	}

	/**
	 * @return the list of enum values
	 */
	public List<TDBEnumValue> getValues() {
		return fValues;
	}

	/**
	 * @param value
	 *            enum value
	 * @return the enum value object
	 */
	public TDBEnumValue getEnumValue(int value) {
		if (null != fValues) {
			for (TDBEnumValue i : fValues) {
				// On duplicate numeric values, the first matching entry in declaration order wins.
				if (i.getValue() == value) {
					return i;
				}
			}
		}

		return null;
	}

	/**
	 * @param name
	 *            enum name
	 * @return the enum value object
	 */
	public TDBEnumValue getEnumValue(String name) {
		if (null != fValues) {
			for (TDBEnumValue i : fValues) {
				if (i.getName().equals(name)) {
					return i;
				}
			}
		}

		return null;
	}

	/**
	 * @return all enum names
	 */
	public String[] getEnumNames() {
		if (null != fValues) {
			String[] result = new String[fValues.size()];
			int i = 0;
			for (TDBEnumValue value : fValues) {
				result[i++] = value.getName();
			}
			return result;
		}

		return new String[] {};
	}

	/**
	 * @return the enum value object
	 */
	public TDBEnumValue getEnumValue() {
		// This returns the first declared value, or null when the enum has none.
		return ((null == fValues) || (0 == fValues.size())) ? null : fValues.get(0);
	}

	/**
	 * @return used testdata interface type name
	 */
	public String getTypeName() {
		// The testdata type name is always uint8, whatever the enum's declared range.
		return "uint8";
	}
	
	/**
	 * @see TDBValueObjectProvider#evaluate()
	 */
	@Override
	public void evaluate() {
		evaluate(fTDBValue);
	}

	/**
	 * @param value
	 *            enum value
	 * @return the enum name
	 */
	public String getName(int value) {
		if (null != fValues) {
			for (TDBEnumValue i : fValues) {
				if (i.getValue() == value) {
					return i.getName();
				}
			}
		}

		// An unknown value gives an empty string; getName(String) then falls back to the input
		// text.
		return "";
	}

	/**
	 * @param value
	 *            enum value (as string)
	 * @return the enum name
	 */
	public String getName(String value) {
		try {
			int ivalue = Integer.parseInt(value);
			String name = getName(ivalue);
			// Numbers without a name, and text that is not a number, are both returned as given.
			return name.isEmpty() ? value : name;
		} catch (NumberFormatException e) {
			// not a number: fall through and return the value itself
		}

		return value;
	}

	/**
	 * @param name
	 *            enum name
	 * @return the enum value
	 */
	public int getValue(String name) {
		if (null != fValues) {
			for (TDBEnumValue i : fValues) {
				if (i.getName().equals(name)) {
					// The long value is narrowed to int. An unknown name returns 0, which looks
					// the same as a real value of 0.
					return (int) i.getValue();
				}
			}
		}

		return 0;
	}
}
