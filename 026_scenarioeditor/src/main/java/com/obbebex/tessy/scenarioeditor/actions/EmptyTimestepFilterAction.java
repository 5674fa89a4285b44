package com.obbebex.tessy.scenarioeditor.actions;

import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.helper.UserMessageFactory;
import com.obbebex.tessy.scenarioeditor.views.NavigationView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * this action provides a mechanism for setting the visibility of time steps in
 * the navigation view
 * 
 */
public class EmptyTimestepFilterAction extends Action {

	/**
	 * this action's id
	 */
	public static final String ID = "empty_timestep_filter";

	/**
	 * view this action belongs to
	 */
	public NavigationView view = null;

	/**
	 * navigation view constructor
	 * 
	 * @param view
	 *            the view this action belongs to
	 */
	public EmptyTimestepFilterAction(NavigationView view) {
		// Calls the standard constructor first so the ID, style and image are set before the view
		// is stored.
		this();
		this.view = view;
	}

	/**
	 * standard constructor
	 */
	public EmptyTimestepFilterAction() {
		super("Hide empty Time Steps", Action.AS_CHECK_BOX);
		setId(ID);
		setImageDescriptor(PluginImages.getImageDescriptorMap("timestep_hide")
				.get("obj16"));
	}

	@Override
	public void run() {
		// An action built with the standard constructor has no view, and then run() does nothing.
		if (view != null) {
			boolean operate = true;
			// For a critical number of time steps the user must confirm first, because the refresh
			// can be slow.
			if(view.getScenario().isCriticalTimeStepAmount()){
				operate = UserMessageFactory.openConfirmMessage(PlatformUI
						.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Show Timesteps",
						"This operation may take a while!\n"
								+ "Press 'OK' to continue or 'Cancel' to abort.");
			}
			
			if (operate) {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

					@Override
					public void run() {
						// Redraw is switched off during the change so the tree is not repainted
						// once for every item.
						view.getTreeViewer().getTree().setRedraw(false);
						// The checkbox state has already flipped when run() is called: checked
						// means hide, so the inverse is passed.
						view.getScenario().setExternalListAppearence(
								!EmptyTimestepFilterAction.this.isChecked());
						view.getTreeViewer().getTree().setRedraw(true);
						view.getTreeViewer().refresh();
					}
				});
			} else {
				// If the user cancels, the checkbox is flipped back so it matches the unchanged
				// tree.
				setChecked(!isChecked());
			}
		}
	}
}
