/*
 * Saves the flowchart of the function selected in the function view as an image.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;

import org.eclipse.jface.action.Action;

/**
 * This action enables saving the current flowchart as a graphic.
 */
public class SaveChartAction extends Action {

    public final static String ID = "save_chart"; //$NON-NLS-1$


    public SaveChartAction() {
        super();

        setId(ID);
        setText("Save Chart ..."); //$NON-NLS-1$
        setToolTipText("Saves the chart graphic to file"); //$NON-NLS-1$
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("disk_blue.png").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    public void run() {
        // The selected function name chooses which MasterController's flowchart panel is asked to
        // save, and all further file handling is left to saveChartAsImage.
        String functionName = FunctionViewController.getInstance().getSelectedFunction();
        MasterController controller = MasterController.getInstance(functionName);

        controller.getFlowAreaView().getFlowChartPanel().saveChartAsImage();
    }

}
