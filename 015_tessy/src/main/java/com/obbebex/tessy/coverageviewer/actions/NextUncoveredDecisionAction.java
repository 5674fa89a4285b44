/*
 * Moves the selection to the next uncovered decision in the flowchart of the function currently
 * selected in the function view. It looks up that function's MasterController, clears the chart's
 * selections, turns selection mode on through SysWrap and asks the controller's decision selection
 * manager to advance. It then redraws the flowchart panel and scrolls the view to the chosen
 * element.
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
 * Provides functionality to select the next uncovered decision in the chart.
 */
public class NextUncoveredDecisionAction extends Action {

    public final static String ID = "next_uncovered_decision"; //$NON-NLS-1$


    public NextUncoveredDecisionAction() {
        super();

        setId(ID);
        setText("Next Uncovered Decision");
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("next_uncovered_decision.png").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Returns without touching any chart when no function is selected, because MasterController
     * instances are looked up by function name.
     */
    public void run() {
        String functionName = FunctionViewController.getInstance().getSelectedFunction();
        if (functionName == null) {
            return;
        }
        MasterController controller = MasterController.getInstance(functionName);

        controller.getFlowChart().removeSelections();
        SysWrap.setSelectionMode(true);

        ChartElement selectedDecision = controller.getDecisionSelectionManager().selectNext();
        controller.getFlowAreaView().getFlowChartPanel().redraw();
        // The element's position comes back as an AWT point and is converted to SWT before the SWT
        // view can scroll to it.
        Point psrc = Helper.pointAWTtoSWT(Helper.getPositionOfElement(selectedDecision));
        controller.getFlowAreaView().scrollToPoint(psrc);
    }


    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
    }

}
