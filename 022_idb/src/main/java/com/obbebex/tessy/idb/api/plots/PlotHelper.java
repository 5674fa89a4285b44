/*
 * Builds a plot title from the quoted qualified names of up to three variables, adding the test
 * case number only in TS_PLOT mode; the other overloads delegate to the three-argument method,
 * reading the mode and parameters from a Plot or passing a null test case.
 */
package com.obbebex.tessy.idb.api.plots;

import com.obbebex.tessy.model.common.api.TestCase;

import java.util.List;

/**
 * Helper class for filling the plot title if the plot title identifier is set to DEFAULT
 *
 */
public class PlotHelper {

	public static final String DEFAULT_TITLE_IDENTIFIER = "DEFAULT";
	
	/**
	 * generates a default title for the given parameters
	 */
	public static String getDefaultTitle(final PlotMode mode, final List<PlotParameter> variables, final TestCase testCase) {
		
		StringBuffer plotTitle = new StringBuffer();

		// variable
		if(variables != null && variables.size() != 0 ) {
			plotTitle.append("Variable ");
			boolean display_dots = false;
			// Walks every variable but the last, so the last can be appended below without a
			// trailing comma.
			for(int i =0; i<variables.size() - 1; i++)
			{
				plotTitle.append("\"");
				plotTitle.append(variables.get(i).getIFObject().getQualifiedName(true));
				plotTitle.append("\"");
				plotTitle.append(", ");
				// With variables a, b, c, d this gives Variable "a", "b", "c", ... and d is never
				// shown.
				if(i >= 2)
				{
					display_dots = true;
					break;
				}
			}
			if(display_dots)
			{
				plotTitle.append("...");
			}
			else
			{
				plotTitle.append("\"");
				plotTitle.append(variables.get(variables.size() - 1).getIFObject().getQualifiedName(true));
				plotTitle.append("\"");
			}
		}
		else
		{
			plotTitle.append("[no variables]");
		}

		// test case
		if(mode == PlotMode.TS_PLOT && testCase != null) {
			plotTitle.append(" for Test Case ");
			plotTitle.append(testCase.getTestCaseNumber());
			
		}
		return plotTitle.toString(); 
	}

	public static String getDefaultTitle(final PlotMode mode, final List<PlotParameter> variables) {
		return getDefaultTitle(mode, variables, null);
	}
	
	public static String getDefaultTitle(final Plot plot, final TestCase testCase) {
		return getDefaultTitle(plot.getMode(), plot.getParameter(), testCase);
	}
	
	public static String getDefaultTitle(final Plot plot) {
		return getDefaultTitle(plot,  null); 
	}
}
