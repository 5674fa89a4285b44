package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.CodeViewController;
import com.obbebex.tessy.coverageviewer.controller.SourceCodeArea;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class SourceCodeView extends ViewPart {
	
	public static final String ID = "com.obbebex.tessy.coverageviewer.SimpleCodeView";
	// Custom code, do not edit in this section
	// user-block1-start	
	private SourceCodeArea sca = null;
	// user-block1-end
    /**
     * The constructor.
     */
	public SourceCodeView() {
		// Custom code, do not edit in this section
		// user-block2-start	
		// user-block2-end
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		sca = new SourceCodeArea(parent);
		new CodeViewController(this);
		// Custom code, do not edit in this section
		// user-block3-start	
		// user-block3-end
		
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		sca.setFocus();
	}
	// Custom code, do not edit in this section
	// user-block4-start	

	public void setViewTitle(String title) {
		super.setPartName(title);
	}
	
	public void setViewTitleToolTip(String tooltip) {
		super.setTitleToolTip(tooltip);
	}
	
	public void dispose () {
		if (sca != null) {
			sca.dispose();
		}
		super.dispose();
	} 
	
	public SourceCodeArea getSourceCodeArea() {
		return sca;
	}
 	// user-block4-end

}
