package com.obbebex.tessy.scenarioeditor.actions;

import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.views.ProjectView;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Provides a mechanism for deleting a scenario file
 * 
 */
public class DeleteScenarioAction extends Action {

	/**
	 * view
	 */
	private ProjectView view;
	
	/**
	 * this scenario's id
	 */
	public final static String ID = "delete_scenario";

	/**
	 * creates a new action
	 * 
	 * @param view
	 *            view which this action belongs to
	 */
	public DeleteScenarioAction(ProjectView view) {
		// The deletion itself is done by the view; this action only forwards to it.
		this.view = view;
		setId(ID);
		setText("Delete Scenario");

		// The "dlcl16" and "elcl16" entries give the greyed and the normal icon.
		Map<String, ImageDescriptor> map = PluginImages.getImageDescriptorMap("delete");
		
		setDisabledImageDescriptor(map.get("dlcl16"));
		setImageDescriptor(map.get("elcl16"));
	}

	@Override
	public void run() {
		view.deleteScenario();
	}
}
