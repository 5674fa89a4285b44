/*
 * Builds the initial workbench layout of the test data perspective. The editor area is hidden but
 * still serves as the anchor that every folder is split from. Views are placed in five folders
 * around it, with an optional console folder at the bottom. A folder that names another folder as
 * its reference must be created after that folder, and the core views are made non-closeable at
 * the end.
 */
package com.obbebex.tessy.tde;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective
				implements IPerspectiveFactory {
	public final static String ID = "com.obbebex.tessy.perspective.tde";

	public Perspective() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public void createInitialLayout(
								final IPageLayout layout) {

		String editorView = layout.getEditorArea();

		IFolderLayout bottom = null;

		// This folder is created before any side folder, while the editor area still fills the
		// page, so the console folder spans the full width. With ratio 0.80, the area above keeps
		// 80 percent of the height. It is created only when the system property reads "true",
		// ignoring case.
		if (Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tde.ShowConsole", "false"))) {
			bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, (float) 0.80, editorView);
		}
		// Each ratio divides the reference part's space, with the first share going to the top or
		// left side. LEFT 0.30 gives this folder 30 percent. RIGHT 0.4 on the following lines
		// leaves the editor area 40 percent and gives the new folder 60 percent.
		IFolderLayout top_left = layout.createFolder("top_left", IPageLayout.LEFT, (float) 0.30, editorView);
		IFolderLayout bottom_left = layout.createFolder("bottom_left", IPageLayout.BOTTOM, (float) 0.50, "top_left");
		IFolderLayout top_right = layout.createFolder("top_right", IPageLayout.RIGHT, (float) 0.4, editorView);
		IFolderLayout bottom_right = layout.createFolder("bottom_right", IPageLayout.BOTTOM, (float) 0.50, "top_right");
		// RIGHT 0.7 leaves bottom_right 70 percent of its width and gives the outline folder the
		// remaining 30 percent.
		IFolderLayout bottom_right2 = layout.createFolder("bottom_right2", IPageLayout.RIGHT, (float) 0.7, "bottom_right");
			
		layout.setEditorAreaVisible(false);
		
		top_left.addView("com.obbebex.tessy.views.DocumentTreeView");
		top_left.addView("com.obbebex.tessy.views.TestResultView");
		top_left.addView("com.obbebex.tessy.views.EvaluationMacroView");
		
		top_right.addView("com.obbebex.tessy.perspective.tde.TestdataView");
		
		bottom_right.addView("com.obbebex.tessy.perspective.tde.TestDefinitionView");
		bottom_right.addView("com.obbebex.tessy.views.calltrace.CalltraceView");
		bottom_right.addView("com.obbebex.tessy.views.declarations.DeclarationsView");
		bottom_right.addView("com.obbebex.tessy.views.usercode.PrologEpilogView");
		bottom_right.addView("com.obbebex.tessy.views.stubfunctions.StubfunctionsView");
		bottom_right.addView("com.obbebex.tessy.views.PlotView");
		
		// Placeholders reserve a position so these views open in this folder when shown later,
		// without opening them now.
		bottom_right.addPlaceholder("org.eclipse.ui.console.ConsoleView");
		bottom_right.addPlaceholder("com.obbebex.tessy.views.ProblemsView");
		bottom_right2.addView("com.obbebex.tessy.views.UsercodeOutlineView");
		bottom_left.addView("com.obbebex.tessy.views.TestItemView");
		bottom_left.addView(IPageLayout.ID_PROP_SHEET);
		bottom_left.addView("com.obbebex.tessy.views.RequirementsCoverageView");

		if (null != bottom) {
			bottom.addView("org.eclipse.ui.console.ConsoleView");
		}
		
		// Core views are pinned open; a view that no bundle declares has no layout to change.
		pin(layout.getViewLayout("com.obbebex.tessy.views.DocumentTreeView"));

		pin(layout.getViewLayout("com.obbebex.tessy.views.TestResultView"));

		pin(layout.getViewLayout("com.obbebex.tessy.perspective.tde.TestdataView"));
		
		pin(layout.getViewLayout("com.obbebex.tessy.views.TestItemView"));
		pin(layout.getViewLayout(IPageLayout.ID_PROP_SHEET));
	}

	/**
	 * Tolerates null so a missing layout does not abort the perspective. setCloseable(false)
	 * removes the close action for that view in this perspective.
	 */
	private static void pin(IViewLayout viewLayout) {
		if (viewLayout != null) {
			viewLayout.setCloseable(false);
		}
	}
}
