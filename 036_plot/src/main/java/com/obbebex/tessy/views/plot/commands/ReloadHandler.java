/*
 * Command handler that asks the plot view found by the base class to reload.
 */
package com.obbebex.tessy.views.plot.commands;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ReloadHandler extends AbstractViewCommandHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		getView().reload();
		return null;
	}

}
