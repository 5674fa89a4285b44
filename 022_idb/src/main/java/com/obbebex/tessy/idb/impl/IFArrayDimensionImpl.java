package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFArrayDimension;
import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** this is a dimension of an array, it is treated as an individual variable */

/**
 * computing tree structure is:
 * IFArray -> IFArrayDimension -> IFArray( -> IFArrayDimension -> etc) -> Child object
 */


public class IFArrayDimensionImpl extends IFObjectImpl implements IFArrayDimension {
	int number; //dimension number, the first ArrayDimension has number 1, the second 2, etc.
	int fDefaultSize;
	
	
	/**
	 * The base constructor is given only the array's database and a fresh id counter seeded with
	 * id, so parent, sizes and number are assigned here.
	 */
	protected IFArrayDimensionImpl(IFArrayImpl parent, int id, int number,
			int size, int defaultsize) {
		super(parent.getParentDB(), new AtomicInteger(id), IFType.ARRAY_DIM);
		this.parent = parent;
		this.size = size;
		this.fDefaultSize = defaultsize;
		this.number = number;
	}

	/**
	 * Used by clone: the base constructor receives source, database, parent, id counter and scope,
	 * then size, default size and dimension number are copied from the source.
	 */
	private IFArrayDimensionImpl(IFArrayDimensionImpl arrayDimensionImpl,  IDBParent db, IFObjectImpl parent, AtomicInteger id, IFScope scope) {
		super(arrayDimensionImpl, db, parent, id, scope);
		this.size = arrayDimensionImpl.size;
		this.fDefaultSize = arrayDimensionImpl.fDefaultSize;
		this.number = arrayDimensionImpl.number;
	}

	@Override
	public IFObject clone(IDBParent db, IFObject parent, AtomicInteger lastid, IFScope scope) {
		return new IFArrayDimensionImpl(this, db, (IFObjectImpl)parent, lastid, scope);
	}

	/**
	 * Known means a positive default size, so a default of 0 or less reports unknown even when the
	 * current size is positive.
	 */
	@Override
	public boolean isSizeKnown() {
		if (fDefaultSize > 0)
			return true;
		else
			return false;
	}

	@Override
	public int getSize() {
		return this.size;
	}
	
	@Override
	public int getDefaultSize() {
		return this.fDefaultSize;
	}
	
	/**
	 * Routes the same value through setSize so the type reference and name template follow the new
	 * default.
	 */
	protected void setDefaultSize(int size) {
		this.fDefaultSize = size;
		setSize(size);
	}

	@Override
	public void setSize(int size) {
		this.size = size;
		// Advanced stub variables keep their own size, so the shared type reference is left
		// untouched for them.
		if (typeRef != null && !parent.isAdvancedStubVariable()) {
			typeRef.setSize(size);
		}
		// Reset on every size change so the parent's name reflects the new size.
		parent.resetNameTemplate();
	}

	@Override
	public String getSizeString() {
		// Example: size 5 and default 5 give "5"; size 0 and default 8 give "unknown (Default 8)";
		// size 3 and default 0 give "3 (Default unknown)".
		String result = this.size > 0 ? Integer.toString(this.size) : "unknown";
		if (this.fDefaultSize != this.size) {
			result = result + " (Default " + (this.fDefaultSize > 0 ? Integer.toString(this.fDefaultSize) : "unknown") + ")";
		}
		return result;
	}
	
	@Override
	public IFPass getPassing() {
		return parent.getPassing();
	}

	@Override
	public IFPass getInitialPassing() {
		return parent.getInitialPassing();
	}

	/**
	 * Ignored, like the public update and reset below, so passing is always what the parent array
	 * reports.
	 */
	@Override
	protected void updatePassing(IFPass passing, boolean child,
			boolean initial) {
		// array dimenasions passing cannot be set explicitly
	}

	@Override
	public void updatePassing(IFPass passing) {
		// array dimenasions passing cannot be set explicitly
	}
	
	
	@Override
	public void resetPassing() {
		// array dimenasions passing cannot be reset explicitly
	}
	
	@Override
	public String createNameTemplate() {
		return "";
	}

	/**
	 * A dimension cannot be written as an XML element on its own, so any call throws.
	 */
	@Override
	protected Element variableToXMLElement(Document doc, String tagname, boolean typeinfo, boolean initial, int source) {
		throw new UnsupportedOperationException("Invalid call: IFArrayDimensionImpl.variableToXMLElement()");
	}

	@Override
	public String getTypeModifier() {
		return parent.getTypeModifier();
	}

	@Override
	public String[] getPragmas() {
		return parent.getPragmas();
	}

	@Override
	public String getExtendedAttributes() {
		return parent.getExtendedAttributes();
	}

	@Override
	public String getScopeString() {
		return parent.getScopeString();
	}

	@Override
	public String getTypeString() {
		return parent.getTypeString();
	}

	/**
	 * Always null, so a dimension never resolves a global type reference id itself.
	 */
	@Override
	protected IFObject findGlobalTypeRefId(int id) {
		return null;
	}

}
