package com.obbebex.tessy.scenarioeditor.actions;

import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.views.FunctionsView;
import com.obbebex.tessy.scenarioeditor.views.NavigationView;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.part.ViewPart;

/**
 * this action is used for preventing action from duplication between views
 * 
 * 
 */
public class SCEViewAction extends Action {

	private ViewPart view;

	/**
	 * A view-specific number passed back to the owning view; the view decides what it means.
	 */
	private int id;

	/**
	 * constructor
	 * 
	 * @param view
	 *            view which this action exists per
	 * @param id
	 *            the id of this action
	 * @param name
	 *            this action's name
	 * @param tooltip
	 *            this action's tooltip
	 * @param image
	 *            this action's image
	 */
	public SCEViewAction(ViewPart view, int id, String name, String tooltip,
			String image) {
		super(name);
		this.id = id;
		this.view = view;
		setToolTipText(tooltip);
		initializeImageIcons(image);
	}

	/**
	 * update this action
	 */
	public void update() {
		// Only NavigationView and FunctionsView are handled; for any other view the enabled state
		// stays unchanged.
		if (view instanceof NavigationView) {
			setEnabled(((NavigationView) view).updateAction(id));
		} else if (view instanceof FunctionsView) {
			setEnabled(((FunctionsView) view).updateAction(id));
		}
	}

	/**
	 * run this action
	 */
	public void run() {
		// For any other kind of view, run() does nothing.
		if (view instanceof NavigationView) {
			((NavigationView) view).performAction(id);
		} else if (view instanceof FunctionsView) {
			((FunctionsView) view).performAction(id);
		}
	}

	/**
	 * initialize action's images
	 * 
	 * @param image
	 *            image name
	 */
	private void initializeImageIcons(String image) {
		Map<String, ImageDescriptor> map = null;
		// With a null image name no icons are set.
		if (image != null) {
			map = getImageDescriptorMap(image);
			setDisabledImageDescriptor(map.get("dlcl16"));
			setImageDescriptor(map.get("elcl16"));
		}
	}

	/**
	 * this method can be redefined if the Action is used outside
	 * implementation standard
	 * 
	 * @param imageName
	 *            image name
	 * @return a map with imageDescriptors for all the images by given name
	 */
	protected Map<String, ImageDescriptor> getImageDescriptorMap(
			String imageName) {
		// Subclasses may override this to load images from somewhere else.
		return PluginImages.getImageDescriptorMap(imageName);
	}
}
