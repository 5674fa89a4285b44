package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IDBFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.ListIterator;
import java.util.Set;

/**
 * @see TDBDynamic
 */
class TDBDynamicImpl 
extends TDBInterfaceObjectImpl 
implements TDBDynamic 
{

	/**
	 * The size, for arrays
	 */
	private int fSize;

	/**
	 * The passing
	 */
	private IFPass fPassing;

	/**
	 * The link
	 */
	private TDBDynamicImpl fLink;

	/**
	 * The type ID
	 */
	private long fTypeId;

	/**
	 * Construct the object
	 * 
	 * @param tdb_testobject
	 *            testobject
	 * @param data_type
	 *            DataType 
	 * @param name
	 *            the name
	 * @param dynamic_id
	 *            the dynamic id
	 * @param size
	 *            the size
	 * @param if_object
	 *            interface object
	 * 
	 */
	TDBDynamicImpl(TDBTestobject tdb_testobject, DataType data_type, String name, long dynamic_id, int size, IFObject if_object) {
		// Both constructors finish in init, which fixes the single child that every delegating
		// method reads from index 0.
		super(tdb_testobject, data_type, name);
		init(dynamic_id, size, if_object);
	}

	/**
	 * Construct the object
	 * 
	 * @param tdb_testobject
	 *            testobject
	 * @param parent
	 *            parent tdb object
	 * @param name
	 *            the name
	 * @param dynamic_id
	 *            the dynamic id
	 * @param size
	 *            the size
	 * @param if_object
	 *            interface object
	 * 
	 */
	TDBDynamicImpl(TDBTestobject tdb_testobject, TDBObject parent, String name, long dynamic_id, int size, IFObject if_object) {
		super(tdb_testobject, parent.getDataType(), name);
		init(dynamic_id, size, if_object);
	}

	/**
	 * Initialize the object
	 * 
	 * @param dynamic_id
	 *            the dynamic id
	 * @param size
	 *            the size
	 * @param if_object
	 *            interface object
	 * 
	 */
	private void init(long dynamic_id, int size, IFObject if_object) {

		// The dynamic id is the value id this object is saved and loaded under; save() may replace
		// it later.
		fValueId = dynamic_id;
		fSize = size;
		// The object marks itself as its own dynamic object, so descendants can reach it for
		// type-id mapping.
		fDynamicObject = this;
		// Zero means no target type was set; getTypeId and mapTypeId then fall back to the
		// interface object's own id.
		fTypeId = 0;

		// A positive size wraps the interface object in an array of that length, e.g. size 4 gives
		// a four-element array; zero or less keeps it scalar.
		if (fSize > 0) {
			if_object = IDBFactory.getInstance().createArray(if_object, fSize);
		}

		// The child built here is the only entry in fChildren; getTDBObject, loadData and
		// isComplete all assume it is at index 0.
		TDBInterfaceObjectImpl dynamic_object = (TDBInterfaceObjectImpl) TDBInterfaceObjectFactoryImpl.getInstance().createObject(null, null, this, if_object);
		// The child takes this object's name, so the declaration and saved data both use the
		// dynamic name.
		dynamic_object.fName = fName;
		addChild(dynamic_object);
	}

	/**
	 * Load data
	 * 
	 * @param value_id
	 *            the value ID
	 * 
	 */
	void loadData(long value_id) {
		((TDBInterfaceObjectImpl) fChildren.get(0)).loadData(fValueId);
	}

	/**
	 * Whether this TDB is complete
	 * 
	 * @param data_type
	 *            DataType
	 * @return true when complete
	 * 
	 */
	boolean isComplete(DataType data_type) {
		// Completeness is delegated entirely to the single wrapped child.
		return ((TDBInterfaceObjectImpl) fChildren.get(0)).isComplete(data_type);
	}

	/**
	 * Reset the value
	 */
	public void resetValue() {
		getTDBObject().resetValue();
	}

	/**
	 * Save the testdata
	 * 
	 * @param value_id
	 *            the value id
	 * @param actual
	 *            save the actual data when true
	 * @return all involved testdata states
	 * 
	 */
	Set<TestDataState> saveData(long value_id, boolean actual) {
		// Actual data is written by the child alone; the dynamic header record is only stored for
		// input or expected data.
		if (!actual) {
			save((TestDatabase) getTestObject().getTestDatabase(), value_id);
		}

		// The child saves under fValueId, which save() may have just changed, so the header must
		// be saved first.
		return ((TDBInterfaceObjectImpl) getTDBObject()).saveData(fValueId, actual);
	}

	/**
	 * Save the data for a method
	 * 
	 * @param database
	 *            database connection
	 * @param value_id
	 *            value id (array)
	 * 
	 */
	public void save(TestDatabase database, long value_id) {
		// An OUT element linked to a partner reuses the partner's value id and writes nothing
		// itself, so the partner must have been saved first.
		if ((null != fLink) && (IFPass.OUT == fPassing)) {
			fValueId = fLink.fValueId;
		} else {
			fValueId = value_id;
			TDBInterfaceObjectImpl tdb_child = (TDBInterfaceObjectImpl) getTDBObject();
			IFObject if_child = tdb_child.getInterfaceObject();
			TDBDynamicValueImpl value = new TDBDynamicValueImpl(fValueId, if_child.getId());
			// An IN element with a link also records the Expected header, so the OUT side, which
			// shares this id, has a record to read.
			if (IFPass.IN == fPassing) {
				value.save(database, DataType.Input, fValueId, this);

				if (null != fLink) {
					value.save(database, DataType.Expected, fValueId, this);
				}
			} else if (IFPass.OUT == fPassing) {
				value.save(database, DataType.Expected, fValueId, this);
			}
		}
	}

	/**
	 * @return the value
	 */
	public TDBValue getValue() {
		return getTDBObject().getValue();
	}

	/**
	 * @return the IF object
	 */
	public IFObject getInterfaceObject() {
		return getTDBObject().getInterfaceObject();
	}

	/**
	 * @return the first TDB object
	 */
	public TDBInterfaceObject getTDBObject() {
		return (TDBInterfaceObject) fChildren.get(0);
	}

	/**
	 * @return the declaration
	 */
	public String getDeclaration() {
		if (null == fDeclaration) {
			fDeclaration = getTDBObject().getInterfaceObject().getDeclaration(fName);
		}

		return fDeclaration;
	}

	/**
	 * @return the array size when applicable
	 */
	public int getSize() {
		return fSize;
	}

	/**
	 * @return if there is data attached
	 */
	public boolean hasData() {
		return getTDBObject().hasData();
	}

	/**
	 * @return if there is data attached
	 */
	public boolean hasData(TDBTestdataProvider provider) {
		return getTDBObject().hasData(provider);
	}

	/**
	 * @see TDBArrayElementImpl#compareTo(TDBArrayElement)
	 */
	@Override
	public int compareTo(TDBArrayElement other) {
		// The difference of the two long ids is narrowed to int, so the sign is only right while
		// the ids differ by less than the int range.
		return (int) (fValueId - other.getValueId());
	}

	/**
	 * @param passing
	 *            (in/out) for testmethod parameters
	 */
	public void setPassing(IFPass passing) {
		fPassing = passing;
	}

	/**
	 * @param other
	 *            dynamic element
	 */
	public void link(TDBDynamic other) {
		// Linking is two-way: the partner is pointed back at this object. Passing null clears only
		// this side.
		fLink = (TDBDynamicImpl) other;
		if (null != fLink) {
			((TDBDynamicImpl) other).fLink = this;
		}
	}

	/**
	 * @return the other element
	 */
	public TDBDynamic getLink() {
		return fLink;
	}

	/**
	 * Returns true if the element implements the TDBDynamic interface
	 * 
	 * @return true
	 */
	public boolean isDynamicObject() {
		return true;
	}

	/**
	 * Evaluate, i.e. calculate result (actual == expected)
	 */
	public void evaluate() {
		getTDBObject().evaluate();
	}

	/**
	 * Set the interface type id
	 * 
	 * @param type_id
	 *            the type ID
	 * 
	 */
	public void setTypeId(long type_id) {
		fTypeId = type_id;
	}

	/**
	 * @return the type ID
	 */
	public long getTypeId() {
		// With no type id set, the id of the wrapped interface object is returned.
		return ((0L == fTypeId) ? getInterfaceObject().getId() : fTypeId);
	}

	/**
	 * Map the type ID
	 * 
	 * @param id
	 *            type ID from PTV
	 * @return the matching one
	 * 
	 */
	int mapTypeId(int id) {
		// Ids are only remapped while the test object is converting; otherwise the incoming id is
		// returned unchanged.
		if (((TDBTestobjectImpl) getTestObject()).isConverting()) {
			if (0L == fTypeId) {
				return id;
			} else {
				return mapTypeId(fTypeId, id);
			}
		}

		return id;
	}

	/**
	 * Map the type ID
	 * 
	 * @param target_type_id
	 *            type ID from target
	 * @param type_id
	 *            type ID from PTV
	 * @return the matching one
	 * 
	 */
	int mapTypeId(long target_type_id, int type_id) {
		IFObject my_object = getInterfaceObject();
		// The target type is looked up in the parent database under category 255; the long id is
		// narrowed to int for the lookup.
		IFObject other_object = ((IDBFunction) getInterfaceObject().getParentDB()).findId(255, (int) target_type_id, true);
		return mapTypeId(my_object, other_object, type_id);
	}

	/**
	 * Map the type ID
	 * 
	 * @param my_object
	 *            the own interface object
	 * @param other_object
	 *            the interface object from target
	 * @param type_id
	 *            type ID from PTV
	 * @return the matching one
	 * 
	 */
	int mapTypeId(IFObject my_object, IFObject other_object, int type_id) {
		if (null != other_object) {
			// If the two types differ, the own id is kept and nothing is mapped.
			if (IFCmpResult.NOT_EQUAL == my_object.compare(other_object)) {
				return my_object.getId();
			}

			// A match on the requested id yields the target's id, and the mapping is logged to
			// standard error.
			if (my_object.getId() == type_id) {
				System.err.printf("mapped from %d to %d\n", Integer.valueOf(my_object.getId()), Integer.valueOf(other_object.getId()));
				return other_object.getId();
			}

			if (my_object.isStructure()) {
				ListIterator<IFObject> my_iterator = ((IFStructure) my_object).getChildren().listIterator();
				ListIterator<IFObject> other_iterator = ((IFStructure) other_object).getChildren().listIterator();
				// The structure members are compared pairwise, recursively, until one yields a
				// mapping.
				while (my_iterator.hasNext() && other_iterator.hasNext()) {
					IFObject my_child = my_iterator.next();
					int id = mapTypeId(my_child, other_iterator.next(), type_id);
					// A member that mapped the requested id returns the result; otherwise the next
					// member is tried, and finally the own id is returned.
					if ((my_child.getId() != id) || (type_id == id)) {
						return id;
					}
				}
			}
		}

		// The own id is also returned when no target object was found.
		return my_object.getId();
	}
}
