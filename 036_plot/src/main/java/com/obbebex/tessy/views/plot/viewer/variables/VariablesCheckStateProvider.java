/*
 * Tells a JFace checkbox tree how to draw each node's box: a variable is checked when all its
 * signals are visible and grayed when only some are, and a signal mirrors its own visibility flag.
 */
package com.obbebex.tessy.views.plot.viewer.variables;

import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.VariableObject;

import org.eclipse.jface.viewers.ICheckStateProvider;

public class VariablesCheckStateProvider implements ICheckStateProvider {

	@Override
	public boolean isChecked(Object element) {
		if (element instanceof VariableObject) {
			VariableObject var = (VariableObject) element;
			// A variable without children is never checked or grayed, so its box always shows
			// empty.
			if (!var.hasChildren()) {
				return false;
			}
			return var.getAllVisible();
		} else if (element instanceof SignalObject) {
			SignalObject signal = (SignalObject) element;
			return signal.getVisible();
		}
		return false;
	}

	@Override
	public boolean isGrayed(Object element) {
		if (element instanceof VariableObject) {
			VariableObject var = (VariableObject) element;
			if (!var.hasChildren()) {
				return false;
			}
			return var.getPartiallyVisible();
		}
		return false;
	}

}
