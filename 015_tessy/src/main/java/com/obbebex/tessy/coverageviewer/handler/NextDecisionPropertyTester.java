/*
 * Answers enablement tests for the decision and connection navigation commands. Property "nextdec"
 * asks the decision selection manager and "nextconn" asks the connection selection manager whether
 * another step is possible. An args[0] equal to "prev" selects the backward direction.
 */
package com.obbebex.tessy.coverageviewer.handler;

import com.obbebex.tessy.coverageviewer.controller.MasterController;

import org.eclipse.core.expressions.PropertyTester;

public class NextDecisionPropertyTester extends PropertyTester
{

	public NextDecisionPropertyTester()
	{
		
	}
	
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue)
	{
		try
		{
			if("nextdec".equals(property))
			{
				MasterController actualMC = MasterController.getActualMC();
				if(actualMC == null)
					return true;
				else
				{
					 //TODO change to more fail save declaration	
					return actualMC. getDecisionSelectionManager().checkNext(args[0].equals("prev"));
				}
			}
			else if("nextconn".equals(property))
			{
				MasterController actualMC = MasterController.getActualMC();
				if(actualMC == null)
					return true;
				else
				{
					return actualMC. getConnectionSelectionManager().checkNext(args[0].equals("prev"));
				}
			}
		}
		catch(Exception e)
		{
			// The test falls back to true when there is no active controller, when the property is
			// unknown, and when anything throws, such as an empty args array.
			e.printStackTrace();
		}
		 //TODO use the logger
		return true;
	}

}
