/*
 * Controller for the C1 report text view, built on TextReportViewController. Each constructor call
 * stores itself as the shared instance. getInstance therefore returns the most recently
 * constructed controller, creating one with a null view if none exists yet. updateReportView loads
 * the C1 report path from DataFilenameManager and may hide the view. showView opens the view by
 * its workbench id.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.views.TextReportView;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** ViewController for the text report view */
public class C1ReportViewController extends TextReportViewController
{
    private static C1ReportViewController instance;

    public C1ReportViewController(TextReportView textReportView)
    {
        super(textReportView);
        instance = this;
    }

    public static C1ReportViewController getInstance()
    {
        // Constructing here also sets instance, so later calls return this same object.
        if (instance != null) return instance;
        else return new C1ReportViewController(null);
    }

    public void updateReportView(boolean hideIfEmpty)
    {
        boolean bFileFound = openReportFile(DataFilenameManager.getInstance().getC1ReportPath());

        // A missing file and an empty report are treated the same. The view is hidden only when
        // the caller asks for it.
        if (!bFileFound || isEmpty())
        {
            if (hideIfEmpty == true) hideView();
        }
    }

    public void showView()
    {
        try
        {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.obbebex.tessy.coverageviewer.C1ReportView");

        }
        catch (PartInitException e)
        {
            // Opening failures are only printed, so callers get no signal that the view did not
            // open.
            e.printStackTrace();
        }
    }
}
