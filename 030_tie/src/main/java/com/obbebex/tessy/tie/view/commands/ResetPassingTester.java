/*
 * Enables the reset command only for TreeObjects that are not unused and report isFunctionIF. A
 * named group node with children passes, and any other item passes only if it has a passing.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.core.expressions.PropertyTester;

public class ResetPassingTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof TreeObject){
			TreeObject item = (TreeObject) receiver;
			if (item.isUnused() || !item.isFunctionIF()){
				return false;
			}
			
			// Unlike the handler, this check does not test isRoot.
			if (item.hasChildren()&& (item.toString().equals("External Variables")||item.toString().equals("Global Variables") || item.toString().equals("Parameter")||item.toString().equals("Return"))) {
				return true;
			}
			
			return ((TreeObject) receiver).hasPassing();	
		}
		return false;
	}

}
