/*
 * Command handler that steps the decision selection forward in the active flow chart. Old
 * selections are cleared and selection mode is switched on first, so only the element chosen by
 * the decision selection manager stays selected. After that the panel is repainted and the view is
 * scrolled to the new decision.
 */
package com.obbebex.tessy.coverageviewer.handler;

import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.managers.DecisionSelectionManager;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Point;

public class NextDecisionHandler extends AbstractHandler
{
	/*
	 * (un-Javadoc)
	 *
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */

	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		MasterController mc = MasterController.getActualMC();
		
		// Without an active master controller nothing is changed and null is returned.
		if(mc!=null)
		{
			mc.getFlowChart().removeSelections();
			SysWrap.setSelectionMode(true);
				
			DecisionSelectionManager sem = mc.getDecisionSelectionManager();
			ChartElement dec = sem.selectNext();
			
			mc.getFlowAreaView().getFlowChartPanel().redraw();
			
			// The decision's AWT position is converted to an SWT point because scrollToPoint takes
			// SWT coordinates.
			Point p = Helper.pointAWTtoSWT(Helper.getPositionOfElement(dec));
			mc.getFlowAreaView().scrollToPoint(p);
		}
		return null;
	}
}
