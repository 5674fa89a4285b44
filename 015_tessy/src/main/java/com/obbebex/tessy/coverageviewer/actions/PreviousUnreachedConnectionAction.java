/*
 * Selects the previous unreached connection in the selected function's flowchart and scrolls it
 * into view. The steps mirror the next-connection action, but selectPrevious is called on the
 * controller's connection selection manager. Old selections are cleared and selection mode is set
 * before the pick. The panel is redrawn before the view scrolls to the connection's position,
 * converted from AWT to SWT.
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
 * Provides functionality to select the previous unreached connection in the flowchart.
 */
public class PreviousUnreachedConnectionAction extends Action {

    public final static String ID = "previous_unreached_connection"; //$NON-NLS-1$


    public PreviousUnreachedConnectionAction() {
        super();

        setId(ID);
        setText("Previous Unreached Branch");
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("previous_unreached_connection.png").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    public void run() {
        // With nothing selected in the function view, the action returns and no controller is
        // created or looked up.
        String functionName = FunctionViewController.getInstance().getSelectedFunction();
        if (functionName == null) {
            return;
        }
        MasterController controller = MasterController.getInstance(functionName);

        controller.getFlowChart().removeSelections();
        SysWrap.setSelectionMode(true);
        Connection selectedConnection = controller.getConnectionSelectionManager().selectPrevious();
        controller.getFlowAreaView().getFlowChartPanel().redraw();
        // getPositionOfConnection yields an AWT point, while scrollToPoint takes an SWT Point,
        // hence the conversion.
        Point psrc = Helper.pointAWTtoSWT(Helper.getPositionOfConnection(selectedConnection));
        controller.getFlowAreaView().scrollToPoint(psrc);
    }

}
