/*
 * Orders the variables tree by category before label text: variables go in, out, then in-out, and
 * signals go input, lower, upper, expected, actual, then failed.
 */
package com.obbebex.tessy.views.plot.viewer.variables;

import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.views.plot.model.Signal;
import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.VariableObject;

import org.eclipse.jface.viewers.ViewerSorter;

public class VariablesSorter extends ViewerSorter {

	@Override
	public int category(Object element) {
		if (element instanceof VariableObject) {
			VariableObject var = (VariableObject) element;
			PlotParameter param = var.getPlotParameter();
			// Here a variable must have a plot parameter, since it is used without a null check.
			switch (param.getPassing()) {
			case IN:
				return 1;
			case OUT:
				return 2;
			case INOUT:
				return 3;
			}
		} else if (element instanceof SignalObject) {
			SignalObject sig = (SignalObject) element;
			Signal signal = sig.getSignal();
			if (signal == null) {
				// A signal node without a signal sorts last among its siblings.
				return Integer.MAX_VALUE;
			}
			switch (signal.getType()) {
			case Input:
				return 1;
			case Lower:
				return 2;
			case Upper:
				return 3;
			case Expected:
				return 4;
			case Actual:
				return 5;
			case Failed:
				return 6;
			}
		}

		// Anything else, including a passing or signal type not listed above, sorts after all
		// known categories.
		return Integer.MAX_VALUE;
	}

}
