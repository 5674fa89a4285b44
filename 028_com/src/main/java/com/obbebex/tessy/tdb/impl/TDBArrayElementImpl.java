/*
 * Represents one element of a multidimensional array node, identified by its index tuple. The
 * constructor builds an element-type object from the parent's array interface type, and most
 * operations (load, save, reset, completeness and data checks, evaluation, visiting, children) are
 * passed on to that object. The declaration and qualified name are built from the parent's name
 * plus one bracketed index per dimension, and both are cached after the first call.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBComplexObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Set;

/**
 * Implementation of one element in a multidimensional array.
 */
class TDBArrayElementImpl extends TDBInterfaceObjectImpl 
	implements 
		TDBArrayElement
{
	/** The indices of the array */
	private final int[] fDimension;
	/** The element type */
	private TDBInterfaceObjectImpl fArrayType;

	
	
	/**
	 * Constructor saves dimension and creates array element type.
	 */
	TDBArrayElementImpl(TDBObject parent, int[] dimension)
	{
		// The parent is cast to TDBInterfaceObject here, so any other parent type fails with a
		// ClassCastException.
		super(parent, ((TDBInterfaceObject) parent)
				.getInterfaceObject());

		// The array is copied because TDBArrayImpl.initialize passes the same indices array for
		// every element it creates, so without the copy all elements would end up holding the last
		// indices written.
		fDimension = dimension.clone();

		// This returns the parent's interface object, which must be an IFArray for the cast below
		// to succeed.
		fIFObject = getInterfaceObject();
		
		// The element type is created with this element as its parent and with the element's own
		// data type.
		fArrayType = (TDBInterfaceObjectImpl)TDBInterfaceObjectFactory.createObject(null, 
			getDataType(),
			this,
			((IFArray) fIFObject).getArrayType());
	}
	
	/**
	 * The stored value is cleared before loading, so a value from an earlier load cannot remain
	 * when the new id has no data.
	 */
	void loadData(long value_id)
	{
		fValueId = value_id;
		resetValue();
		fArrayType.loadData(fValueId);
	}
	
	Set<TestDataState> saveData(long value_id, boolean actual)
	{
		fValueId = value_id;
		return fArrayType.saveData(value_id, actual);
	}
	
	void setParent(TDBArray parent)
	{
		fParent = parent;
	}
	
	boolean isComplete(DataType data_type)
	{
		return fArrayType.isComplete(data_type);
	}
	
	public void resetValue()
	{
		fArrayType.resetValue();
	}
	
	public TDBInterfaceObject getArrayType()
	{
		return fArrayType;
	}

	/**
	 * This returns the element's own array rather than a copy.
	 */
	public int[] getDimension()
	{
		return fDimension;
	}

	/**
	 * This reads the type object's value field directly.
	 */
	public TDBValue getValue()
	{
		return fArrayType.fTDBValue;
	}
	
	public void setValue(TDBValue value)
	{
		fArrayType.setValue(value);
	}

	public IFObject getInterfaceObject()
	{
		return ((TDBInterfaceObjectImpl) getParent()).getInterfaceObject();
	}

	/**
	 * For example, a type declaration "int", a parent name "a" and indices {1,2} give "int
	 * a[1][2]". If both the type and the name are null, only the brackets remain.
	 */
	public String getDeclaration()
	{
		if (fDeclaration == null)
		{
			String name = getParent().getName();
			String type = fArrayType.getDeclaration();
			
			if (type != null)
				fDeclaration = type;
			else 
				fDeclaration = "";
				
			if (name != null) 
			{
				if (fDeclaration.length() > 0)
					fDeclaration += " " + name;
				else
					fDeclaration = name;
			}
			
			for (int i = 0; i < fDimension.length; i++)
				fDeclaration += "[" + fDimension[i] + "]";
		}
		return fDeclaration;
	}

	/**
	 * @return true, if array type has data
	 */
	public boolean hasData() {
		if (fArrayType != null){
			return fArrayType.hasData();
		}
		return false;
	}

	/**
	 * @return true, if array type has data according to filter
	 */
	public boolean hasData(TDBTestdataProvider provider) 
	{
		if (fArrayType != null){
			return fArrayType.hasData(provider);
		}
		return false;
	}

	/**
	 * @param other The other TDBArrayElement
	 * @return 0 if element indices are equal, 
	 * 	negative value if this element is smaller than the other one, 
	 * 	positive value if this element is greater than the other one.
	 */
	public int compareTo(TDBArrayElement other)
	{
		// Elements with fewer dimensions sort first. Otherwise the first differing index decides,
		// so {0,2} against {1,0} gives -1.
		int[] a1 = getDimension();
		int[] a2 = other.getDimension();
		
		if (a1.length == a2.length)
		{
			for (int i = 0; i < a1.length; i++)
			{
				if (a1[i] != a2[i])
					return a1[i] - a2[i];
			}
			return 0;
		} 
		else
			return a1.length - a2.length;
	}
	
	/**
	 * Only a complex element type searches by name; for any other type the element type is
	 * returned whatever name is given.
	 */
	public TDBInterfaceObject find(String name) 
	{
		if (fArrayType instanceof TDBComplexObject)
			return ((TDBComplexObject) fArrayType).find(name);
		else
			return fArrayType; 
	}
	
	public void evaluate() 
	{
		fArrayType.evaluate();
	}

	/**
	 * For example, a parent qualified name "s.a" with indices {1,2} gives "s.a[1][2]".
	 */
	public String getQualifiedName() 
	{
		if (fQualifiedName == null) 
		{
			TDBObject parent = getParent();
			String name = ((TDBInterfaceObject) parent).getQualifiedName();
			StringBuilder sb = new StringBuilder(name);
			for (int i = 0; i < fDimension.length; i++) 
			{
				sb.append('[');
				sb.append(fDimension[i]);
				sb.append(']');
			}
			fQualifiedName = sb.toString();
		}
		return fQualifiedName;
	}
	
	@Override
	public boolean accept(TDBNodeVisitor visitor)
	{
		// If the visitor rejects this element, the element type is not visited and false is
		// returned.
		if (visitor.visit(this))
			return fArrayType.accept(visitor);
		else
			return false;
	}

	@Override
	public TDBObjectList getChildren()
	{
		// The element adds no nodes of its own, so its children are those of the element type.
		return fArrayType.fChildren;
	}
}
