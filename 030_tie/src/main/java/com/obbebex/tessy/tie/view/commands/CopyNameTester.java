/*
 * Enables the copy-name command only for a tree item that carries a database object, ignoring the
 * property, arguments and expected value.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.core.expressions.PropertyTester;

public class CopyNameTester extends PropertyTester {


	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		
		if (!(receiver instanceof TreeObject)) {
			return false;
		}
		
		TreeObject treeobj = (TreeObject) receiver;
		IDBObject obj = treeobj.getIDBObject();
		if (obj == null) { return false; }
		
		return true;

	}

}
