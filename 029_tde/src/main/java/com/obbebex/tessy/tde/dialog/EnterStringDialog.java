/*
 * Asks for a string of at most charLimit characters, each with a value no greater than 0xFF, and
 * exposes it through getInput after the dialog closes. The constructor's charLimit sets the text
 * field's limit and chooses singular or plural wording for the info and error messages. Each edit
 * runs update, which checks every character, reports the first failure through the message client
 * and enables OK only for a non-empty valid entry.
 */
package com.obbebex.tessy.tde.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.commons.form.MessageClient;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class EnterStringDialog extends PersistableDialog {

	private static final String DIALOG_TITLE = "Enter String"; //$NON-NLS-1$
	private static final String FORM_TITLE   = "Set String Value"; //$NON-NLS-1$

	private static final String MESSAGE_INFO_MULTIPLE_CHARACTERS  = "Enter up to %d characters."; //$NON-NLS-1$
	private static final String MESSAGE_INFO_SINGLE_CHARACTER     = "Enter a single character."; //$NON-NLS-1$
	private static final String MESSAGE_ERROR_MULTIPLE_CHARACTERS = "Each character value must be between 0x00 and 0xFF."; //$NON-NLS-1$
	private static final String MESSAGE_ERROR_SINGLE_CHARACTER    = "Character value must be between 0x00 and 0xFF."; //$NON-NLS-1$

	/**
	 * Maximum number of characters; a value of 1 switches every message to the single-character
	 * wording.
	 */
	private final int charLimit;

	private MessageClient messageClient;
	private Text          text;

	/**
	 * Last fully valid entry. Invalid or empty text leaves the previous value in place while OK is
	 * disabled.
	 */
	private String input;

	public EnterStringDialog(final Shell parentShell, final int charLimit) {
		super( parentShell );

		this.charLimit = charLimit;
	}

	@Override
	public void create() {
		super.create();

		// update needs the OK button, which exists only after the base create has built the button
		// bar.
		update();
	}

	@Override
	protected Point getDefaultSize() {
		// Width 200 and height 150 pixels.
		return new Point( 200, 150 );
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
		// parent is the composite around the button bar and is painted white with it.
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
		if( charLimit == 1 ) {
			messageClient.setInfoMessage( MESSAGE_INFO_SINGLE_CHARACTER );
		} else {
			// For example, a limit of 8 shows "Enter up to 8 characters."
			messageClient.setInfoMessage( String.format( MESSAGE_INFO_MULTIPLE_CHARACTERS, Integer.valueOf( charLimit ) ) );
		}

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
				// The field itself refuses typing beyond charLimit characters.
				text.setTextLimit( charLimit );
				text.addModifyListener( new ModifyListener() {
					@Override
					public void modifyText(final ModifyEvent e) {
						update();
					}
				});
			}
		}
		return parent;
	}

	private void update() {
		String  error = null;

		final String s = text.getText();
		if( !s.isEmpty() ) {
			// Stops at the first character above 0xFF: "aé" passes since é is 0xE9, while "a€"
			// fails on € at 0x20AC.
			for( int i = 0; i < s.length(); i++ ) {
				final char c = s.charAt( i );
				if( c < 0x00 || c > 0xff ) {
					if( charLimit == 1 ) {
						error = MESSAGE_ERROR_SINGLE_CHARACTER;
					} else {
						error = MESSAGE_ERROR_MULTIPLE_CHARACTERS;
					}
					break;
				}
			}
			// input is replaced only when every character passed.
			if( error == null ) {
				input = s;
			}
		}

		messageClient.setErrorMessage( error );

		final boolean enableOkButton = !s.isEmpty() && error == null;
		getButton( IDialogConstants.OK_ID ).setEnabled( enableOkButton );

		setPreferredSize();
	}

	public String getInput() {
		return input;
	}

}
