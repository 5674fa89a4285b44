/*
 * A pointer node in the test data tree that keeps, besides its loaded value, the object it points
 * to. loadData reads a pointer value from the test database and turns it into a target: a NULL or
 * ignore marker, an address, a dynamic object, or a target holding only ids; otherwise it
 * registers the pointer with the test object. saveData works the other way: when no target is set,
 * it recovers one from the in-memory value, writes a pointer value that refers to the target's
 * value and type ids, or registers the pointer again when the target value id is -1.
 * setPointerTarget keeps the pointer value's target object in step with fPointerTarget.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBAddressPointerTarget;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBIgnoreValueTarget;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerTarget;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBType;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBValueObjectProvider;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.Set;

class TDBPointerImpl extends TDBInterfaceObjectImpl implements TDBPointer, TDBValueObjectProvider
{
	private TDBInterfaceObject fPointerTarget;

	public TDBPointerImpl(TDBTestobject tdb_testobject, DataType data_type, IFPointerBase if_object)
	{
		super(tdb_testobject, data_type, if_object);
	}

	public TDBPointerImpl(TDBObject parent, IFPointerBase if_object)
	{
		super(parent, if_object);
	}

	@Override
	void loadData(long value_id)
	{
		fValueId = value_id;
		// Clears the target and value left over from earlier data before reading, so an empty load
		// leaves no stale target.
		resetValue();

		TDBTestobjectImpl testobject = (TDBTestobjectImpl)getTestObject();

		TestDatabase database = (TestDatabase)testobject.getTestDatabase();

		// A pointer inside a dynamic object looks up its value under the type id that the dynamic
		// object maps from the interface id.
		int id = isDynamicObject() ? 
				( (TDBDynamicImpl)getDynamicObject() ).mapTypeId(fIFObject.getId()) :
				fIFObject.getId();

	    TDBPointerValueImpl tdb_value = TDBPointerValueImpl.load(database, fDataType, fValueId, id);

	    if (tdb_value != null)
	    {
	    	// A value without a target data type is discarded, which leaves fTDBValue null.
	    	if (tdb_value.getTargetDataType() == null)
	    	{
	    		tdb_value = null;
	    	}
	    	else
	    	{
	    		 if (tdb_value.hasValue(fDataType))
	    		 {
	    			 TDBType tdb_type = tdb_value.getTargetDataType();

	    			 String value = tdb_value.getValue(fDataType);

	    			 // For Other, the strings "NULL" and "*none*" become marker targets, and any
	    			 // other string is kept as address text.
	    			 if (TDBType.Other == tdb_type)
	    			 {
	    				 if ("NULL".equals(value))
	    				 {
	    					 fPointerTarget = new TDBNullPointerTarget();
	    				 }
	    				 else if ("*none*".equals(value))
	    				 {
	    					 fPointerTarget = new TDBIgnoreValueTarget();
	    				 }
	    				 else 
	    				 {
	    					 fPointerTarget = new TDBAddressPointerTarget(value);
	    				 }
	    			 }
	    			 else if (TDBType.Address ==  tdb_type)
	    			 {
	    				 // While converting, a dynamic object with the same name and target type
	    				 // id is used as the target. Without one, a target holding only the stored
	    				 // type and value ids is created.
	    				 if (testobject.isConverting())
	    				 {
		    				 /* Try to get the binding target object first. */
		    				 String name = tdb_value.getValue(fDataType);
		    				 long type_id = tdb_value.getTargetTypeId();
		    				 TDBDynamic tdb_dynamic;
		    				 if ( (tdb_dynamic = testobject.existDynamicObject(name, type_id) ) == null)
		    				 {
			    				 long target_type_id = tdb_value.getTargetTypeId();
			    				 long target_value_id = tdb_value.getTargetValueId();

			    				 fPointerTarget = new TDBPointerTargetImpl(value, target_type_id, target_value_id);

		    				 }
		    				 else
		    				 {
		    					 fPointerTarget = tdb_dynamic;
		    				 }
	    				 }
	    				 else
	    				 {
	    					 fPointerTarget = new TDBAddressPointerTarget(value);
	    				 }
	    				 // The target is stored in the value, so saveData can recover it from
	    				 // fTDBValue later.
	    				 tdb_value.setTargetObject(fPointerTarget);
	    			 }
	    			 else
	    			 {
	    				 // For any other target type with a non-zero target type id, the pointer
	    				 // is handed to the test object and keeps no target here.
	    				 if (tdb_value.getTargetTypeId() != 0)
	    				 {
	    					 testobject.addPointer(this);
	    					 fPointerTarget = null;
	    				 }
	    			 }
	    		 }
	    	}
	    }
	    fTDBValue = tdb_value;
	}

	@Override
	boolean isComplete(DataType data_type)
	{
		// A set target makes the pointer complete. Otherwise a value is required only for the
		// direction the passing covers; for example, an OUT pointer checked for Input returns
		// true.
		if (fPointerTarget != null)
		{
			return true;
		}
		IFPass passing = getInterfaceObject().getPassing();
		if (DataType.Input == data_type)
		{
			if ( ( IFPass.IN == passing) || ( IFPass.INOUT ==  passing ))
			{
				return fTDBValue == null ? false : fTDBValue.hasValue(data_type);
			}
		}
		else if (DataType.Expected == data_type)
		{
			if ( ( IFPass.OUT == passing) || ( IFPass.INOUT ==  passing ))
			{
				return fTDBValue == null ? false :  fTDBValue.hasValue(data_type);
			}
		}
		return true;
	}
	
	@Override
	public void resetValue()
	{
		fPointerTarget = null;
		fTDBValue = null;
	}

	@Override
	public Set<TestDataState> saveData(long value_id, boolean actual)
	{
		fValueId = value_id;
		
	    TDBTestobject testobject =  getTestObject();

		TestDatabase database = (TestDatabase)testobject.getTestDatabase();

		
		int flags = 0;
		if (fPointerTarget == null)
		{
			// The target is recovered from the pointer value. A TDBPointerTarget wrapper is
			// unwrapped to its object, which is null for an address target, and in that case the
			// marker strings are checked next.
			if (fTDBValue != null)
			{
				flags = fTDBValue.getFlags();
				
				if (fTDBValue instanceof TDBPointerValue)
				{
					if ( (fPointerTarget = ((TDBPointerValue)fTDBValue).getTargetObject()) != null)
					{
						if ( fPointerTarget instanceof TDBPointerTarget)
						{
							fPointerTarget = ((TDBPointerTarget)fPointerTarget).getTargetObject();
						}
					}
				}
				
				// Only the marker strings in the value for this pointer's own data type produce a
				// target; any other text leaves the target null and nothing is written.
				if (fPointerTarget == null)
				{
					if (DataType.Input ==  fDataType)
					{
						String value = fTDBValue.getValue(DataType.Input);
						if ("*none*".equals(value))
						{
							fPointerTarget = new TDBIgnoreValueTarget();
						}
						else if ("NULL".equals(value))
						{
							fPointerTarget = new TDBNullPointerTarget();
						}
					}
					else if (DataType.Expected ==  fDataType)
					{
						String value = fTDBValue.getValue(DataType.Expected);
						if ("*none*".equals(value))
						{
							fPointerTarget = new TDBIgnoreValueTarget();
						}
						else if ("NULL".equals(value))
						{
							fPointerTarget = new TDBNullPointerTarget();
						}
					}
				}
			}
		}
		else
		{
			if (fTDBValue != null)
			{
				flags = fTDBValue.getFlags();
			}
		}

        if (fPointerTarget != null)
        {
        	long target_value_id = fPointerTarget.getValueId();
        	long target_type_id = fPointerTarget.getTypeId();

        	// A target value id of -1 writes nothing, and the pointer is registered with the test
        	// object instead.
        	if (-1 != target_value_id)
        	{
        		TDBValue tdb_value = new TDBPointerValueImpl(target_value_id, target_type_id);

        		// Flags from the previous value carry over to the newly written value.
        		tdb_value.setFlags(flags);
        		tdb_value.save(database, fDataType, fValueId, this);
        	}
        	else
        	{
        		testobject.addPointer(this);
        	}
        }
		// Returns null in every case.
		return null;
	}
	
	@Override
	public TDBObject getPointerTarget()
	{
		return fPointerTarget;
	}
	
	@Override
	public void setPointerTarget(TDBObject target)
	{
		// Only null-pointer markers and interface objects are kept; any other target, including
		// null, clears the target.
		fPointerTarget = null;
		if (target instanceof TDBNullPointerTarget)
		{
			fPointerTarget = (TDBNullPointerTarget)target;
		}
		else if (target instanceof TDBInterfaceObject)
		{
			fPointerTarget =  (TDBInterfaceObject)target;
		}

		if (fTDBValue instanceof TDBPointerValue)
		{
			((TDBPointerValue)fTDBValue).setTargetObject(fPointerTarget);
		}
	}
	
	@Override
	public boolean hasData()
	{
		if (fPointerTarget != null)
		{
			return true;
		}
		if (fTDBValue != null)
		{
			// A value flagged empty counts as data even without value text.
			if ((fTDBValue.getFlags() & TDBValue.VALUE_FLAG_EMPTY) == TDBValue.VALUE_FLAG_EMPTY)
			{
				return true;
			}
			return fTDBValue.hasValue(fDataType);
		}
		return false;
	}
	
	@Override
	public boolean hasData(TDBTestdataProvider provider)
	{
		if (provider.getValue(this) != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void setPointerTarget(TDBObject target, String name)
	{
		setPointerTarget(target);
		
		// Replaces any loaded value with a new pointer value that has value id -1 and this
		// pointer's type id, so saveData later registers the pointer instead of writing it.
		fTDBValue = new TDBPointerValueImpl( -1, getTypeId());
		((TDBPointerValue)fTDBValue).setTargetObject(fPointerTarget);
		
		switch(getInterfaceObject().getPassing())
		{
		case IN:
			fTDBValue.setInputValue(name);
			break;
		case OUT:
			fTDBValue.setExpectedValue(name);
			break;
		case INOUT:
			// For INOUT, the target's data type decides where the name is stored; any other data
			// type leaves the name unset.
			switch(target.getDataType())
			{
			case Input:
				fTDBValue.setInputValue(name);
				return;
			case Expected:
				fTDBValue.setExpectedValue(name);
				return;
			}
			break;
		}
	}

	@Override
	public void evaluate()
	{	
		evaluate(fTDBValue);
	}
}
