/*
 * Zooms into the selected function's flowchart by asking its panel to perform a zoom of -10, with
 * false as the second argument. ZoomMinusAction passes 10, so the two actions differ only in the
 * sign of the step.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;

import org.eclipse.jface.action.Action;

/**
 * Enables the zoom of the selected flowchart.
 */
public class ZoomPlusAction extends Action {

    public final static String ID = "zoom_plus"; //$NON-NLS-1$


    public ZoomPlusAction() {
        super();

        setId(ID);
        setText("Zoom In"); //$NON-NLS-1$
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("glasses_plus.gif").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    @Override
    public void run() {

        String functionName = FunctionViewController.getInstance().getSelectedFunction();
        // Without a selected function there is no controller to ask, so the action returns without
        // zooming.
        if (functionName != null) {
            MasterController controller = MasterController.getInstance(functionName);
            controller.getFlowAreaView().getFlowChartPanel().performZoom(-10, false);
        }

    }
}
