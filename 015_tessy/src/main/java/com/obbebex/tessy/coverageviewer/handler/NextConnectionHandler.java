/*
 * Command handler that moves the connection selection of the active flow chart one step forward
 * and brings it into view. It clears every existing chart selection and switches selection mode on
 * before asking the connection selection manager for the next connection. It then redraws the
 * panel and scrolls to that connection.
 */
package com.obbebex.tessy.coverageviewer.handler;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.managers.ConnectionSelectionManager;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Point;

public class NextConnectionHandler extends AbstractHandler
{
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		
		MasterController mc = MasterController.getActualMC();
		// With no active master controller the command does nothing and returns null.
		if(mc!=null)
		{
			mc.getFlowChart().removeSelections();
			SysWrap.setSelectionMode(true);
			
			ConnectionSelectionManager connectionManager = mc.getConnectionSelectionManager();

			Connection c = connectionManager.selectNext();
			
			mc.getFlowAreaView().getFlowChartPanel().redraw();
			
			// The connection position comes in AWT coordinates and is converted to an SWT point
			// for scrolling.
			Point p = Helper.pointAWTtoSWT(Helper.getPositionOfConnection(c));

			mc.getFlowAreaView().scrollToPoint(p);
		}
		return null;
	}
}
