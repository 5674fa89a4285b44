package com.obbebex.tessy.sce.api;

import com.obbebex.tessy.tdb.api.TDBEvaluationMode;

/**
 * One evaluation macro result: the mode used, actual and expected text, and whether it passed.
 */
public interface EvalMacro  {
	
	// holds the id as contained in the MDF
	public int getId();
	
	// returns the name as shown in EXE
	public String getName();
	
	public TDBEvaluationMode getEval();
	public String getActual();
	public String getExpected();	
	/**
	 * True when the actual value met the expected value under getEval.
	 */
	public boolean getResult();
	
	@Override
	public String toString();	
}
