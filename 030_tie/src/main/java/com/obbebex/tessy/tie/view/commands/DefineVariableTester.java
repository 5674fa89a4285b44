/*
 * Decides whether a variable command should be enabled for a tree node, and returns true only when
 * running it would change the current state. For the "External Variables" group node, define-all
 * or undefine-all is enabled as soon as one child holds the opposite define state. For a single
 * top-level variable, the allowed properties depend on its scope: define/undefine for extern
 * variables, and the pointer/array toggle for array parameters.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.core.expressions.PropertyTester;

public class DefineVariableTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof TreeObject == false) {
			return false;
		}
		
		TreeObject treeObject = (TreeObject) receiver;
		IFObject ifObject;
		
		// The group node is recognised by its display text. Example: for defineAllVariables with
		// children [defined, not defined], the second child returns true; if every child is
		// already defined, the loop ends and the method returns false.
		if (("defineAllVariables".equals(property) || "undefineAllVariables".equals(property)) && treeObject.toString().equals("External Variables") && treeObject.hasChildren()) {
			boolean define = "defineAllVariables".equals(property);
			for (TreeObject child : treeObject.getChildren()) {
				ifObject = child.getIFObject();
				if (ifObject != null) {
					if (ifObject.getShouldDefine() && !define) {
						return true;
					}
					if (!ifObject.getShouldDefine() && define) {
						return true;
					}
				}
			}
		} else if ((ifObject = treeObject.getIFObject()) != null && ifObject.getParent() == null) {
			if (ifObject.getScope() == IFScope.EXTERN) {
				if ((!ifObject.getShouldDefine() && "defineVariable".equals(property)) || (ifObject.getShouldDefine() && "undefineVariable".equals(property))) {
					return true;
				}
			} else if (ifObject.getScope() == IFScope.PARAMETER && ifObject.getType() == IFType.ARRAY && ifObject.isAdvancedStubVariable() == false) {
				boolean useAsPointer = "useAsPointer".equals(property); 
				// The two flags never both hold: useAsArray is only checked when the property is
				// not useAsPointer.
				boolean useAsArray = useAsPointer ? false : "useAsArray".equals(property);
				if (useAsArray || useAsPointer) {
					IFArray array = (IFArray)ifObject;
					// Only the toggle that flips the current mode is enabled: useAsArray while the
					// array is in pointer mode, useAsPointer while it is not.
					if (useAsArray && array.useAsPointer()) {
						return true;
					} else if (useAsPointer && !array.useAsPointer()) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

}
