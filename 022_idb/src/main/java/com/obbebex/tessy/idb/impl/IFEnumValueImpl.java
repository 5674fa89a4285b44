package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.compare.IFCmpEnumValueImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  helper class for enums, needed to communicate if the value is defined by compiler, userinput or external tool 
 */
public class IFEnumValueImpl extends IFObjectImpl implements IFEnumValue {


	/**
	 * Tracks where the constant's value came from; setValue and setSize switch it to USER_DEFINED.
	 */
	private ValueState valueState;

	public IFEnumValueImpl(IFObjectFactory.CreateParameter param) {
		super(param);		
		valueState = param.fValueState;
		// The constant's numeric value is kept in the inherited size field, so getValue and
		// setSize both read and write it.
		size=param.fSize;
	}

	protected IFEnumValueImpl(IFEnumValueImpl enumvalue, IDBParent db, IFObjectImpl parent, AtomicInteger id, IFScope scope) {
		super(enumvalue, db, parent, id, scope);
		valueState = enumvalue.valueState;
		size = enumvalue.size;
	}

	@Override
	public IFType getType() {
		return IFType.ENUM_CONST;
	}

    /**
     * Enum constants use the plain name as template.
     * @return var name using one %s
     */
	@Override
	protected String createNameTemplate() {
		return "%s";
	}

	@Override
	public int getValue() {
		return size;
	}

	@Override
	public void setValue(int value) {
		// Any explicit assignment marks the value USER_DEFINED, which later lets compare and XML
		// export prefer it over a NOT_COMPUTED value.
		size = value;
		valueState=ValueState.USER_DEFINED;
	}

	
	@Override
	public void setSize(int size) {
		this.size = size;
		valueState=ValueState.USER_DEFINED;
	}
	
	@Override
	public ValueState getValueState() {
		return valueState;
	}

	public void setValueState(ValueState state) {
		valueState = state;
	}
	@Override
	protected void updatePassing(IFPass passing, boolean child, boolean initial) {
		// nothing to do
	}
	
	@Override
	public void updatePassing(IFPass passing) {
		// nothing to do
	}

	@Override
	public void resetPassing() {
		// nothing to do
	}

	@Override
	protected boolean createNamemapEntry(IDBNameMapImpl namemap) {
		return true;
	}

	@Override
	public IFObject clone(IDBParent db, IFObject parent,
			AtomicInteger lastid, IFScope scope) {
		// override compare and clone to respect enum value behavior
		if(this instanceof IFCmpEnumValueImpl || parent instanceof IFCmpObjectInterface) {
			return new IFCmpEnumValueImpl(this, db, (IFObjectImpl) parent, lastid, scope);
		}
		return new IFEnumValueImpl(this, db, (IFObjectImpl) parent, lastid, scope);
	}

    /**
     * Compare two enum values by name and value.
     * @param ifobject the original object
     * @return compare result
     */
	@Override
	public IFCmpResult compare(IFObject ifobject) {
		IFCmpResult result = IFCmpResult.EQUAL;
		if(ifobject instanceof IFEnumValue) {
			IFEnumValue ev = (IFEnumValue)ifobject;
			if(!getName().equals(ifobject.getName())) {
				result= IFCmpResult.NOT_EQUAL;
			} else if (size!=ev.getValue()){
				result= IFCmpResult.NOT_EQUAL;
				// if Eq name and size different with my value state == not computed and compared is computed, take his value
				if((valueState==ValueState.NOT_COMPUTED && ev.getValueState()==ValueState.USER_DEFINED)) {
					setValue(ev.getValue());
					result=IFCmpResult.EQUAL;
				}			
			}
		} else {
				result = IFCmpResult.NOT_EQUAL;
		}
		return result;
	}

	
	
	@Override
	protected boolean isUnknown() {
		// A value the compiler did not compute counts as unknown.
		if(valueState == ValueState.NOT_COMPUTED) {
			return true;
		}
		return false;
	}	
	
	@Override
	protected Element variableToXMLElement(Document doc, String tagname,
			boolean typeinfo, boolean pass, int id) {
		// take over the user defined value of the assigned enum value
		if (valueState == ValueState.NOT_COMPUTED && this instanceof IFCmpEnumValueImpl) {
			IFCmpEnumValueImpl cmp = (IFCmpEnumValueImpl) this;
			if(cmp.isAssigned()) {
				IFEnumValue otherEnum = (IFEnumValue)cmp.getAssigned();
				if(otherEnum.getValueState() == ValueState.USER_DEFINED) {
					setValue(otherEnum.getValue());
				}
			}
		}
		Element element = null;
		// only export enums that define globally named constants
		// do not export enum consts that are defined inline in enum struct defined type
		if(getScope() == IFScope.GLOBALTYPE) {
			element = doc.createElement("comp");
			element.setAttribute("id", java.lang.Integer.toString(id));
			element.setAttribute("nam", getName());
			// vdf holds the value state as an int, so a reader can tell computed values from user
			// values.
			element.setAttribute("vdf", java.lang.Integer.toString(valueState.toInt()));
			element.setAttribute("val", java.lang.Integer.toString(size));
		}
		return element;
	}
	@Override
	protected IFObject findGlobalTypeRefId(int id) {
		return null;
	}

}
