/*
 * Flips the command's toggle state, then refreshes the whole viewer so that anything reading that
 * state is redrawn. execute always returns null.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tde.commands.AbstractViewCommandHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowActualValues extends AbstractViewCommandHandler
{
  public Object execute (ExecutionEvent event) throws ExecutionException
  {
    HandlerUtil.toggleCommandState (event.getCommand ());
    
    getViewer ().refresh ();
    return null;
  }

}
