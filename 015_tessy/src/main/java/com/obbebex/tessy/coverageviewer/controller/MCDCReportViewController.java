/*
 * Controls the MC/DC text report view. showView opens that view by its ID on the active workbench
 * page. updateReportView loads the report file whose path the filename manager supplies and, if
 * asked, hides the view when loading fails or leaves nothing.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.views.TextReportView;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class MCDCReportViewController extends TextReportViewController {

	private static MCDCReportViewController _this = null;

	public MCDCReportViewController(TextReportView reportView) {
		super(reportView);
		_this = this;
	}

	/**
	 * Get instance of this class.
	 */
	public static MCDCReportViewController getInstance() {
		// The constructor stores itself in _this, so this fallback creates an instance without a
		// report view that later calls reuse.
		if (_this != null) {
			return _this;
		} else {
			return new MCDCReportViewController(null);
		}
	}

	@Override
	public void showView() {
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("com.obbebex.tessy.coverageviewer.MCDCReportView");
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void updateReportView(boolean hideIfEmpty) {
		// isEmpty is only consulted after the file opened; a failed open alone is enough to hide.
		if (!openReportFile(DataFilenameManager.getInstance().getMCDCReportPath())||isEmpty()) {
			if (hideIfEmpty) {
				this.hideView();
			}
		}
	}

}
