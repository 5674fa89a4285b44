package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.TextReportViewController;
import com.obbebex.tessy.coverageviewer.managers.FontManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class TextReportView extends ViewPart {
	public static final String ID = null;
	// Custom code, do not edit in this section
	// user-block1-start	
	private StyledText text;
	private Font font;
	protected TextReportViewController trv;
	// user-block1-end
	
	public void createPartControl(Composite parent) {
		text = new StyledText(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		font = FontManager.getInstance().getFont("Courier New", 10, SWT.NORMAL);
		text.setFont(font);
		text.setEditable(false);
	}

	public void setFocus() {
		text.setFocus();
	}
	// Custom code, do not edit in this section
	// user-block2-start	
	public StyledText getStyledText () {
		return text;
	}
	public void setStyledText(StyledText text) {
		this.text = text;
	}
	public void dispose() {
		if (text != null) {
			text.dispose();
		}
		super.dispose();
	}
	
	protected void setSaveAction(Action action) {
		getViewSite().getActionBars().getToolBarManager().add(action);		
	}
	// user-block2-end

}
