package com.obbebex.tessy.application.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * The support perspective (com.obbebex.tessy.perspective.support) that Application.activateSupport
 * shows: the test project tree, the support file system view and the console with the messages.
 */
public class SupportPerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);

		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.4f, editorArea);
		left.addView("com.obbebex.tessy.views.DocumentTreeView");
		// The file system view opens beside the tree when shown; it is not open at first.
		left.addPlaceholder("com.obbebex.tessy.perspective.support.views.FilesystemView");

		// The console takes the place of the hidden editor area.
		IFolderLayout right = layout.createFolder("right", IPageLayout.TOP, 1.0f, editorArea);
		right.addView(IConsoleConstants.ID_CONSOLE_VIEW);
	}
}
