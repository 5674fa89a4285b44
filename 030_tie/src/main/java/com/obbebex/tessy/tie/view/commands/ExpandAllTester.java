/*
 * Enables expand-all only for a parent node that currently has at least one child; non-parents and
 * parents with a null or empty child array give false.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeParent;

import org.eclipse.core.expressions.PropertyTester;

public class ExpandAllTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof TreeParent) {
			TreeObject[] treeObjects = ((TreeParent)receiver).getChildren();
			if (treeObjects != null && treeObjects.length > 0) {
				return true;
			}
		}
		return false;
	}
}
