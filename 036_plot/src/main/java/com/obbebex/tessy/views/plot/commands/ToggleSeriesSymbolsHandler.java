/*
 * Command handler that flips the stored "Always show series symbols" preference and refreshes the
 * plot view for the selected plot object.
 */
package com.obbebex.tessy.views.plot.commands;

import com.obbebex.tessy.views.plot.preferences.PlotPreferences;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class ToggleSeriesSymbolsHandler extends AbstractViewCommandHandler implements IElementUpdater {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		boolean always = PlotPreferences.STORE.getBoolean("Always show series symbols");
		PlotPreferences.STORE.setValue("Always show series symbols", !always);
		getView().refresh(getSelectedPlotObject());
		return null;
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
		// As an element updater it reads the same key, so the menu check mark follows the stored
		// value after each toggle.
		element.setChecked(PlotPreferences.STORE.getBoolean("Always show series symbols"));
	}

}
