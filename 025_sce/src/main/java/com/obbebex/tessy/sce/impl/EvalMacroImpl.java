/*
 * Immutable record of one evaluation macro result, holding id, name, eval mode, expected value,
 * actual value and pass flag. The values are either passed in directly or copied from a
 * TDBEvaluationMacro. CheckVariableImpl and ComponentFunctionImpl consume getResult, and
 * CheckVariableImpl also uses getActual.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;

public class EvalMacroImpl implements EvalMacro {
		
	private int id;
	private String name;
	private TDBEvaluationMode eval;
	private String expected;
	private String actual;
	private boolean result;
	
	
	
	
	public EvalMacroImpl(int id,String name,TDBEvaluationMode eval,String expected,String actual,boolean result) {
		this.id = id;
		this.name = name;
		this.eval = eval;
		this.expected = expected;
		this.actual = actual;
		this.result = result;
	}
	
	/**
	 * The id comes from the macro's function id and the name from its description.
	 */
	public EvalMacroImpl( TDBEvaluationMacro TDBEvalMacro ) {
		this.id = TDBEvalMacro.getFunctionId();
		this.name =TDBEvalMacro.getDescription();
		this.eval = TDBEvalMacro.getEvaluationMode();
		this.expected =TDBEvalMacro.getExpectedValue();
		this.actual = TDBEvalMacro.getActualValue();
		this.result = TDBEvalMacro.isPassed();
	}

	@Override
	public String getActual() {
		return this.actual;
	}

	@Override
	public TDBEvaluationMode getEval() {
		return this.eval;
	}

	@Override
	public String getExpected() {
		return this.expected;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean getResult() {
		return this.result;
	}
	
	
	@Override
	public String toString() {
		// The text reads name, ": ", actual, a space, the eval mode, a space, then expected. A
		// null name or eval throws NullPointerException, while a null actual or expected appears
		// as "null".
		StringBuilder sb = new StringBuilder(this.name);
		sb.append(": ");
		sb.append(this.actual);
		sb.append(" ");
		sb.append(this.eval.toString());
		sb.append(" ");
		sb.append(this.expected);
		return sb.toString();
	}

}
