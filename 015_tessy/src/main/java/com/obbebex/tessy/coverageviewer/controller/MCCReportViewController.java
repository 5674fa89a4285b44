/*
 * Controls the MCC text report view. getInstance returns the last built controller or creates one
 * with no view, which then becomes the shared instance. showView opens the view by its workbench
 * ID. updateReportView loads the MCC report file.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.views.TextReportView;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class MCCReportViewController extends TextReportViewController{
	


	private static MCCReportViewController instance = null;
	
	public MCCReportViewController(TextReportView view) {
		super(view);
		instance = this;
	}
	
	public static MCCReportViewController getInstance() {
		if (instance != null) {
			return instance;
		}
		else {
			return new MCCReportViewController(null);
		}
	}

	@Override
	public void showView() {
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.obbebex.tessy.coverageviewer.MCCReportView");
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateReportView(boolean automaticallyClose) {
		// The view is hidden only when automaticallyClose is set and loading failed or produced no
		// data; otherwise it stays open.
		boolean bOK = openReportFile(DataFilenameManager.getInstance().getMCCReportPath());
		if (!bOK || this.isEmpty()) { // no report data for the active object
			if (automaticallyClose) {
				this.hideView();
			}
		}
	}

	
}
