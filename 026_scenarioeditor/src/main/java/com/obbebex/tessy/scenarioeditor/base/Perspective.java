package com.obbebex.tessy.scenarioeditor.base;

import com.obbebex.tessy.scenarioeditor.server.FileServer;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * 
 * Sets the defaut perspecitve of the plugin and controller appearance of the
 * views and their positioning
 * 
 */
public class Perspective implements IPerspectiveFactory {
	
	public void createInitialLayout(IPageLayout layout) {
		// the program reaches the scenario editor through its file server
		FileServer.createFileServer();

		// The editor area is hidden, but it is still the anchor for the first folders.
		String editorArea = layout.getEditorArea();

		// Hide the editor area
		layout.setEditorAreaVisible(false);

		IFolderLayout left;
		IFolderLayout rightTop;
		IFolderLayout rightBottom;
		IFolderLayout middle;

		// The project view takes 20% on the left.
		left = layout.createFolder("outerLeft", IPageLayout.LEFT, 0.2f,
				editorArea);
		left.addView("com.obbebex.tessy.scenarioeditor.projectview");
		// the program's test project: its selected module is the one the editor opens
		left.addView("com.obbebex.tessy.views.DocumentTreeView");

		
		// Takes half of the space left of the editor area; its ID "topLeft" is the reference for
		// the folders below.
		middle = layout.createFolder("topLeft", IPageLayout.LEFT, 0.5f,
				editorArea);
		middle.addView("com.obbebex.tessy.scenarioeditor.FunctionsView");
		middle.addView("com.obbebex.tessy.scenarioeditor.views.CalledFunctionsView");
		middle.addView("com.obbebex.tessy.scenarioeditor.views.VariablesView");

		// Placed right of "topLeft" with 0.55 of its space, and is the reference for
		// "bottomRight".
		rightTop = layout.createFolder("topRight", IPageLayout.RIGHT, 0.55f,
				"topLeft");
		// The ":*" wildcard lets any number of navigation views with secondary IDs open in this
		// folder.
		rightTop
				.addPlaceholder("com.obbebex.tessy.scenarioeditor.navigationView"
						+ ":*");

		// Sits beneath "topRight" and holds the property sheet, the call trace view and a place
		// for the scenario list view.
		rightBottom = layout.createFolder("bottomRight", IPageLayout.BOTTOM, 0.55f,
				"topRight");
		rightBottom.addView(IPageLayout.ID_PROP_SHEET);
		rightBottom.addPlaceholder("com.obbebex.tessy.scenarioeditor.ScenarioListView");
		rightBottom.addView("com.obbebex.tessy.scenarioeditor.calltraceview");

		// Sits beneath "topLeft"; the placeholders open here only when their views are shown.
		IFolderLayout beneath = layout.createFolder("bottom", IPageLayout.BOTTOM,
				0.5f, "topLeft");
		beneath.addView("com.obbebex.tessy.scenarioeditor.decdefview");
		beneath.addPlaceholder("com.obbebex.tessy.scenarioeditor.views.CommentsView");
		beneath.addPlaceholder("com.obbebex.tessy.scenarioeditor.descspecview");
		beneath.addPlaceholder("com.obbebex.tessy.scenarioeditor.views.HexView");
		beneath.addPlaceholder("com.obbebex.tessy.scenarioeditor.evalmacroview");

		// Navigation and dec/def views can be closed; the core views below are fixed in place.
		// the navigation view is not in this layout: the workbench of this platform gives it no view layout
		if (layout.getViewLayout("com.obbebex.tessy.scenarioeditor.navigationView") != null) {
			layout.getViewLayout("com.obbebex.tessy.scenarioeditor.navigationView")
				.setCloseable(true);
		}
		layout.getViewLayout(IPageLayout.ID_PROP_SHEET).setCloseable(false);
		layout.getViewLayout("com.obbebex.tessy.scenarioeditor.views.CalledFunctionsView").setCloseable(false);
		layout.getViewLayout("com.obbebex.tessy.scenarioeditor.FunctionsView").setCloseable(false);
		layout.getViewLayout("com.obbebex.tessy.scenarioeditor.views.VariablesView").setCloseable(false);
		layout.getViewLayout("com.obbebex.tessy.scenarioeditor.decdefview").setCloseable(true);
		layout.getViewLayout("com.obbebex.tessy.scenarioeditor.projectview").setCloseable(false);
		layout.getViewLayout("com.obbebex.tessy.scenarioeditor.calltraceview").setCloseable(false);
	}
}
