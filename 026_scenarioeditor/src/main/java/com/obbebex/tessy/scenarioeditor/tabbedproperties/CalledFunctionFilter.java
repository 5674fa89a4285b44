package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.FunctionCall;

import org.eclipse.jface.viewers.IFilter;

/**
 * Shows the called function section for the expected call of a called function (the scenario
 * API keeps calls of component and of called functions as function calls).
 */
public class CalledFunctionFilter implements IFilter {
	@Override
	public boolean select(Object toTest) {
		return isCalledFunction(toTest);
	}

	static boolean isCalledFunction(Object object) {
		// instanceof also rejects null, so the section stays hidden for an empty selection and for
		// calls of component functions.
		return object instanceof FunctionCall && ((FunctionCall) object).isCalledFunction();
	}
}
