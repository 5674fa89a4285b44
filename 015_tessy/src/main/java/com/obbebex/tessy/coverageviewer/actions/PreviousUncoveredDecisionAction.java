/*
 * Moves the selection back to the previous uncovered decision in the selected function's
 * flowchart. The function's MasterController supplies the chart, the decision selection manager
 * and the flow area view. The action clears the chart selections, enables selection mode, calls
 * selectPrevious and redraws. It then scrolls to the element's position, converted from AWT to SWT
 * coordinates.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;
import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Point;

/**
 * Provides functionality to select the previous uncovered decision in the chart.
 */
public class PreviousUncoveredDecisionAction extends Action {

    public final static String ID = "previous_uncovered_decision"; //$NON-NLS-1$


    public PreviousUncoveredDecisionAction() {
        super();

        setId(ID);
        setText("Previous Uncovered Decision");
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("previous_uncovered_decision.png").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    public void run() {
        // A null function name ends the action early, since there is no controller to look up.
        String functionName = FunctionViewController.getInstance().getSelectedFunction();
        if (functionName == null) {
            return;
        }
        MasterController controller = MasterController.getInstance(functionName);

        controller.getFlowChart().removeSelections();
        SysWrap.setSelectionMode(true);
        // The selection manager keeps the position in the list of uncovered decisions, so repeated
        // runs step backwards one decision at a time.
        ChartElement selectedDecision = controller.getDecisionSelectionManager().selectPrevious();
        controller.getFlowAreaView().getFlowChartPanel().redraw();

        Point psrc = Helper.pointAWTtoSWT(Helper.getPositionOfElement(selectedDecision));
        controller.getFlowAreaView().scrollToPoint(psrc);
    }

}
