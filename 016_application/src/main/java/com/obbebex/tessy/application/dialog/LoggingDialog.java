/*
 * Dialog for the seven support logging flags and a "remember as default" option. Its checkboxes
 * start from the current values of the Support singleton. On OK, setValues pushes the choices into
 * Support and writes them to the plugin preference store: the real values when remember is
 * checked, false for every flag otherwise. MessageReceiver's initSupport reads those stored flags
 * back into Support on the first message. trace then prints the resulting Support values to
 * standard output.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.library.support.Support;
import com.obbebex.tessy.application.Activator;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class LoggingDialog extends PersistableDialog {
	private static final String DIALOG_TITLE = "Logging";
	private static final String FORM_TITLE = "Edit Settings";

	/**
	 * This is the same preference store MessageReceiver reads the SUPPORT_* keys from, so what is
	 * written here sets the starting flags there.
	 */
	private final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
	private final Support support = Support.getInstance();

	private Button processCreationButton;
	private Button parserButton;
	private Button instrumenterButton;
	private Button makefileCommandsButton;
	private Button importProcessingButton;
	private Button highLevelTargetCommunicationButton;
	private Button lowLevelTargetCommunicationButton;
	private Button rememberSettingsButton;

	public LoggingDialog( Shell parentShell ) {
		super( parentShell );
	}

	@Override
	protected void configureShell( Shell newShell ) {
		super.configureShell( newShell );

		newShell.setText( DIALOG_TITLE );
	}

	@Override
	protected void okPressed() {
		if ( setValues() ) {
			trace();

			super.okPressed();
		}
	}

	@Override
	protected Control createButtonBar( final Composite parent ) {
		final Control control = super.createButtonBar( parent );
		control.setBackground( ColorDescriptor.WHITE.getColor() );
		parent.setBackground( ColorDescriptor.WHITE.getColor() );
		return control;
	}

	@Override
	protected Control createDialogArea( final Composite parent ) {
		parent.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		final FormToolkit toolkit = new FormToolkit( parent.getDisplay() );
		final Form form = toolkit.createForm( parent );
		form.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		form.setText( FORM_TITLE );
		form.setForeground( ColorDescriptor.BLACK.getColor() );

		final Composite body = form.getBody();
		body.setLayout( new GridLayout() );
		body.setLayoutData( new GridData( GridData.FILL_BOTH ) );

		final Composite composite = toolkit.createComposite( body );
		composite.setLayout( new GridLayout() );
		composite.setLayoutData( new GridData( GridData.FILL_BOTH ) );

		// Each of the three sections gets a client composite through setClient; the checkboxes
		// live in that client, not directly in the section.
		Section section = toolkit.createSection( composite, Section.TITLE_BAR | Section.EXPANDED );
		section.setText( "Miscellaneous" );
		section.setLayout( new FillLayout() );
		section.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

		Composite client = toolkit.createComposite( section );
		client.setLayout( new GridLayout() );
		section.setClient( client );

		processCreationButton = toolkit.createButton( client, "Process creation", SWT.CHECK );
		parserButton = toolkit.createButton( client, "Parser", SWT.CHECK );
		instrumenterButton = toolkit.createButton( client, "Instrumenter", SWT.CHECK );
		makefileCommandsButton = toolkit.createButton( client, "Makefile commands", SWT.CHECK );
		importProcessingButton = toolkit.createButton( client, "Import Processing", SWT.CHECK );

		section = toolkit.createSection( composite, Section.TITLE_BAR | Section.EXPANDED );
		section.setText( "Target Communication" );
		section.setLayout( new FillLayout() );
		section.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

		client = toolkit.createComposite( section );
		client.setLayout( new GridLayout() );
		section.setClient( client );

		highLevelTargetCommunicationButton = toolkit.createButton( client, "High level",
				SWT.CHECK );
		lowLevelTargetCommunicationButton = toolkit.createButton( client, "Low level", SWT.CHECK );

		section = toolkit.createSection( composite, Section.TITLE_BAR | Section.EXPANDED );
		section.setText( "Default Settings" );
		section.setLayout( new FillLayout() );
		section.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

		client = toolkit.createComposite( section );
		client.setLayout( new GridLayout() );
		section.setClient( client );

		rememberSettingsButton = toolkit.createButton( client, "Remember current settings as default",
				SWT.CHECK );

		// Checkboxes start from Support's current values, not the stored defaults, so changes made
		// this session show even when remember was off.
		processCreationButton.setSelection( support.getProcessCreation() );
		parserButton.setSelection( support.getParser() );
		instrumenterButton.setSelection( support.getInstrumenter() );
		makefileCommandsButton.setSelection( support.getMakefileCommands() );
		importProcessingButton.setSelection( support.getImportProcessing() );
		highLevelTargetCommunicationButton.setSelection( support.getHighLevelTargetCommunication() );
		lowLevelTargetCommunicationButton.setSelection( support.getLowLevelTargetCommunication() );

		// Only the remember option itself is read back from the preference store.
		rememberSettingsButton.setSelection( preferences.getBoolean( "SUPPORT_REMEMBER_SETTINGS" ) );

		return parent;
	}

	/**
	 * Support is always updated, so the choices apply for the rest of the session whether or not
	 * they are remembered.
	 */
	private boolean setValues() {
		final boolean processCreation = processCreationButton.getSelection();
		final boolean parser = parserButton.getSelection();
		final boolean instrumenter = instrumenterButton.getSelection();
		final boolean makefileCommands = makefileCommandsButton.getSelection();
		final boolean importProcessing = importProcessingButton.getSelection();
		final boolean highLevelTargetCommunication = highLevelTargetCommunicationButton.getSelection();
		final boolean lowLevelTargetCommunication = lowLevelTargetCommunicationButton.getSelection();
		final boolean rememberSettings = rememberSettingsButton.getSelection();

		support.setProcessCreation( processCreation );
		support.setParser( parser );
		support.setInstrumenter( instrumenter );
		support.setMakefileCommands( makefileCommands );
		support.setImportProcessing( importProcessing );
		support.setHighLevelTargetCommunication( highLevelTargetCommunication );
		support.setLowLevelTargetCommunication( lowLevelTargetCommunication );

		preferences.setValue( "SUPPORT_REMEMBER_SETTINGS", rememberSettings );

		// Without remember, every stored flag is reset to false. For example, ticking Parser with
		// remember unticked makes Support's parser true now, but stores SUPPORT_PARSER as false,
		// so the next initSupport starts with it off.
		preferences.setValue( "SUPPORT_PROCESS_CREATION", rememberSettings
				? processCreation
				: false );
		preferences.setValue( "SUPPORT_PARSER", rememberSettings
				? parser
				: false );
		preferences.setValue( "SUPPORT_INSTRUMENTER", rememberSettings
				? instrumenter
				: false );
		preferences.setValue( "SUPPORT_MAKEFILE_COMMANDS", rememberSettings
				? makefileCommands
				: false );
		preferences.setValue( "SUPPORT_IMPORT_PROCESSING", rememberSettings
				? importProcessing
				: false );
		preferences.setValue( "SUPPORT_HIGH_LEVEL_TARGET_COMMUNICATION", rememberSettings
				? highLevelTargetCommunication
				: false );
		preferences.setValue( "SUPPORT_LOW_LEVEL_TARGET_COMMUNICATION", rememberSettings
				? lowLevelTargetCommunication
				: false );

		return true;
	}

	/**
	 * Prints the values read back from Support after setValues, not the checkbox states.
	 */
	public void trace() {
		System.out.println( "Process Creation: " + support.getProcessCreation() );
		System.out.println( "Parser: " + support.getParser() );
		System.out.println( "Instrumenter: " + support.getInstrumenter() );
		System.out.println( "Makefile Commands: " + support.getMakefileCommands() );
		System.out.println( "Import Processing: " + support.getImportProcessing() );
		System.out.println( "High Level Target Communication: " + support.getHighLevelTargetCommunication() );
		System.out.println( "Low Level Target Communication: " + support.getLowLevelTargetCommunication() );
	}
}
