/*
 * Labels plot objects with the curves icon and their toString text after a leading space; any
 * other element gets a null image and null text.
 */
package com.obbebex.tessy.views.plot.viewer.plot;

import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class PlotLabelProvider extends LabelProvider {

	public PlotLabelProvider() {
	}

	public Image getImage(Object obj) {
		if (obj instanceof PlotObject) {
			return Icon.PLOT_CURVES.getImage();
		}
		return null;
	}

	public String getText(Object obj) {
		if (!(obj instanceof PlotObject)) {
			return null;
		}
		PlotObject plotObject = (PlotObject) obj;
			return " " + plotObject.toString();
	}
}
