package com.obbebex.tessy.cte.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The classification tree perspective: the document tree on the left, the classification tree
 * of the selected test object above the test data of the item selected in it.
 */
public class Perspective implements IPerspectiveFactory {
	public final static String ID = "com.obbebex.tessy.perspective.cte";

	@Override
	public void createInitialLayout(final IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.25f, editorArea);
		left.addView("com.obbebex.tessy.views.DocumentTreeView");
		IFolderLayout top = layout.createFolder("top", IPageLayout.TOP, 0.4f, editorArea);
		top.addView(ClassificationTreeView.ID);
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.6f, editorArea);
		bottom.addView("com.obbebex.tessy.perspective.tde.TestdataView");
	}
}
