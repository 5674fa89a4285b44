package com.obbebex.tessy.scenarioeditor.actions;

import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchCommandConstants;

/**
 * This action is the global "Save" command, shared by all views so that the
 * same hotkey is not defined more than once
 * 
 */
public class GlobalSaveAction extends Action {

	/**
	 * Uses the workbench's standard save command ID, so the usual save key binding reaches this
	 * one shared action.
	 */
	public static final String ID = IWorkbenchCommandConstants.FILE_SAVE;

	/**
	 * standard consructor
	 * 
	 */
	public GlobalSaveAction() {
		setId(ID);
		// The definition ID ties the action to the command, and through it to the key binding.
		setActionDefinitionId(IWorkbenchCommandConstants.FILE_SAVE);
		setText("Save");

		Map<String, ImageDescriptor> imageMap = PluginImages
				.getImageDescriptorMap("disk_blue");
		setDisabledImageDescriptor(imageMap.get("dlcl16"));
		setImageDescriptor(imageMap.get("elcl16"));
	}

	/**
	 * this action saves scenario to the file
	 * 
	 */
	@Override
	public void run() {
		// All saving goes through the single controller instance, whichever view is active.
		ScenarioEditorController controller = ScenarioEditorController
				.getInstance();
		controller.doSave();
	}
}
