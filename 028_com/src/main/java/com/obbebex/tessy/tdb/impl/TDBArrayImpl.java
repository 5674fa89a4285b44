package com.obbebex.tessy.tdb.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFArrayDimension;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.Array;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class provides the actual and expected data for an array.
 * The array itself is a tree node whose children are the array elements.
 * Each element holds an object of the array type, which can be of any type.
 * If it is complex (struct), the struct provides its child tree nodes. If it
 * is simple, the info is in the type object itself.
 */
class TDBArrayImpl 
	extends 
		TDBInterfaceObjectImpl 
	implements 
		TDBArray
{
	/**
	 * Type of array elements
	 */
	private TDBInterfaceObject fArrayType;
	
	/**
	 * Number of dimensions
	 */
	private int fDimensions;
	/**
	 * Upper bounds for every dimension
	 */
	private int[] fUpperBounds;
	/**
	 * Current indices for every dimension (used for loading)
	 */
	private int[] fIndices;
	/**
	 * Type IDs for every dimension
	 */
	private long[] fTypeIds;
	/**
	 * Factors for recalculation of element index
	 */
	private int[] fMultiplier;

	/**
	 * Constructor
	 * 
	 * @param tdb_testobject
	 * @param data_type
	 * @param if_object
	 */
	TDBArrayImpl(
		TDBTestobject tdb_testobject,
		DataType data_type,
		IFArray if_object)
	{
		super(tdb_testobject, data_type, if_object);
		initialize();
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param if_object
	 */
	TDBArrayImpl(TDBObject parent, IFArray if_object)
	{
		super(parent, if_object);
		initialize();
	}

	/**
	 * Private copy constructor
	 * 
	 * @param other The array impl to copy from
	 */
	private TDBArrayImpl(TDBArrayImpl other, long value_id)
	{
		super(other.getTestObject(), other.getDataType(), 
			other.getInterfaceObject());
		initialize();
		fValueId = value_id;
	}

	/**
	 * Initialization is identical for all constructors: Get info about the
	 * array dimensions, create array elements accordingly.
	 */
	private void initialize()
	{
		List<IFObject> dimensions = ((IFArray) getInterfaceObject())
			.getDimensions();
		fChildren = null;

		fDimensions = dimensions.size();
		fUpperBounds = new int[fDimensions];
		fIndices = new int[fDimensions];
		fTypeIds = new long[fDimensions];
		fMultiplier = new int[fDimensions];

		for (int i = 0; i < fUpperBounds.length; i++)
		{
			IFArrayDimension if_array_dimension = 
				(IFArrayDimension) dimensions.get(i);
			fUpperBounds[i] = if_array_dimension.getSize();
			fTypeIds[i] = if_array_dimension.getId();
		}

		// fMultiplier holds row-major strides: bounds {2,3,4} give {12,4,1} and size 24.
		int size = 1;
		for (int i = 0; i < fDimensions; i++)
		{
			fMultiplier[i] = 1;
			for (int j = i + 1; j < fDimensions; j++)
			{
				fMultiplier[i] *= fUpperBounds[j];
			}
			size *= fUpperBounds[i];
		}

		// One shared buffer is filled for each element; the element constructor copies it.
		int[] indices = new int[fDimensions];
		for (int i = 0; i < indices.length; i++)
		{
			indices[i] = 0;
		}

		for (int i = 0; i < size; i++)
		{
			for (int j = 0; j < indices.length; j++)
			{
				// Converts the flat position to indices; with strides {12,4,1}, position 17 gives
				// {1,1,1}.
				indices[j] = (i / fMultiplier[j]) % fUpperBounds[j];
			}
			addChild(new TDBArrayElementImpl(this, indices));
			
			// Limit the children number in case of huge multi-dim arrays
			if (i+1 == 1048576)
			{
				FileUtilities.trace("TDB: Array size (%d) of object `%s` is too big; " +
					"only the first %d elements created.\n", 
						size, getName(), 1048576);
				break;
			}
		}
	}
	
	/**
	 * @param value_id
	 */
	void loadData(long value_id) 
	{
		fValueId = value_id;
		resetValue();
		
		// -1 marks each dimension as not started, so the first loadElement call begins at index 0.
		for (int i = 0; i < fDimensions; i++)
		{
			fIndices[i] = -1;
		}
		
		long id;
		TestDatabase test_database = (TestDatabase) getTestObject().getTestDatabase();

		// Each call advances fIndices to the next stored element and returns its value id; 0 means
		// none are left.
		while (0 != (id = loadElement(test_database, 0, fValueId)))
		{
			int index = indicesToPosition(fIndices);
			// Positions beyond the capped child list are dropped silently.
			if (index < fChildren.size())
				((TDBArrayElementImpl) fChildren.get(index)).loadData(id);
		}
	}
	
	/**
	 * @param data_type
	 * @return true, if array contains data of given type
	 */
	boolean isComplete(DataType data_type) 
	{
		TDBObjectList children = getChildren();
		if (children != null)
		{
			for (TDBObject i : children)
			{
				if (((TDBArrayElementImpl) i).isComplete(data_type))
					return true;
			}
			return false;
		}
		else
			return false;
	}

	/**
	 * Sets value of all array elements to null.
	 */
	public void resetValue()
	{
		if (fChildren != null)
		{
			for(TDBObject i : fChildren)
			{
				((TDBArrayElementImpl) i).resetValue();
			}
		}		
	}

	/**
	 * @return all data
	 */
	Set<TestDataState> saveData(long value_id, boolean actual) 
	{
		fValueId = value_id;
		return save(getTestObject(), getChildren(), value_id, actual);
	}
	
	/**
	 * Save data recursively. All used array elements must exist before calling
	 * 
	 * @param tdb_testobject
	 * @param elements
	 * @param value_id
	 * @param actual
	 */
	Set<TestDataState> save(TDBTestobject tdb_testobject, TDBObjectList elements, long value_id, boolean actual)
	{
		if (elements == null)
		{
			if (fChildren == null || fChildren.isEmpty())
				return null;
			
			elements = fChildren;
		}
		
		// Arrays without any element data write nothing to the database.
		if (!hasData())
			return null;

		TestDatabase test_database = (TestDatabase) tdb_testobject.getTestDatabase();
		
		long start_id = value_id;
		
		for (TDBObject i : elements)
		{
			TDBArrayElementImpl tdb_array_element = (TDBArrayElementImpl) i;
			
			if(!tdb_array_element.hasData()) continue;
			
			Array array = null;
			
			int[] indices = tdb_array_element.getDimension();
			// Every element walks the dimension chain from the array's own value id.
			value_id = start_id;

			// Saving actual:
			// The actual value ID is already set in the data objects.
			DataType type = actual && (fDataType == DataType.Expected)
				? DataType.Actual : fDataType;
			
			// For non-actual data, one database row per dimension links each level to the next,
			// created with a new id where it is missing; the last id reached becomes the element's
			// value id.
			if (type != DataType.Actual)
			{
				for (int j = 0; j < indices.length; j++)
				{
					long type_id = fTypeIds[j];
					int index = indices[j];
					
					if ((array = test_database.getArray(type, value_id, type_id, index)) == null)
					{
						test_database.putArray(type, value_id, type_id, index, 
							value_id = tdb_testobject.nextId());
					}
					else
					{
						value_id = array.getArrayId();
					}
				}
			}
			else
			{
				value_id = tdb_array_element.getValueId();
				
				// if value is 0 then the field hasn't any data set
				if(value_id == 0)
				{
					continue;
				}
			}

			tdb_array_element.saveData(value_id, actual);
		}
		
		return null;
	}
	
	/**
	 * Load the array element identified by its dimension indices
	 * 
	 * @param database
	 * @param dimension
	 * @param value_id
	 * @return
	 */
	private long loadElement(
		TestDatabase database, 
		int dimension,
		long value_id)
	{
		// Depth-first search for the next stored element in row-major order. The last dimension
		// always steps forward; an outer dimension stays on its current index so its inner
		// dimensions can continue, and restarts only when it is at -1.
		boolean last_dimension = (dimension == fDimensions -1);
		long array_id = 0;
		
		if (last_dimension || fIndices[dimension] == -1)
			fIndices[dimension]++;
		
		while (fIndices[dimension] < fUpperBounds[dimension])
		{
			long type_id = fTypeIds[dimension];
			int index = fIndices[dimension];
			
			Array array;
			if ((array = database.getArray(fDataType, value_id, type_id, index)) != null)
			{
				array_id = array.getArrayId();
				
				if (last_dimension)
				{
					return array_id;
				}
				else if (0 != (array_id = loadElement(database, dimension+1, array_id)))
				{
					return array_id;
				}
			}
			
			// After moving an outer index, all inner dimensions start again from -1.
			fIndices[dimension]++;
			for (int i = dimension+1; i < fDimensions; i++)
				fIndices[i] = -1;
		}
		
		// Returns 0 when this dimension has no further stored entries, which ends the loading
		// loop.
		return array_id;
	}

	/**
	 * Returns the type of the array elements.
	 */
	public TDBInterfaceObject getArrayType()
	{
		// Created lazily on the first call and reused after that.
		if (fArrayType == null)
			fArrayType = TDBInterfaceObjectFactoryImpl.getInstance()
				.createObject(
					null, 
					fDataType, 
					fParent,
					((IFArray) fIFObject).getArrayType());

		return fArrayType;
	}

	/**
	 * Returns the upper bounds of all dimensions of to array.
	 */
	public int[] getDimensions()
	{
		return fUpperBounds;
	}

	/**
	 * Get the element position given an indices array.
	 * 
	 * @param indices an integer array of the size of the array.
	 * Precondition: indices.length must have the same size as this array 
	 */
	private int indicesToPosition(int[] indices)
	{
		if(null == indices) throw new NullPointerException("null indices passed");
		int index = 0;
		for (int i = 0; i < fDimensions; i++)
		{
			index += fMultiplier[i] * indices[i];
		}

		return index;
	}

	/**
	 * Returns the array element for a given index.
	 * 
	 * @param element 
	 * @return
	 */
	private TDBArrayElementImpl findElement(TDBArrayElement element)
	{
		if (fChildren != null)
		{
			for (TDBObject i : fChildren)
			{
				if (((TDBArrayElement) i).compareTo(element) == 0)
				{
					return (TDBArrayElementImpl) i;
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Requests if array contains data
	 * 
	 * @return 
	 */
	public boolean hasData() 
	{
		if (fChildren != null){
			for (TDBObject child : fChildren) {
				if (((TDBInterfaceObjectImpl)child).hasData()) {
					return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * Requests if array contains data according to filter
	 * 
	 * @return true, if array contains data according to filter
	 */
	public boolean hasData(TDBTestdataProvider provider) 
	{
		if (fChildren != null){
			for (TDBObject child : fChildren) {
				if (((TDBInterfaceObjectImpl)child).hasData(provider)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Parses names like "a[1][2].x": the part before the first '[' must equal this array's name.
	 * The addressed element is created if it is missing, and the remainder is passed on to it.
	 */
	public TDBInterfaceObject find(String name) {
		TDBInterfaceObject result = null;
		int open = name.indexOf("[");
		if (-1 != open) {
			String me = name.substring(0, open);
			String[] rest = split(name.substring(open));
			if (getName().equals(me)) {
				if (fChildren == null) {
					fChildren = new TDBObjectListImpl();
				}
				TDBArrayElement element = getElement(rest[0]);
				if (element != null) {
					// With no remainder the element type object itself is the result.
					if (rest[1] == null || rest[1].length() <= 0) {
						result = ((TDBArrayElementImpl) element).getArrayType();
					}
					else {
						result = element.find(rest[1]);
					}
				}
			}
		} else if (getName().equals(name)) {
			result = this;
		}
		return result;
	}



	/**
	 * @param input
	 * @return
	 */
	private String[] split(String input)
	{
		String[] result = new String[2];
		
		char[] chars = input.toCharArray();
		String indices = "";
		String remainder = null;
		
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			switch(c)
			{
				case '[':
					break;
					
				case ']':
					indices += ',';
					break;
					
				default:
					if (c < '0' || c > '9') 
					{
						remainder = input.substring(i);
						i = chars.length;
						break;
					}
					else
					{
						indices += c;
					}
			}
		}
		
		result[0] = indices;
		result[1] = remainder;
		
		return result;
	}

	/**
	 * Get the element with the indices given by a string
	 * 
	 * @param dimensions
	 * @return
	 */
	private TDBArrayElement getElement(String dimensions)
	{
		// String.split drops the trailing empty field, so "1,2," becomes {1,2}; non-numeric text
		// throws NumberFormatException.
		String[] indices = dimensions.split(",");
		int[] dimension = new int[indices.length];
		for (int i = 0; i < indices.length; i++)
		{
			dimension[i] = Integer.parseInt(indices[i].trim());
		}
		
		return getElement(dimension);
	}

	/**
	 * Get the element with the given integer indices
	 * 
	 * @param dimension
	 * @return
	 */
	private TDBArrayElement getElement(int[] dimension)
	{
		// Returns an existing element with the same indices if there is one; otherwise the new one
		// is added and the list is kept in index order.
		TDBArrayElement result = new TDBArrayElementImpl(this, dimension);
		TDBArrayElement child = findElement(result);
		
		if (child == null)
		{
			addChild(result);
			
			// Keep all children of this array sorted by their indices
			Collections.sort(fChildren, new Comparator<TDBObject>()
			{
				public int compare(TDBObject arg0, TDBObject arg1)
				{
					return ((TDBArrayElement) arg0).compareTo((TDBArrayElement) arg1);
			}});
		}
		else
		{
			result = child;
		}
		return result;
	}

	public void evaluate() {
		if (fChildren != null) {
			for (Iterator<TDBObject> i = fChildren.iterator(); i.hasNext();) {
				((TDBInterfaceObject) i.next()).evaluate();
			}
		}
	}
}
