package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.MCDCReportViewController;
import com.obbebex.tessy.coverageviewer.misc.ActionStorage;

import org.eclipse.swt.widgets.Composite;

public class MCDCReportView extends TextReportView {
	public static final String ID = "com.obbebex.tessy.coverageviewer.MCDCReportView";
	// Custom code, do not edit in this section
	// user-block1-start	
	// user-block1-end
	
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		trv = MCDCReportViewController.getInstance();
		trv.setTextReportView(this);
		trv.updateReportView(false);
		setSaveAction(ActionStorage.getAction("save_mcdc"));
	}

}
// Custom code, do not edit in this section
// user-block2-start	
// user-block2-end
