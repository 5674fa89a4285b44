package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.CoverageTableController;
import com.obbebex.tessy.coverageviewer.controller.MCCViewController;

/**
 * The MCC coverage table of the selected decision: the coverage table view's label and table,
 * filled by {@link MCCViewController}.
 */
public class MCCView extends MCDCCoverTableView {

	public static final String ID = "com.obbebex.tessy.coverageviewer.MCCView";

	@Override
	protected CoverageTableController createController() {
		// This controller is the only difference from MCDCCoverTableView.
		return new MCCViewController();
	}
}
