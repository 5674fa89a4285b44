package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.types.IFObject;

/**
 * Helpers for managing the parameters of a plot.
 */
public class PlotHelper {

	/**
	 * Create or update PlotParameter
	 * @param plot Plot to append PlotParameter
	 * @param variable Variable
	 * @param passing Passing of variable used for update
	 * @return the newly created PlotParameter, or null if none was created
	 */
	public static PlotParameter createOrUpdateParameter(final Plot plot, final IFObject variable, final IFPass passing) {
		if (plot == null || variable == null) {
			return null;
		}

		PlotParameter existingParameter = plot.findParameter(variable, null, null, null);
		if (existingParameter != null) {
			IFPass oldPassing = existingParameter.getPassing();
			
			// When a variable is added again with a different passing, it is widened to INOUT and
			// no new parameter is created.
			if (oldPassing != passing){
				// update passing
				plot.updateParameter(existingParameter, IFPass.INOUT);
			}

			return null;
		}

		return plot.createParameter(variable, passing, null, null, null, false);
	}
}
