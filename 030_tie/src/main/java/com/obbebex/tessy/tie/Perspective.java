/*
 * Builds the starting layout of an Eclipse workbench perspective. The editor area is hidden, and
 * four folders placed around it hold a document tree, the main interface view, the property sheet
 * and a plot definition view. Slots for a console and a problems view are reserved in the right
 * folder. The three core views cannot be closed.
 */
package com.obbebex.tessy.tie;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Tessy <strong>TIE</strong> perspective. Creates the required views (layout) of the
 * Tessy TIE perspective.
 *
 */
public class Perspective implements IPerspectiveFactory
{

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui
     * .IPageLayout)
     */
    public void createInitialLayout(IPageLayout layout)
    {
        String editorArea = layout.getEditorArea();

        // Every folder is placed relative to a part that already exists, either the editor area or
        // an earlier folder, so the order of these calls matters: bottom_left and right refer to
        // the ids "top_left" and "center".
        IFolderLayout top_left = layout.createFolder("top_left", IPageLayout.LEFT, 0.2f, editorArea);
        
        IFolderLayout bottom_left = layout.createFolder("bottom_left", IPageLayout.BOTTOM, 0.5f, "top_left");
        
        IFolderLayout center = layout.createFolder("center", IPageLayout.RIGHT, 0.8f, editorArea);

        IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.7f, "center");
        
        // The editor area is hidden, so only the view folders are shown on the page.
        layout.setEditorAreaVisible(false);
        
        top_left.addView("com.obbebex.tessy.views.DocumentTreeView");
       
        center.addView("com.obbebex.tessy.perspective.tie.TIEView");
        
        bottom_left.addView(IPageLayout.ID_PROP_SHEET);
        
        right.addView("com.obbebex.tessy.ui.plot.view.PlotDefinitionView");
        // Placeholders only reserve a place; the console and problems views are not opened, but
        // they land in the right folder when opened later.
        right.addPlaceholder("org.eclipse.ui.console.ConsoleView");
        right.addPlaceholder("com.obbebex.tessy.views.ProblemsView");


        // Only these three views are locked open; the plot definition view stays closeable.
        layout.getViewLayout("com.obbebex.tessy.views.DocumentTreeView").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.perspective.tie.TIEView").setCloseable(false);
        layout.getViewLayout(IPageLayout.ID_PROP_SHEET).setCloseable(false);
    }
}
