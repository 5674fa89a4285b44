/*
 * Labels call trace nodes, using each element's toString as its text and picking its icon from the
 * element's type.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.sce.api.CallTraceElement;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.swt.graphics.Image;

public class CallTraceTreeLabelProvider extends
		NavigationViewTreeLabelProvider {

	public CallTraceTreeLabelProvider() {
		super(null);
	}

	@Override
	public String getText(Object element) {
		return element.toString();
	}

	@Override
	public Image getImage(Object element) {	
		if (element instanceof CallTraceElement) {
			
			final CallTraceElement tte = (CallTraceElement) element;

			// Each of the five types maps to a fixed icon; any other type, or an element that is
			// not a CallTraceElement, falls through to null, and no image is shown.
			switch (tte.getType()) {
				case INIT: return Icon.SQUARE_EMPTY.getImage();
				case STEP: return Icon.TIME.getImage();
				case WORK: return Icon.GEARS.getImage();
				case COMP: return Icon.GEAR.getImage();
				case CALL: return Icon.GEAR_OUT_BLUE.getImage();
			}
		}
		return null;
	}
}
