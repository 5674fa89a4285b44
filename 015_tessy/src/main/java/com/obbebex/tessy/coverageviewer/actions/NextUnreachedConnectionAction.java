/*
 * Selects the next unreached connection, labelled as a branch in the menu, in the selected
 * function's flowchart and brings it into view. It follows the same order as the decision actions:
 * clear the old selection, turn selection mode on, let the connection selection manager pick the
 * next connection, redraw the panel, then convert the connection's AWT position to an SWT point
 * and scroll there.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Point;

/**
 * Provides functionality to select the next unreached connection.
 */
public class NextUnreachedConnectionAction extends Action {

    public final static String ID = "next_unreached_connection"; //$NON-NLS-1$


    public NextUnreachedConnectionAction() {
        super();

        setId(ID);
        setText("Next Unreached Branch");
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("next_unreached_connection.png").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Leaves the chart unchanged when the function view has no selection.
     */
    public void run() {

        String functionName = FunctionViewController.getInstance().getSelectedFunction();
        if (functionName == null) {
            return;
        }
        MasterController controller = MasterController.getInstance(functionName);

        // Existing selections are cleared first, so the old highlight is already gone when the new
        // connection is selected and the panel is repainted.
        controller.getFlowChart().removeSelections();
        SysWrap.setSelectionMode(true);

        Connection selectedConnection = controller.getConnectionSelectionManager().selectNext();
        controller.getFlowAreaView().getFlowChartPanel().redraw();
        Point psrc = Helper.pointAWTtoSWT(Helper.getPositionOfConnection(selectedConnection));
        controller.getFlowAreaView().scrollToPoint(psrc);
    }

}
