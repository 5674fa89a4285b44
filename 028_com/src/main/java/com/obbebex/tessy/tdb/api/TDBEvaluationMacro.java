/*
 * Declares one evaluation macro result: description, section, pass flag, expected and actual
 * values, evaluation mode, time step, scenario position, type and function id.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IFType;

public interface TDBEvaluationMacro
{
	public enum Section
	{
		STUBFUNCTION,
		TESTOBJECT,
		TESTCASE,
		TESTSTEP,
		TIMESTEP;
		
		/*
		 * Maps an integer to a section; unknown values map to TESTSTEP
		 */
		public static Section fromInt(int value)
		{
			// Codes 0 to 3 are mapped, with 0 meaning TESTSTEP; any other code, negative ones
			// included, also gives TESTSTEP, so no integer yields TIMESTEP.
			switch (value)
			{
				case 0: 
					return TESTSTEP;
				case 1: 
					return STUBFUNCTION;
				case 2:
					return TESTOBJECT;
				case 3:
					return TESTCASE;
				default: 
					return TESTSTEP;
			}
		}
	};
	
	public String getDescription();
	
	public Section getSection();
	
	public boolean isPassed();
	
	public String getExpectedValue();
	
	public String getActualValue();
	
	public TDBEvaluationMode getEvaluationMode();
	
	public int getTimeStep();
	
	public int getScenarioPosition();
	
	public IFType getType();
	
	public int getFunctionId();
}
