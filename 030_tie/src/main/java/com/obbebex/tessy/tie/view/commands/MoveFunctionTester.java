/*
 * Enables moveFunction for an unused function node, and removeFunction for a used one that its
 * caller does not genuinely call. Both require a function-interface node with an IDB function.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.tie.view.model.FunctionObject;

import org.eclipse.core.expressions.PropertyTester;

public class MoveFunctionTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof FunctionObject == false) {
			return false;
		}
		
		FunctionObject fo = (FunctionObject)receiver;
		IDBFunction function = fo.getIDBFunction();
		if (fo.isFunctionIF() == true && function != null) {
			if ("moveFunction".equals(property) && fo.isUnused()) {
				return true;
			}
			
			if ("removeFunction".equals(property) && !fo.isUnused()) {
 				IDBFunction caller = fo.getCaller();
				if (caller.isGenuineCalled(function) == false) {
					return true;
				}
			}
		}
		
		return false;
	}
}
