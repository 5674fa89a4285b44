package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.CoverageTableController;
import com.obbebex.tessy.coverageviewer.controller.MCCViewController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * The MCC coverage table of the selected decision: a coverage label above the table that
 * {@link MCCViewController} fills.
 */
public class MCCView extends ViewPart {

	public static final String ID = "com.obbebex.tessy.coverageviewer.MCCView";

	private CoverageTableController ctc = null;

	public void createPartControl(Composite parent) {
		Composite tree = new Composite(parent, SWT.NONE);
		tree.setLayout(new FormLayout());

		ctc = new MCCViewController();
		Label label = ctc.createLabel(tree);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		label.setLayoutData(data);

		Composite body = new Composite(tree, SWT.NONE);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(label, 5);
		data.bottom = new FormAttachment(100, 0);
		body.setLayoutData(data);
		body.setLayout(new FillLayout());

		ctc.setParent(body);
	}

	public void setFocus() {
	}

	public void dispose() {
		if (ctc != null) {
			ctc.dispose();
		}
		super.dispose();
	}
}
