/*
 * Check-box action that shows or hides the coverage columns of the function view and stores the
 * choice in PreferenceManager.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.managers.PreferenceManager;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Toggles the display coverage on/off.
 */
public class ToggleCoverageAction extends Action {

    public final static String ID = "toggle_coverage"; //$NON-NLS-1$


    public ToggleCoverageAction() {
        super("Show Coverage", IAction.AS_CHECK_BOX);
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("coverage_action.gif").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
        setId(ID);

        // The initial check state comes from the stored preference, so the button matches the
        // saved setting as soon as the action is created.
        setChecked(PreferenceManager.getInstance().getShowCoverageButtonToggled());
    }


    @Override
    public void run() {
        FunctionViewController.getInstance().toggleShowCoverageColums();
        // The stored value is read from isChecked(), which ties the preference to the action's own
        // check state rather than to a separate flag.
        PreferenceManager.getInstance().setShowCoverageButtonToggled(this.isChecked());
    }

}
