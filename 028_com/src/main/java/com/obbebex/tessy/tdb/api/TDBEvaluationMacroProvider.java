/*
 * Declares a list of evaluation macros and an evaluate operation.
 */
package com.obbebex.tessy.tdb.api;

import java.util.List;

public interface TDBEvaluationMacroProvider
{
	public List<TDBEvaluationMacro> getEvalutionMacros();
	
	public void evaluate();
}
