package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.misc.ActionStorage;
import com.obbebex.tessy.coverageviewer.misc.FileServer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class FunctionTreeView extends ViewPart {
	
	public static final String ID = "com.obbebex.tessy.coverageviewer.FunctionTreeView";
	// Custom code, do not edit in this section
	// user-block1-start	
	FunctionViewController fvc;
	// user-block1-end
    /**
     * The constructor.
     */
	public FunctionTreeView() {
		// Custom code, do not edit in this section
		// user-block2-start	
		// user-block2-end
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// the view opens with the viewer's perspective, also where the workbench restores it:
		// inside the desktop program nothing else starts the server the test tool sends to
		FileServer.createFileServer();
		
		fvc = new FunctionViewController();
		fvc.createTree(parent);
		
		getViewSite().getActionBars().getToolBarManager().add(
				ActionStorage.getAction("toggle_coverage"));
		
		
		// Custom code, do not edit in this section
		// user-block3-start	
		// user-block3-end
		
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		fvc.getTree().setFocus();
	}
	// Custom code, do not edit in this section
	// user-block4-start	
	public void dispose() {
		fvc.dispose();
		super.dispose();
	}
	// user-block4-end

}
