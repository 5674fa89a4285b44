package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.CoverageTableController;
import com.obbebex.tessy.coverageviewer.controller.MCDCCoverageTableController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class MCDCCoverTableView extends ViewPart {
	
	public static final String ID = "com.obbebex.tessy.coverageviewer.CoverTableView";
	// Custom code, do not edit in this section
	// user-block1-start	
	private CoverageTableController ctc = null;
	// user-block1-end
    /**
     * The constructor.
     */
	public MCDCCoverTableView() {
		// Custom code, do not edit in this section
		// user-block2-start	
		// user-block2-end
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		Composite tree = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		tree.setLayout(gridLayout);
		
		FormLayout form = new FormLayout();
		tree.setLayout(form);
		
		ctc = createController();
		Label label = ctc.createLabel(tree);
		
		FormData data = new FormData();
		data.left = new FormAttachment( 0, 0);
		data.right= new FormAttachment( 100, 0);
		data.top = new FormAttachment( 0, 0);
		label.setLayoutData(data);

		Composite body = new Composite(tree, SWT.NONE);
		
		data = new FormData();
		data.left = new FormAttachment( 0, 0);
		data.right= new FormAttachment( 100, 0);
		data.top = new FormAttachment( label, 5);
		data.bottom = new FormAttachment( 100, 0);
		body.setLayoutData(data);
		body.setLayout(new FillLayout());
		
		ctc.setParent(body);		
		// Custom code, do not edit in this section
		// user-block3-start	
		// user-block3-end
		
	}

	/** The controller that fills the table; the MCC view has its own. */
	protected CoverageTableController createController() {
		return new MCDCCoverageTableController();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		// Custom code, do not edit in this section
		// user-block4-start	
		// user-block4-end
	}
	// Custom code, do not edit in this section
	// user-block5-start
	public void dispose() {
		if (ctc != null) {
			ctc.dispose();
		 }
		super.dispose();
	}
	// user-block5-end

}
