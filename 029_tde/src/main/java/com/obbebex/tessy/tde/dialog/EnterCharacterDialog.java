/*
 * Asks for one character whose value is at most 0xFF and exposes it through getInput after the
 * dialog closes. The text field holds a single character, and every edit runs update, which shows
 * an error through the form's message client and enables OK only for a non-empty valid entry.
 */
package com.obbebex.tessy.tde.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.commons.form.MessageClient;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class EnterCharacterDialog extends PersistableDialog {

	private static final String DIALOG_TITLE = "Enter Character";
	private static final String FORM_TITLE   = "Set Character Value"; //$NON-NLS-1$

	private static final String MESSAGE_INFO  = "Enter a single character."; //$NON-NLS-1$
	private static final String MESSAGE_ERROR = "Character value must be between 0x00 and 0xFF."; //$NON-NLS-1$

	private MessageClient messageClient;
	private Text          text;

	/**
	 * Last accepted character. It keeps its previous value when the field is emptied or holds an
	 * out-of-range character, and OK is disabled in both cases.
	 */
	private char    input;

	public EnterCharacterDialog(final Shell parentShell) {
		super( parentShell );
	}

	@Override
	public void create() {
		super.create();

		// Runs after the button bar exists, since update enables or disables the OK button.
		update();
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell( shell );

		shell.setText( DIALOG_TITLE);
	}

	@Override
	protected Control createButtonBar(final Composite parent) {
		final Control buttonBar = super.createButtonBar( parent );
		buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
		// parent is the dialog composite around the button bar, and it is painted white along with
		// the bar.
		parent.setBackground(ColorDescriptor.WHITE.getColor());
		return buttonBar;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		parent.setLayoutData( new GridData( GridData.FILL_BOTH ) );

		final FormToolkit toolkit = new FormToolkit( parent.getDisplay() );
		final Form        form    = toolkit.createForm( parent );
		form.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		form.setText( FORM_TITLE );
		form.setForeground(ColorDescriptor.BLACK.getColor());
		messageClient = new MessageClient( toolkit, form );
		messageClient.setInfoMessage( MESSAGE_INFO );

		final Composite body = form.getBody();
		body.setLayout( new GridLayout() );
		body.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		{
			final Section section = toolkit.createSection( body, Section.TITLE_BAR | Section.EXPANDED );
			section.setText( "Value" ); //$NON-NLS-1$
			section.setLayoutData( new GridData( GridData.FILL_BOTH ) );
			final Composite client = toolkit.createComposite( section );
			client.setLayout( new GridLayout() );
			client.setLayoutData( new GridData( GridData.FILL_BOTH ) );
			section.setClient( client );
			{
				text = toolkit.createText( client, "", SWT.BORDER );
				text.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
				// With a limit of one, charAt(0) in update sees the whole entry.
				text.setTextLimit( 1 );
				text.addModifyListener( new ModifyListener() {
					@Override
					public void modifyText(final ModifyEvent e) {
						update();
					}
				});
			}
		}

		// Queued on the UI thread because JFace builds the dialog area before the button bar, so
		// an immediate update here could not yet find the OK button.
		UI.asyncExec( new Runnable() {
			@Override
			public void run() {
				update();
			}
		});

		return parent;
	}

	private void update() {
		String  error = null;

		final String s = text.getText();
		if( !s.isEmpty() ) {
			final char c = s.charAt( 0 );
			// For example, 'A' (0x41) and 'ä' (0xE4) are accepted, while '€' (0x20AC) is rejected.
			if( c >= 0x00 && c <= 0xff ) {
				input = c;
			} else {
				error = MESSAGE_ERROR;
			}
		}

		// A null error clears any earlier error message.
		messageClient.setErrorMessage( error );

		final boolean enableOkButton = !s.isEmpty() && error == null;
		getButton( IDialogConstants.OK_ID ).setEnabled( enableOkButton );

		setPreferredSize();
	}
	
	
	public char getInput() {
		return input;
	}

}
