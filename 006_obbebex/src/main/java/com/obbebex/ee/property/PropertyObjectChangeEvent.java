package com.obbebex.ee.property;

import java.util.EventObject;

public class PropertyObjectChangeEvent extends EventObject {

	/**
	 * Change codes returned by getChange(); which of oldValue() and newValue() are filled depends
	 * on the code.
	 */
	public static final int STATE_CHANGED=1;
	public static final int NAME_CHANGED=2;
	public static final int FLAGS_CHANGED=3;
	public static final int REMOVED = 4;
	
	private int fReason;
	private Object fOldValue;
	private Object fNewValue;
	
	/**
	 * Creates a new PropertyObjectChangeEvent instance.
	 */
	PropertyObjectChangeEvent(Object propertyObject, int reason, Object oldValue, Object newValue) {
		super(propertyObject);
		fReason=reason;
		fOldValue=oldValue;
		fNewValue=newValue;
	}
	
	/**
	 * This method will return how the properties in the PropertyObject did change.
	 */
	public int getChange() {
		return fReason;
	}
	
	/**
	 * Returns the old value before the change occurred. This will return null on certain ocations.
	 * Remember to check with getChange().
	 */
	public Object oldValue() {
		return fOldValue;
	}

	/**
	 * Returns the new value after the change. This will return null on certain ocations.
	 * Remember to check with getChange().
	 */
	public Object newValue() {
		return fNewValue;
	}
}
