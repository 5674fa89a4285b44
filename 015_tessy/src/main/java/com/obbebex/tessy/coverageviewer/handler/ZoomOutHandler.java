/*
 * Command handler that skips work when no controller is active and otherwise passes a fixed zoom
 * step to the flow chart panel.
 */
package com.obbebex.tessy.coverageviewer.handler;

import com.obbebex.tessy.coverageviewer.controller.MasterController;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Zooms out of the flow chart of the active master controller.
 */
public class ZoomOutHandler extends AbstractHandler
{
	 public Object execute(ExecutionEvent event) throws ExecutionException
	  {
		MasterController actualMC = MasterController.getActualMC();
		if(actualMC!=null)
			actualMC.getFlowAreaView().getFlowChartPanel().performZoom(10, false);
	    return null;
	  }
}
