/*
 * Enables moveVariable for unused nodes and removeVariable for used nodes. Both apply only to
 * top-level global, extern or static variables of a function interface.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.core.expressions.PropertyTester;

public class MoveVariableTester extends PropertyTester {
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof TreeObject == false) {
			return false;
		}
		
		TreeObject treeObject = (TreeObject)receiver;
		IFObject ifObject = treeObject.getIFObject();
		if (treeObject.isFunctionIF() && ifObject != null) {
			if (ifObject.getParent() == null) {
				IFScope scope = ifObject.getScope();
				if (scope == IFScope.GLOBAL || scope == IFScope.EXTERN || scope == IFScope.STATIC) {
					if ("moveVariable".equals(property) && treeObject.isUnused() == true) {
						return true;
					}
					if ("removeVariable".equals(property) && treeObject.isUnused() == false) {
						// Removal also needs the variable to be non-genuine or synthetic, so a
						// genuine, non-synthetic variable cannot be removed.
						boolean isGD = ifObject.isGenuine() == false || ifObject.isSynthetic();
						if (isGD == true) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
}
