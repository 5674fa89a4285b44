package com.obbebex.tessy.scenarioeditor.actions;

import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.views.ProjectView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Provides a mechanism for creating a scenario file
 * 
 */
public class CreateScenarioAction extends Action {

	/**
	 * view
	 */
	private ProjectView view;
	
	/**
	 * this scenario's id
	 */
	public final static String ID = "create_scenario";

	/**
	 * creates a new action
	 * 
	 * @param view
	 *            view which this action belongs to
	 */
	public CreateScenarioAction(ProjectView view) {
		// The view does the actual work; run() only forwards to it.
		this.view = view;
		setId(ID);
		setText("Create Scenario");
		// Only the "obj16" variant is used, so no separate disabled image is set.
		ImageDescriptor image = PluginImages.getImageDescriptorMap("scenario_add").get("obj16");
		setImageDescriptor(image);
	}

	@Override
	public void run() {
		view.createScenario();
	}
}
