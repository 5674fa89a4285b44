package com.obbebex.tessy.sce.api;

import java.util.List;

/**
 * maps to component function in xml format
 */
public interface ComponentFunction extends TimeStepChildElement, Function, Evaluable {
	/**
	 * Functions this component function calls, each with its own call count and time frame.
	 */
	public List<FunctionCall> getCalledFunctions();
}
