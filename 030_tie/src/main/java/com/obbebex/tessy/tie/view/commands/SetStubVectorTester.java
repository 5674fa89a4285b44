/*
 * Tests the same size conditions as SetStubVector. Property setStubVector is true for a valid stub
 * vector with size zero or less, and unsetStubVector is true for a positive size. Any other
 * property or receiver gives false.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.core.expressions.PropertyTester;

public class SetStubVectorTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof TreeObject){
			IFObject ifObject = ((TreeObject) receiver).getIFObject();
			
			if (ifObject!=null&&ifObject.validStubVector()){
				if ("setStubVector".equals(property) && ifObject.getAdvancedStubVariableVectorSize()<=0){
					return true;
				}else if ("unsetStubVector".equals(property) && ifObject.getAdvancedStubVariableVectorSize()>0){
						return true;
				}		
			}

		}
		return false;
	}

}
