/*
 * Builds a fixed, message-like view: a two-column header of bold captions with their values, a
 * link that opens an information dialog, and a multi-line wrapping text below it. The texts are
 * hard-coded and the view keeps no state. setFocus does nothing.
 */
package com.obbebex.tessy.scenarioeditor.views;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class View extends ViewPart {
	/**
	 * Public constant so other code can refer to this view by its identifier.
	 */
	public static final String ID = "com.obbebex.tessy.scenarioeditor.view";

	public void createPartControl(Composite parent) {
		// The top composite has zero margins and a one-column grid, so the header and the body
		// text are stacked vertically.
		Composite top = new Composite(parent, SWT.NONE);
		GridLayout parentLayout = new GridLayout();
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		top.setLayout(parentLayout);
		Composite header = new Composite(top, SWT.NONE);
		// The header grabs extra width but not height, leaving the spare vertical space to the
		// body text.
		header.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_BEGINNING, true, false));
		GridLayout headerLayout = new GridLayout();
		headerLayout.marginHeight = 5;
		headerLayout.marginWidth = 10;
		// With two columns, widgets fill the grid in creation order, so each caption label must be
		// created directly before its value to share a row.
		headerLayout.numColumns = 2;
		header.setLayout(headerLayout);
		// The bold font comes from the JFace font registry, which manages its lifetime, so it is
		// not disposed here.
		Font boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		Label label = new Label(header, SWT.WRAP);
		label.setText("Subject:");
		label.setFont(boldFont);
		Label labelSubject = new Label(header, SWT.WRAP);
		labelSubject.setText("This is a message about the cool Eclipse RCP!");
		Label labelFrom = new Label(header, SWT.WRAP);
		labelFrom.setText("From:");
		labelFrom.setFont(boldFont);
		Link link = new Link(header, SWT.NONE);
		link.setText("<a>sender@inbox.example</a>");
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The dialog is parented on the site's shell so it opens modal over the workbench
				// window.
				MessageDialog.openInformation(getSite().getShell(), "Not Implemented",
						"Imagine the address book or a new message being created now.");
			}
		});
		Label labelDate = new Label(header, SWT.WRAP);
		labelDate.setText("Date:");
		labelDate.setFont(boldFont);
		Label labelDate2 = new Label(header, SWT.WRAP);
		labelDate2.setText("10:34 am");
		Text text = new Text(top, SWT.WRAP | SWT.MULTI);
		text.setText("This RCP Application was generated from the PDE Plug-in Project wizard. This sample shows how to:\n"
				+ "- add a top-level menu and toolbar with actions\n"
				+ "- add keybindings to actions\n"
				+ "- create views that can't be closed and\n" 
				+ "  multiple instances of the same view\n"
				+ "- perspectives with placeholders for new views\n" 
				+ "- use the default about dialog\n"
				+ "- create a product definition\n");
		// FILL_BOTH lets the body text take all the space the header leaves in the top composite.
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Left empty, so no widget receives focus when the view is activated.
	 */
	public void setFocus() {

	}

}
