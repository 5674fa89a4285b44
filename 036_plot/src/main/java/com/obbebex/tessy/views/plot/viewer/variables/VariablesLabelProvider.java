/*
 * Gives each node of the variables tree its icon, text, color and tooltip. A variable gets an icon
 * by its parameter's passing direction, and is drawn gray with an explanatory tooltip when it has
 * no children. A signal gets a cached image by its signal type, switched to an inactive variant
 * when the signal is hidden.
 */
package com.obbebex.tessy.views.plot.viewer.variables;

import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.views.plot.helper.internal.ImageCache;
import com.obbebex.tessy.views.plot.model.Signal;
import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.TreeObject;
import com.obbebex.tessy.views.plot.model.VariableObject;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class VariablesLabelProvider extends ColumnLabelProvider {

	@Override
	public Image getImage(Object element) {
		if (element instanceof VariableObject) {
			// Without a plot parameter, or for a passing value that matches no case, icon stays
			// null and no image is shown.
			Icon icon = null;
			VariableObject var = (VariableObject) element;
			PlotParameter param = var.getPlotParameter();
			if (param != null) {
				switch (param.getPassing()) {
				case IN:
					icon = Icon.VARIABLE_IN;
					break;
				case INOUT:
					icon = Icon.VARIABLE_IN_OUT;
					break;
				case OUT:
					icon = Icon.VARIABLE_OUT;
					break;
				}
			}
			return (icon == null) ? null : icon.getImage();
		} else if (element instanceof SignalObject) {
			// key stays null when the signal is missing or its type matches no case, and is then
			// passed on unchanged.
			ImageCache.Key key = null;
			SignalObject signalObject = (SignalObject) element;
			Signal signal = signalObject.getSignal();
			if (signal != null) {
				switch (signal.getType()) {
				case Actual:
					key = ImageCache.Key.ActualSignal;
					break;
				case Expected:
					key = ImageCache.Key.ExpectedSignal;
					break;
				case Failed:
					key = ImageCache.Key.FailedSignal;
					break;
				case Input:
					key = ImageCache.Key.InputSignal;
					break;
				case Lower:
					key = ImageCache.Key.LowerSignal;
					break;
				case Upper:
					key = ImageCache.Key.UpperSignal;
					break;
				}
			}

			// Inactive images are found by name, so ActualSignal becomes ActualSignalInactive.
			// Each signal key therefore needs a matching Inactive constant, or valueOf throws
			// IllegalArgumentException.
			if ((key != null) && !signalObject.getVisible()) {
				key = ImageCache.Key.valueOf(key.name() + "Inactive");
			}

			return ImageCache.getImage(key);
		}

		return null;
	}

	@Override
	public String getText(Object element) {

		if (!(element instanceof TreeObject)) {
			return null;
		}

		TreeObject treeObject = (TreeObject) element;

		return treeObject.toString();
	}

	@Override
	public Color getForeground(Object element) {
		if (element instanceof VariableObject) {
			VariableObject obj = (VariableObject) element;
			// Childless variables are drawn gray. The same test drives the tooltip and the check
			// state, so these stay in step.
			if (!obj.hasChildren()) {
				return ColorDescriptor.getColor(SWT.COLOR_GRAY);
			}
		}
		// Null lets the viewer fall back to its default color.
		return null;
	}

	@Override
	public String getToolTipText(Object element) {
		if (element instanceof VariableObject) {
			VariableObject obj = (VariableObject) element;
			if (!obj.hasChildren()) {
				return "Variable has no values or at least one value that " +
					"cannot be displayed (e.g. \"< 10\")";
			}
		}

		return null;
	}

}
