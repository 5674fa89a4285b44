/*
 * Zooms out of the selected function's flowchart by asking its panel to perform a zoom of 10, with
 * false as the second argument. ZoomPlusAction passes -10 instead, so the sign of the amount picks
 * the zoom direction.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;

import org.eclipse.jface.action.Action;

/**
 * Enables the zoom of the selected flowchart.
 */
public class ZoomMinusAction extends Action {

    public final static String ID = "zoom_minus"; //$NON-NLS-1$


    public ZoomMinusAction() {
        super();

        setId(ID);
        setText("Zoom Out"); //$NON-NLS-1$
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("glasses_minus.gif").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    @Override
    public void run() {

        String functionName = FunctionViewController.getInstance().getSelectedFunction();
        // With no function selected the action does nothing, because controllers are looked up by
        // function name.
        if (functionName != null) {
            MasterController controller = MasterController.getInstance(functionName);
            controller.getFlowAreaView().getFlowChartPanel().performZoom(10, false);
        }
    }
}
