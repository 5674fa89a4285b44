/*
 * Workbench view that creates no controls and does nothing when it gets focus.
 */
package com.obbebex.tessy.scenarioeditor.views;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ScenarioEditor extends ViewPart {
     
	@Override
	public void createPartControl(Composite parent) {
	}
	
	@Override
	public void setFocus() {
	}
}
