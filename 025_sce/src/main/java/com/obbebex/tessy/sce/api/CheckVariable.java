package com.obbebex.tessy.sce.api;

import com.obbebex.tessy.tdb.api.TDBEvaluationMode;

/**
 * CheckVariable is plain data container.It has no intelligence:
 * Its user interface needs to be implemented independently. 
 * 
 */
public interface CheckVariable extends TimeStepChildElement, Variable, Evaluable {
		
	/**
	 * Expected value as text, compared with the actual value under the evaluation mode from
	 * getEval.
	 */
	public String getExpectedValue();
	
	public String getActualValue();
			
	/**
	 * Evaluation mode used to judge this check; getEvalName gives its name for display.
	 */
	public TDBEvaluationMode getEval();
	
	public String getEvalName();
	
	public void setExpectedValue(String expected);
	
	public void setEval(TDBEvaluationMode eval);
	
	public void setEvalName(String name);

}
