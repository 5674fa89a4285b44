/*
 * Flips the command's toggle state and applies the new state to the code view's coverage display.
 * It then asks the code view controller to redo its coverage highlighting, so the view matches the
 * new setting right away.
 */
package com.obbebex.tessy.coverageviewer.handler;

import com.obbebex.tessy.coverageviewer.controller.CodeViewController;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the toggle code coverage command.
 * 
 */
public class ToggleCodeCoverageHandler extends AbstractHandler
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands
	 * .ExecutionEvent)
	 */
	@SuppressWarnings("restriction")
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		Command command = event.getCommand();
		// toggleCommandState returns the state before toggling
		boolean value = HandlerUtil.toggleCommandState(command);
		
		// Negating the old state gives the new one: if the command was false before the toggle,
		// coverage is set to true.
		CodeViewController.getInstance().setCodeCoverage(!value);

		// Highlighting runs after the flag is set so that it uses the updated value.
		CodeViewController.getInstance().highlightCoverage();
		
		return null;
	}
	
}
