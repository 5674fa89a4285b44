/*
 * Extends a CTE value with the interface object its pointer targets; the target stays null unless
 * the constructor is given one or setTargetObject assigns it.
 */
package com.obbebex.tessy.cte.impl;

import com.obbebex.tessy.cte.api.CtePointerValue;
import com.obbebex.tessy.cte.api.CteTreeNode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;

public class CtePointerValueImpl extends CteValueImpl implements CtePointerValue {

	/**
	 * Package-visible, so code in the same package can read or assign it directly.
	 */
	TDBInterfaceObject fPointerTarget;

	CtePointerValueImpl(CteTreeNode node) {
		super(node);
		fPointerTarget = null;
	}

	CtePointerValueImpl(CteTreeNode node, TDBValue tdb_value, TDBInterfaceObject tdb_object) {
		super(node, tdb_value);
		fPointerTarget = tdb_object;
	}

	@Override
	public TDBInterfaceObject getTargetObject() {
		return fPointerTarget;
	}

	public void setTargetObject(TDBInterfaceObject tdb_object) {
		fPointerTarget = tdb_object;
	}
}
