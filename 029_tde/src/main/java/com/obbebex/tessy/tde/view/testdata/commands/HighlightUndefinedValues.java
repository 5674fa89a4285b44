/*
 * Flips the boolean preference that switches highlighting of undefined values in the plugin's
 * preference store and refreshes the viewer. updateElement mirrors the same preference as the
 * checked state of the menu or tool item.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tde.Activator;
import com.obbebex.tessy.tde.commands.AbstractViewCommandHandler;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class HighlightUndefinedValues
	extends AbstractViewCommandHandler
	implements IElementUpdater {
    private final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
	
	public HighlightUndefinedValues()
	{
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// The value is read fresh from the store on each call, so the toggle always inverts what
		// is stored at that moment.
		boolean highlightUndefinedValues = this.preferences.getBoolean("Preferences.TDE.HighlightUndefinedValues");
		this.preferences.setValue("Preferences.TDE.HighlightUndefinedValues", !highlightUndefinedValues);
		getViewer().refresh();
		return null;
	}

	@Override
	public void updateElement(UIElement element, Map parameters)
	{
		// Reads the stored value rather than a handler field, so the check mark follows changes
		// made elsewhere to the same key.
		element.setChecked(this.preferences.getBoolean("Preferences.TDE.HighlightUndefinedValues"));
	}
}
