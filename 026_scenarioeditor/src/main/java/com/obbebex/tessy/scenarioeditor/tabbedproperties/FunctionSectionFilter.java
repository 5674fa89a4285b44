/*
 * Selects an object only when it is a Function that is not a CalledFunction; every other object,
 * null included, is rejected.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.CalledFunction;
import com.obbebex.tessy.sce.api.Function;

import org.eclipse.jface.viewers.IFilter;

public class FunctionSectionFilter implements IFilter {
	@Override
	public boolean select(Object toTest) {
		if(toTest instanceof Function && (toTest instanceof CalledFunction) == false)
			return true;
		return false;
	}
}
