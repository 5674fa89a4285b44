package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.TestcaseViewController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class TestcaseListView extends ViewPart {
	
	public static final String ID = "com.obbebex.tessy.coverageviewer.TestcaseList";
	// Custom code, do not edit in this section
	// user-block1-start	
	private TestcaseViewController tvc = null;
	// user-block1-end
    /**
     * The constructor.
     */
	public TestcaseListView() {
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
		
		tvc = TestcaseViewController.getInstance();
		tvc.createLabel(tree);
		tvc.createTree(tree);
		
		// Custom code, do not edit in this section
		// user-block3-start		
		// user-block3-end
		
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		tvc.getTree().setFocus();
	}
	// Custom code, do not edit in this section
	// user-block4-start			
	public void dispose() {
		super.dispose();
		tvc.dispose();
	}
	// user-block4-end

}
