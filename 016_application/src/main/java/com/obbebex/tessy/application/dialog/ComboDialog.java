/*
 * Modal dialog that lets the user pick one of a fixed set of strings from a combo, under an
 * optional message label. The caller may call setInitialSelection before opening and reads
 * getSelection after the dialog closes.
 */
package com.obbebex.tessy.application.dialog;

import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ComboDialog extends Dialog {

	private final String title;
	private final String message;
	private final String[] input;
	private ComboViewer viewer;
	private String initialSelection;
	private String selection;

	/**
	 * Input must be non-null and non-empty and is copied, so later changes to the caller's array
	 * are not seen; a null title or message becomes an empty string.
	 */
	public ComboDialog( Shell parentShell, String title, String message, String[] input ) {
		super( parentShell );

		if ( input == null ) {
			throw new NullPointerException( "Input must not be null" );
		}
		if ( input.length == 0 ) {
			throw new IllegalArgumentException( "Input must contain at least one value" );
		}

		this.title = title == null ? "" : title;
		this.message = message == null ? "" : message;
		this.input = Arrays.copyOf( input, input.length );
	}

	@Override
	protected void configureShell( Shell newShell ) {
		super.configureShell( newShell );

		newShell.setText( title );
	}

	/**
	 * Creates the optional message label and the combo holding the input
	 * values, preselecting the initial selection or the first value.
	 */
	@Override
	protected Control createDialogArea( final Composite parent ) {
		parent.setLayoutData( new GridData( GridData.FILL_BOTH ) );

		final Composite composite = new Composite( parent, SWT.NONE );
		composite.setLayout( new GridLayout() );
		composite.setLayoutData( new GridData( GridData.FILL_BOTH ) );

		if ( !message.isEmpty() ) {
			final Label label = new Label( composite, SWT.NONE );
			label.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
			label.setText( message );
		}

		this.viewer = new ComboViewer( composite );
		viewer.getCombo().setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		viewer.setContentProvider( ArrayContentProvider.getInstance() );
		viewer.setInput( input );

		// A missing or unknown initial value falls back to the first input; for example, input
		// {"A","B"} with initial "C" preselects "A". The fallback is also written back to the
		// field.
		if ( initialSelection == null || !Arrays.asList( input ).contains( initialSelection ) ) {
			initialSelection = input[0];
		}
		viewer.setSelection( new StructuredSelection( initialSelection ) );

		return parent;
	}

	@Override
	protected void okPressed() {
		// The value is read from the combo text when OK is pressed; after Cancel, getSelection
		// stays null.
		this.selection = viewer.getCombo().getText();
		super.okPressed();
	}

	public String getSelection() {
		return selection;
	}

	/**
	 * Takes effect only if called before the dialog area is created, because the value is read
	 * only in createDialogArea.
	 */
	public void setInitialSelection( String initialSelection ) {
		this.initialSelection = initialSelection;
	}
}
