/*
 * Collects a name and an optional array size for a new pointer target value, and checks the name
 * against the test object's existing dynamic object names and its IN and OUT interface variable
 * names. Each keystroke in either text field and each toggle of the array checkbox runs updateUI,
 * which sets the error message and enables OK only for valid input. On OK, setValues copies the
 * trimmed widget contents into fields that callers read through getName, createArray and
 * getArraySize after the dialog closes. The array checkbox is enabled only when the constructor
 * received allowArray true.
 */
package com.obbebex.tessy.tde.dialog;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableTitleAreaDialog;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CreateDynamicDialog extends PersistableTitleAreaDialog {

	private static final String DIALOG_TITLE  = "Create Pointer Target Value"; //$NON-NLS-1$
	private static final String FORM_TITLE    = "Edit Pointer Target Value Properties"; //$NON-NLS-1$

	private Text  txtName;
	private Button  btnArray;
	private Text  txtArraySize;
	
	/**
	 * Starts as the initial text for the name field and is replaced by the trimmed entry once OK
	 * is pressed.
	 */
	private String  name;
	private boolean allowArray;
	private boolean createArray;
	/**
	 * Stays 0 when no array was requested.
	 */
	private int     arraySize;
	/**
	 * Source of the names a new target must not reuse; checkTargetName queries it on every
	 * validation.
	 */
	private TDBTestobject testObject; 

	public CreateDynamicDialog(final Shell parentShell, TDBTestobject testObject, final String name, final boolean allowArray) {
		super( parentShell );
		
		this.testObject = testObject;
		this.name  = name;
		this.allowArray = allowArray;

	}

	@Override
	public void create() {
		// updateUI needs the OK button, which exists only after the base create has built the
		// button bar, so validation runs afterwards.
		super.create();

		updateUI();
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell( shell );

		shell.setText( DIALOG_TITLE );
	}

	@Override
	protected void okPressed() {
		// setValues always returns true, so every OK closes the dialog; invalid input is kept out
		// earlier by disabling the OK button.
		if( setValues() ) {
			super.okPressed();
		}
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		final Button okButton = createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true );
		createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
		// white background for the button bar
		okButton.getParent().setBackground(ColorDescriptor.WHITE.getColor());
		// Also paints the composite one level further up, which holds the button bar.
		okButton.getParent().getParent().setBackground(ColorDescriptor.WHITE.getColor());
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		setTitle( FORM_TITLE );
		final FormToolkit toolkit = new FormToolkit( parent.getDisplay() );
		final Form form = toolkit.createForm( parent );
		form.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		form.setForeground( ColorDescriptor.BLACK.getColor() );
		final Composite body = form.getBody();
		body.setLayout( new GridLayout() );
		body.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		{
			final Composite top = toolkit.createComposite( body );
			top.setLayout( new GridLayout( 2, false ) );
			top.setLayoutData( new GridData( GridData.FILL_BOTH ) );
			{
				toolkit.createLabel( top, "Name:" );
				txtName = toolkit.createText( top, name, SWT.BORDER );
				txtName.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
				
				// The empty label fills the first grid column so the array controls line up under
				// the name field.
				toolkit.createLabel( top, "" );
				
				final Composite arrayComposite = toolkit.createComposite( top );
				arrayComposite.setLayout( new FillLayout() );
				arrayComposite.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
				
				btnArray = toolkit.createButton( arrayComposite, " as Array of Size", SWT.CHECK);
				btnArray.addSelectionListener( new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						updateUI();
						// Checking the box moves focus to the size field; unchecking it clears the
						// field, which fires its modify listener and revalidates once more.
						if(btnArray.getSelection()) {
							txtArraySize.setFocus();
						} else {
							txtArraySize.setText( "" );
						}				
					}
				});
				btnArray.setEnabled( allowArray );

				txtArraySize = toolkit.createText( arrayComposite, "", SWT.BORDER );
			}
		}

		// Listeners are attached only after both fields exist and the name field already holds its
		// initial text, so no modify event reaches updateUI before the OK button is created.
		for( final Text text : new Text[] { txtName, txtArraySize } ) {
			text.addModifyListener( new ModifyListener() {
				@Override
				public void modifyText(final ModifyEvent e) {
					updateUI();
				}
			});
		}
		
		txtName.setFocus();
		
		return parent;
	}

	private void updateUI() {
		// evaluate "name" value
		boolean isValidName = checkTargetName( txtName.getText().trim() );

		// evaluate "as Array of Size" settings
		final boolean isArray          = btnArray.getSelection();
		// Accepts only positive decimal numbers without leading zeros: "12" passes, while "0",
		// "012" and "-3" fail.
		final boolean isValidArraySize = txtArraySize.getText().trim().matches( "[1-9][0-9]*" ); //$NON-NLS-1$

		// print an error message in case the name is valid and the array is true with a non-valid array size
		if( isValidName && isArray ) {
			if( isValidArraySize ) {
				setMessage( "" );
			} else {
				setMessage( "Invalid array size.", IMessageProvider.ERROR );
			}
		}

		// OK is enabled if the name is valid and arrayInfo is valid if it is enabled
		final boolean isValidInput = isValidName  && ( !isArray || isValidArraySize );

		txtArraySize.setEnabled( isArray );
		getButton( IDialogConstants.OK_ID ).setEnabled( isValidInput );

		setPreferredSize();
	}

	private boolean setValues() {
		name      = txtName.getText().trim();
		createArray    = btnArray.getSelection();
		// updateUI keeps OK disabled unless the size text matched a positive decimal pattern while
		// the checkbox is on, so parseInt receives digits only.
		arraySize = createArray ? Integer.parseInt( txtArraySize.getText().trim() ) : 0;

		return true;
	}

	public String getName() {
		return name;
	}

	public boolean createArray() {
		return createArray;
	}

	public int getArraySize() {
		return arraySize;
	}
	

	/**
	 * Sets the dialog message as a side effect and returns true only when none of the checks
	 * failed.
	 */
	private boolean checkTargetName(final String targetName) {
		final Set<String> dynamic_names = new HashSet<>();
		final Set<String> interface_names = new HashSet<>();
		String error = null;
		// Identifier pattern: a letter or underscore followed by letters, digits or underscores,
		// so "_a1" passes and "1a" fails.
		if (!targetName.matches("[a-zA-Z_][a-zA-Z_0-9]*")) //$NON-NLS-1$
			error = "Invalid target name."; //$NON-NLS-1$
		dynamic_names.addAll( testObject.getDynamicObjectNames() );
		for (final TDBInterfaceObject i : testObject.getVariables( IFPass.IN ))
			interface_names.add( i.getName() );
		for (final TDBInterfaceObject i : testObject.getVariables( IFPass.OUT ))
			interface_names.add( i.getName() );
		// These checks are assigned after the pattern check, so their messages win: an empty name
		// reports emptiness rather than an invalid pattern. Dynamic object names are checked
		// before interface names.
		if (targetName.isEmpty())
			error = "A target name must not be empty."; //$NON-NLS-1$
		else if (dynamic_names.contains( targetName ))
			error = String.format( "A dynamic object with the given name `%s` already exists.", targetName ); //$NON-NLS-1$
		else if (interface_names.contains( targetName ))
			error = String.format( "An interface object with the given name `%s` already exists.", targetName ); //$NON-NLS-1$
		if (error != null)
			setMessage( error, IMessageProvider.ERROR );
		else
			setMessage( "" );
		return (error == null);
	}



}
