/*
 * Builds the starting layout of the overview perspective around a hidden editor area, which serves
 * only as the anchor for the first two folders. The document tree fills the left folder, and the
 * right folder reserves slots for the item, result and linked-requirement views. The bottom folder
 * is split off the left one; it opens properties and console and reserves problems and attributes.
 */
package com.obbebex.tessy.application.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * The initial perspective (com.obbebex.tessy.perspective.overview): the test project tree on the
 * left, the test items and results beside it, properties, problems and console below.
 */
public class OverviewPerspective implements IPerspectiveFactory {

	public static final String ID = "com.obbebex.tessy.perspective.overview";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);

		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.4f, editorArea);
		left.addView("com.obbebex.tessy.views.DocumentTreeView");

		// Placeholders keep a spot for a view without opening it.
		IFolderLayout right = layout.createFolder("right", IPageLayout.TOP, 0.6f, editorArea);
		right.addPlaceholder("com.obbebex.tessy.views.TestItemView");
		right.addPlaceholder("com.obbebex.tessy.views.TestResultView");
		right.addPlaceholder("com.obbebex.tessy.perspective.overview.LinkedRQMTView");

		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.6f, "left");
		bottom.addView(IPageLayout.ID_PROP_SHEET);
		bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		bottom.addPlaceholder("com.obbebex.tessy.views.ProblemsView");
		bottom.addPlaceholder("com.obbebex.tessy.views.AttributesView");
	}
}
