package com.obbebex.tessy.sce.api;

import java.util.List;

/**
 * A class implementing Evaluable is able to give a value indicating if the Evaluable has been passed.
 */
public interface Evaluable {
	/**
	 * IGNORE and NONE mean the element was not judged; only PASSED and FAILED are outcomes.
	 */
	public static enum Result {FAILED, PASSED, IGNORE, NONE}
				
	public Result getPassed();
	
	/** Must set the value of passed to PASSED or FAILED
	 * @param result value that should be added. Exactly: If result is either PASSED or FAILED, passed must be set to PASSED or FAILED
	 *  If result is NONE or IGNORE passed must also be set to PASSED or FAILED
	 */
	public void setPassed(Result result);
	
	/**
	 * Macros evaluated for this element, filled by addEvalMacro.
	 */
	public List<EvalMacro> getEvalMacroList();
	public void addEvalMacro(EvalMacro em);
	/**
	 * Drops results from a run so the element can be evaluated afresh.
	 */
	public void clearActualData();

}
