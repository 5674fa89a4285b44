package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBValue;

/**
 * @see TDBEvaluationMacro
 */
public class TDBEvaluationMacroImpl 
implements TDBEvaluationMacro 
{

	/**
	 * The function ID
	 */
	private int fFunctionId;
	

	/**
	 * The section
	 */
	private Section fSection;
	
	/**
	 * The scenario position (source line)
	 */
	private int fScenarioPosition;
	
	/**
	 * The timestep
	 */
	private int fTimeStep;

	

	/**
	 * The operation
	 */
	private TDBEvaluationMode fOperation;

	/**
	 * The type
	 */
	private IFType fType;
	
	/**
	 * The expected value
	 */
	private String fExpectedValue;
	
	/**
	 * The actual value
	 */
	private String fActualValue;
	
	/**
	 * The enhanced TE macro (with eventual embedded symbols)
	 */
	private String fDescription;

	/**
	 * Whether the comparison passed
	 */
	private Boolean fPassed;
	
	/**
	 * The float evaluation epsilon
	 */
	private double fFloatEvalEpsilon;
	/**
	 * constructor, full parameterized
	 * 
	 * @param function_id
	 *            the function id
	 * @param timestep
	 *            the time step
	 * @param section
	 *            the section
	 * @param position
	 *            the position in the source file
	 * @param operation
	 *            the TENG ID
	 * @param type
	 *            the type
	 * @param expected
	 *            the expected value
	 * @param actual
	 *            the actual value
	 * @param float_eval_epsilon
	 *            the float evaluation epsilon
	 * @param description
	 *            the enhanced TE macro
	 * 
	 */
	TDBEvaluationMacroImpl(	int function_id, 
							int timestep, int section, 
							int position, 
							int operation, int type, 
							String expected, String actual, 
							double float_eval_epsilon, String description) {

		
		fTimeStep = timestep;
		// A timestep other than -1 overrides the section argument and always makes the section
		// TIMESTEP.
		if (-1 != timestep) {
			fSection = Section.TIMESTEP;
		} else {
			fSection = Section.fromInt(section);
		}

		fScenarioPosition = position;

		fFunctionId = function_id;
		
		fType = IFType.fromSACC(type);

		fOperation = TDBEvaluationMode.fromInt(operation);
		
		fExpectedValue = expected;
		fActualValue = actual;
		
		fFloatEvalEpsilon = float_eval_epsilon;

		// Only the search is case-insensitive; the kept text comes from the original description,
		// cut before the first %DEC, %BIN or %HEX marker found in that order, and trimmed.
		String _descprition = description.toUpperCase();
		int index;
		if (-1 != (index = _descprition.indexOf("%DEC"))) {
			fDescription = description.substring(0, index).trim();
		} else if (-1 != (index = _descprition.indexOf("%BIN"))) {
			fDescription = description.substring(0, index).trim();
		} else if (-1 != (index = _descprition.indexOf("%HEX"))) {
			fDescription = description.substring(0, index).trim();
		} else {
			fDescription = description;
		}
	}
	
	/**
	 * @return the actual value
	 */
	public String getActualValue() {
		return fActualValue;
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return fDescription;
	}
	
	/**
	 * @return the TE operation (ID)
	 */
	public TDBEvaluationMode getEvaluationMode() {
		return fOperation;
	}

	/**
	 * @return the expected value
	 */
	public String getExpectedValue() {
		return fExpectedValue;
	}

	/**
	 * @return the function ID
	 */
	public int getFunctionId() {
		return fFunctionId;
	}

	/**
	 * @return the source line in the TE script
	 */
	public int getScenarioPosition() {
		return fScenarioPosition;
	}

	/**
	 * @return the section
	 */
	public Section getSection() {
		return fSection;
	}

	/**
	 * @return the type
	 */
	public IFType getType() {
		return fType;
	}

	/**
	 * @return  whether the evaluation of expected and actual data passed
	 */
	public boolean isPassed() {

		// The result is computed once on first call and cached; later changes to the inputs are
		// not seen.
		if (null == fPassed) {
			if (TDBValue.Result.Passed == TDBInterfaceObjectImpl.evaluate(fType, fOperation, fActualValue, fExpectedValue, null, fFloatEvalEpsilon, 0)) {
				fPassed = Boolean.TRUE;
			} else {
				fPassed = Boolean.FALSE;
			}
		}
		
		return fPassed;
	}

	/**
	 * @return the timestep
	 */
	public int getTimeStep() {
		return fTimeStep;
	}
}
