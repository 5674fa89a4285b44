/*
 * Builds the coverage viewer's workbench layout and lets it be restored to that default.
 * createInitialLayout hides the editor area and creates five folders. Each folder is placed next
 * to one created before it by that folder's string id, so creation order and the ids must stay in
 * step. It then fills the folders with fixed views and two placeholders and marks most views
 * non-closeable. resetPerspective restores this layout on the active page and then reloads the
 * viewer data.
 */
package com.obbebex.tessy.coverageviewer.core;

import com.obbebex.tessy.coverageviewer.misc.Helper;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;

/**
 * base class to create user interface
 * 
 */
public class Perspective implements IPerspectiveFactory {

    /**
     * creates the inital layout of the views
     * 
     * @param layout
     *            IPageLayout
     */
    public void createInitialLayout(IPageLayout layout) {
        // The editor area is only the anchor for the first folder; it is hidden right away, so the
        // folders share the whole window.
        String editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(false);
        
        // "bottom" splits the editor area's space and holds the code and report views; the folders
        // below refer to it by this id.
        IFolderLayout codeFolderLayout = layout.createFolder("bottom",
                IPageLayout.BOTTOM, 0.35f, editorArea);
        
        // Placed relative to "bottom", so it must come after that folder; the same chaining holds
        // for "topLeft", "right" and "right2".
        IFolderLayout mainLayout = layout.createFolder("left",
                IPageLayout.TOP, 0.65f, "bottom");
        
        IFolderLayout detailAreaFolderLayout = layout.createFolder("topLeft",
                IPageLayout.RIGHT, 0.25f, "left");
        
        IFolderLayout coverageAndMCCFolderLayout = layout.createFolder("right",
                IPageLayout.RIGHT, 0.7f, "topLeft");
        
        IFolderLayout flowFolderLayout = layout.createFolder("right2",
                IPageLayout.BOTTOM, 0.5f, "right");        
        
        mainLayout.addView("com.obbebex.tessy.coverageviewer.FunctionTreeView");
        
        // The ":*" suffix matches any secondary id, so every instance of these views opens in this
        // folder, and nothing is shown here until one is opened.
        detailAreaFolderLayout.addPlaceholder("com.obbebex.tessy.coverageviewer.ScenarioView:*");
        detailAreaFolderLayout.addPlaceholder("com.obbebex.tessy.coverageviewer.FlowAreaView:*");
        
        coverageAndMCCFolderLayout.addView("com.obbebex.tessy.coverageviewer.CoverTableView");
        coverageAndMCCFolderLayout.addView("com.obbebex.tessy.coverageviewer.MCCView");
        flowFolderLayout.addView("com.obbebex.tessy.coverageviewer.TestcaseList");
        
        codeFolderLayout.addView("com.obbebex.tessy.coverageviewer.SimpleCodeView");
        
        codeFolderLayout.addView("com.obbebex.tessy.coverageviewer.C1ReportView");
        codeFolderLayout.addView("com.obbebex.tessy.coverageviewer.MCDCReportView");
        codeFolderLayout.addView("com.obbebex.tessy.coverageviewer.MCCReportView");
        
        // Only the flow area placeholder is explicitly closeable; the views set below cannot be
        // closed, so the main panes stay present.
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.FlowAreaView:*").setCloseable(true);
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.CoverTableView").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.MCCView").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.TestcaseList").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.SimpleCodeView").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.FunctionTreeView").setCloseable(false);
        
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.C1ReportView").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.MCDCReportView").setCloseable(false);
        layout.getViewLayout("com.obbebex.tessy.coverageviewer.MCCReportView").setCloseable(false);        
    }
    
    /**
     * resets to default perspective
     */
    public static void resetPerspective() {
        // Resets the layout of the current page; this needs an active workbench window with an
        // active page.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .resetPerspective();

        try {
            // After the layout is restored, the data is set up again with null and false; a
            // failure is only printed, so the layout reset still stands.
            Helper.setUpNewData(null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
