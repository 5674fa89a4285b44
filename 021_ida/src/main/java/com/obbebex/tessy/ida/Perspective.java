/*
 * Builds the Eclipse workbench layout for this perspective with the editor area hidden. A left
 * column holds the document tree above the property sheet, and a right folder holds a fixed
 * compare placeholder view plus a slot for compare view instances. A system property decides
 * whether the console and problems views get their own folder under the right folder or only
 * placeholders in the bottom-left folder.
 */
package com.obbebex.tessy.ida;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class Perspective implements IPerspectiveFactory {

	public Perspective() {
        super();
    }
    /**
     * Creates the initial layout for a page.
     */
    @SuppressWarnings("deprecation")
	public void createInitialLayout(IPageLayout layout) {
    	
    	
    	// docking area
    	String editorArea = layout.getEditorArea();

        // Top left: document tree view
    	IFolderLayout topLeft = layout.createFolder("top_left", IPageLayout.LEFT, 0.20f, editorArea);
    	
    	// Splits the "top_left" folder by its id, so that folder must be created first; 0.50 gives
    	// each half equal height.
    	IFolderLayout bottomLeft = layout.createFolder("bottom_left", IPageLayout.BOTTOM, 0.50f, "top_left");
    	
    	IFolderLayout center = layout.createFolder("right", IPageLayout.RIGHT, 0.40f, editorArea);
        
        layout.setEditorAreaVisible(false);

        
        topLeft.addView("com.obbebex.tessy.views.DocumentTreeView");
        bottomLeft.addView(IPageLayout.ID_PROP_SHEET);
        
        center.addView("com.obbebex.tessy.perspective.ida.CompareViewPlaceholder");
        // The ":*" secondary-id wildcard lets any number of compare view instances open in this
        // folder.
        center.addPlaceholder("com.obbebex.tessy.perspective.ida.CompareView:*");
        
        
        // Pins the tree, property sheet and placeholder views so they cannot be closed, and the
        // placeholder cannot be moved.
        layout.getViewLayout("com.obbebex.tessy.views.DocumentTreeView").setCloseable(false);
        layout.getViewLayout("org.eclipse.ui.views.PropertySheet").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.perspective.ida.CompareViewPlaceholder").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.perspective.ida.CompareViewPlaceholder").setMoveable(false);
        
    	
        // Console and problems view get their own folder below the right area only if enabled,
        // otherwise they are placeholders in the bottom left folder
		boolean showConsole = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tde.ShowConsole", "false"));
		IFolderLayout bottomRight = null;
		if (showConsole) {
			// With a ratio of 0.80 the right folder keeps its upper 80% and the console folder
			// takes the lower 20%.
			bottomRight = layout.createFolder("bottom", IPageLayout.BOTTOM,	0.80f, "right");
		}
		if (bottomRight != null) {
			bottomRight.addView(IConsoleConstants.ID_CONSOLE_VIEW);
			bottomRight.addPlaceholder("com.obbebex.tessy.views.ProblemsView");
		}
		else
		{
	        // Only placeholders are added here, so the console and problems views appear in the
	        // bottom-left folder when they are opened.
	        bottomLeft.addPlaceholder(IConsoleConstants.ID_CONSOLE_VIEW);
	        bottomLeft.addPlaceholder("com.obbebex.tessy.views.ProblemsView");
		}
    }
}
