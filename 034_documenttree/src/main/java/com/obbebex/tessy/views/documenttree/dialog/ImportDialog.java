/*
 * Collects the settings for importing a file into a test object: the file path, a value-conversion
 * mode, whether to update passing directions, and whether to append to or overwrite existing test
 * cases. The constructor restores the last choices from the plugin preference store and from the
 * recent-file lists, and createControls then builds the widgets from those fields. While the
 * dialog is open, updateUI keeps OK enabled only for an existing regular file. On OK, setValues
 * copies the widget state back into the fields, records the file as most recent and writes the
 * preferences, and the getters then report the choice.
 */
package com.obbebex.tessy.views.documenttree.dialog;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.ui.preferences.util.DialogPreferences;
import com.obbebex.tessy.views.documenttree.Activator;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ImportDialog extends ImportExportDialog{

    /**
     * Keys in the plugin preference store: the conversion key holds a Conversion ordinal and the
     * other two hold booleans.
     */
    private static final String IMPORT_DIALOG_CONVERSION = "IMPORT_CONVERSION";
    private static final String IMPORT_DIALOG_UPDATE_PASSING = "IMPORT_UPDATE_PASSING";
    private static final String IMPORT_DIALOG_APPEND_TESTCASES = "IMPORT_APPEND_TESTCASES";
    private final FilePreferences filePreferences;
    /**
     * This store is plugin-wide, so these options are shared by all test objects, while the file
     * history in filePreferences is also kept per test object.
     */
    private final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();

    private ComboViewer fileViewer;
    private Button btnBrowseFile;
    private Button btnNoConversion;
    private Button btnPhysicalConversion;
    private Button btnIntegerConversion;
    
    private Button btnUpdatePassing;
    private Button btnOverwriteTestCases;
    private Button btnAppendTestCases;
    
    private String fileName;
    private Conversion conversion;
    private boolean updatePassing;
    private boolean appendTestCases;
    /**
     * Fixed at construction from the module's conversion DLL setting, and it gates the
     * physical-conversion radio button.
     */
    private final boolean enableConversion;
    private final TestObject testObject;


    public ImportDialog( Shell parentShell, TestObject testObject ){
        super( parentShell );
        this.testObject = testObject;
        this.filePreferences = new FilePreferences( testObject );
        // load has to run before createControls, because the combo's input and initial selection
        // come from these lists.
        this.filePreferences.load();
        // An unset int preference reads as 0, which maps to NONE; since the stored value is an
        // ordinal, the order of the Conversion constants must stay stable.
        this.conversion = Conversion.values()[preferences.getInt(IMPORT_DIALOG_CONVERSION)];
        
        // Registering the default before reading makes a first-time dialog start with the box
        // checked; appendTestCases has no registered default, so it starts false, meaning
        // overwrite.
        preferences.setDefault(IMPORT_DIALOG_UPDATE_PASSING, true); 
        this.updatePassing = preferences.getBoolean(IMPORT_DIALOG_UPDATE_PASSING);
        this.appendTestCases = preferences.getBoolean(IMPORT_DIALOG_APPEND_TESTCASES);
        
        // Conversion is enabled unless this setting is empty or reads "none" in any letter case,
        // so "NONE" disables it and "conv.dll" enables it.
        String conversionDll  = testObject.getModule().getString( "Conversion DLL" );
        if( (conversionDll.isEmpty())  
              || (conversionDll.equalsIgnoreCase("none") ) ){
           enableConversion = false;
        }
        else
        {
           enableConversion = true;
        }
    }


    @Override
    protected void createControls( FormToolkit toolkit, Composite parent ){
        Section section = toolkit.createSection( parent, Section.TITLE_BAR | Section.EXPANDED );
        section.setText( "Import File" );
        section.setLayout( new FillLayout() );
        section.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

        Composite client = toolkit.createComposite( section );
        client.setLayout( new GridLayout( 2, false ) );
        section.setClient( client );

        // The combo is editable, so the user may pick a recent file or type any path, and every
        // text change rechecks the OK button.
        fileViewer = new ComboViewer( client, SWT.BORDER );
        fileViewer.getControl().setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        fileViewer.setContentProvider( ArrayContentProvider.getInstance() );
        fileViewer.setInput( filePreferences.getImportFiles() );
        // Preselects the most recent file for this test object, or leaves the text empty when
        // there is no history.
        fileViewer.setSelection( new StructuredSelection( filePreferences.getSelectedFileForImport() ) );
        fileViewer.getCombo().addModifyListener( new ModifyListener(){
            public void modifyText( ModifyEvent e ){
                updateUI();
            }
        } );

        btnBrowseFile = toolkit.createButton( client, " ... ", SWT.PUSH );
        btnBrowseFile.addSelectionListener( new SelectionAdapter(){
            public void widgetSelected( SelectionEvent e ){
                // The starting folder is the parent of an existing file, the folder itself for an
                // existing folder, or otherwise the stored import/export directory for this test
                // object; for example, an existing "C:\data\in.csv" opens in "C:\data".
                FileDialog dialog = new FileDialog( getShell(), SWT.OPEN );
                dialog.setFilterExtensions( new String[]{ "*.txt; *.csv; *.xls; *.xlsx; *.yml", "*.*" } );

                String currentFileName = fileViewer.getCombo().getText();
                File currentFile = new File( currentFileName );
                String filterPath = null;
                if( currentFile.isFile() ){
                    filterPath = currentFile.getParent();
                }
                else if( currentFile.isDirectory() ){
                    filterPath = currentFile.getAbsolutePath();
                }
                else{
                    filterPath = DialogPreferences.getDirectory( "dialog.importExportTestObjectDirectory", testObject );
                }
                dialog.setFilterPath( filterPath );
                // open returns null on cancel, and the combo text is then left unchanged.
                String fileName = dialog.open();
                if( fileName != null ){
                    fileViewer.getCombo().setText( fileName );
                }
            }
        } );

        
        // Two equal-width columns place the Conversion and Import Options sections side by side.
        Composite bottom = toolkit.createComposite( parent );
        GridLayout layout = new GridLayout( 2, true );
        layout.marginWidth = 0;
        bottom.setLayout( layout );
        bottom.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

        section = toolkit.createSection( bottom, Section.TITLE_BAR | Section.EXPANDED );
        section.setText( "Conversion" );
        section.setLayout( new FillLayout() );
        section.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

        client = toolkit.createComposite( section );
        client.setLayout( new GridLayout() );
        section.setClient( client );

        btnNoConversion = toolkit.createButton( client, Conversion.NONE.getWording(), SWT.RADIO );
        btnNoConversion.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

        btnPhysicalConversion = toolkit.createButton( client, Conversion.CONVERT_TO_PHYSICAL.getWording(), SWT.RADIO );
        btnPhysicalConversion.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        // Physical conversion is offered only when the module names a conversion DLL.
        btnPhysicalConversion.setEnabled( enableConversion );

        btnIntegerConversion = toolkit.createButton( client, Conversion.CONVERT_TO_INTEGER.getWording(), SWT.RADIO );
        btnIntegerConversion.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        // The integer option is shown but cannot be chosen in this dialog.
        btnIntegerConversion.setEnabled( false );

        
        // A stored physical choice is restored only if conversion is still available; any other
        // stored value, including CONVERT_TO_INTEGER, shows as None, and pressing OK then saves
        // NONE.
        if( conversion == Conversion.CONVERT_TO_PHYSICAL && enableConversion){
            btnPhysicalConversion.setSelection( true );
        }
        else{
            btnNoConversion.setSelection( true );
        }

        section = toolkit.createSection( bottom, Section.TITLE_BAR | Section.EXPANDED );
        section.setText( "Import Options" );
        section.setLayout( new FillLayout() );
        section.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

        client = toolkit.createComposite( section );
        client.setLayout( new GridLayout() );
        section.setClient( client );
        
        btnUpdatePassing = toolkit.createButton( client, "Update passing directions", SWT.CHECK );
        btnUpdatePassing.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        btnUpdatePassing.setSelection( updatePassing );
        
        // Overwrite and Append form one radio group in this composite, and exactly one of them
        // starts selected, derived from appendTestCases.
        btnOverwriteTestCases = toolkit.createButton( client, "Overwrite existing test cases", SWT.RADIO);
        btnOverwriteTestCases.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        btnOverwriteTestCases.setSelection( !appendTestCases );
        
        btnAppendTestCases = toolkit.createButton( client, "Append to existing test cases", SWT.RADIO);
        btnAppendTestCases.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        btnAppendTestCases.setSelection( appendTestCases );
    }


    @Override
    protected String getDialogTitle(){
        return "Import";
    }


    @Override
    protected String getFormTitle(){
        return "Edit Import Settings";
    }


    /**
     * Enables OK only when the combo text names an existing regular file, so an empty path, a
     * missing path or a folder keeps OK disabled.
     */
    @Override
    protected void updateUI(){
        File file = new File( fileViewer.getCombo().getText() );
        getButton( OK ).setEnabled( file.exists() && file.isFile() );
    }


    /**
     * Called from okPressed while the widgets still exist, before the dialog closes; it always
     * returns true, so OK always closes the dialog.
     */
    @Override
    protected boolean setValues(){
        fileName = fileViewer.getCombo().getText();
        updatePassing = btnUpdatePassing.getSelection();
        appendTestCases = btnAppendTestCases.getSelection();
        
        // Conversion follows the selected radio and falls back to NONE when neither converting
        // option is selected.
        if( btnPhysicalConversion.getSelection() ){
            conversion = Conversion.CONVERT_TO_PHYSICAL;
        }
        else if( btnIntegerConversion.getSelection() ){
            conversion = Conversion.CONVERT_TO_INTEGER;
        }
        else{
            conversion = Conversion.NONE;
        }
        
        // Moves the file to the front of both the per-test-object and the global import history
        // before these are saved.
        filePreferences.setSelectedFileForImport( fileName );
        filePreferences.save();
        
        // Saved as the ordinal, which the constructor reads back on the next import.
        preferences.setValue(IMPORT_DIALOG_CONVERSION, conversion.ordinal());
        preferences.setValue(IMPORT_DIALOG_APPEND_TESTCASES, appendTestCases);
        preferences.setValue(IMPORT_DIALOG_UPDATE_PASSING, updatePassing);
        return true;
    }


    /**
     * Prints the values captured by the last setValues to standard output.
     */
    @Override
    public void trace(){
        System.out.println( "File: " + fileName );
        System.out.println( "Conversion: " + conversion );
        System.out.println( "Update Passing: " + updatePassing );
        System.out.println( "Append Test Cases: " + appendTestCases );
    }


    public String getFileName(){
        return fileName;
    }


    public Conversion getConversion(){
        return conversion;
    }


    public boolean isUpdatePassing(){
        return updatePassing;
    }


    public boolean isAppendTestcases(){
        return appendTestCases;
    }


    /**
     * Classifies by file extension and ignores case: "Data.XLSX" gives "Excel", "in.csv" gives
     * "Text", and anything unmatched gives "Unknown". It reads fileName, which only setValues
     * assigns.
     */
    public String getImportType(){
        if( fileName.toLowerCase().endsWith( ".xls" ) || fileName.toLowerCase().endsWith( ".xlsx" ) ){
            return "Excel";
        }
        if( fileName.toLowerCase().endsWith( ".txt" ) || fileName.toLowerCase().endsWith( ".csv" ) ){
            return "Text";
        }
        if( fileName.toLowerCase().endsWith( ".yml" ) ){
            return "YAML";
        }		
        if( fileName.toLowerCase().endsWith( ".xml" ) ){
        	return "XML";
        }
        return "Unknown";
    }
    

}
