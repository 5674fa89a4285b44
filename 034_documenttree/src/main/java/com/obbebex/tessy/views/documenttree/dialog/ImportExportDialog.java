/*
 * Base for the import and export dialogs: it supplies the form frame and the OK flow, while
 * subclasses provide the controls, titles, validation and value capture. createDialogArea builds a
 * form with a body composite and hands it to createControls. create then calls updateUI once the
 * buttons exist, and okPressed closes the dialog only when setValues accepts the input.
 * FilePreferences keeps most-recent-first file histories in the preference service, both per test
 * object and global, and caps each at ten entries when writing.
 */
package com.obbebex.tessy.views.documenttree.dialog;

import com.obbebex.ite.common.util.stringconversion.StringConverter;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class ImportExportDialog extends PersistableDialog{

    /**
     * Subclasses persist a constant's ordinal, so reordering constants or inserting new ones
     * before the end changes what stored choices mean.
     */
    public enum Conversion{

        NONE( "None" ),
        CONVERT_TO_PHYSICAL( "Convert to physical values" ),
        CONVERT_TO_INTEGER( "Convert to integer values" );

        /**
         * Label shown on the radio button for this mode.
         */
        private final String wording;


        Conversion( String wording ){
            this.wording = wording;
        }


        public String getWording(){
            return wording;
        }
    }

    /**
     * Four in-memory lists mirror four preference entries: load fills them, the set methods
     * reorder them, and save writes them back.
     */
    protected static class FilePreferences{

        private static final int MAX_LIST_SIZE = 10;
        /**
         * Formatted with the test object name so that each test object gets its own list; a test
         * object named Foo uses "ImportExportDialog.import.Foo".
         */
        private static final String FILES_FOR_IMPORT = "ImportExportDialog.import.%s";
        private static final String FILES_FOR_EXPORT = "ImportExportDialog.export.%s";
        private static final String GLOBAL_FILES_FOR_IMPORT = "ImportExportDialog.global.import";
        private static final String GLOBAL_FILES_FOR_EXPORT = "ImportExportDialog.global.export";

        private final String testObjectName;
        private final List<String> filesForImport;
        private final List<String> filesForExport;
        private final List<String> globalFilesForImport;
        private final List<String> globalFilesForExport;


        public FilePreferences( TestObject testObject ){
            this.testObjectName = testObject.getName();
            this.filesForImport = new ArrayList<>();
            this.filesForExport = new ArrayList<>();
            this.globalFilesForImport = new ArrayList<>();
            this.globalFilesForExport = new ArrayList<>();
        }


        /**
         * Merges all four lists in order and drops repeats, keeping each path at its first
         * position, so per-object imports come first and a previously exported file can also be
         * picked for import.
         */
        public String[] getImportFiles(){
            Set<String> files = new LinkedHashSet<String>();
            for( List<String> list : Arrays.asList( filesForImport, filesForExport, globalFilesForImport,
                    globalFilesForExport ) ){
                files.addAll( list );
            }
            return files.toArray( new String[files.size()] );
        }


        /**
         * Export suggestions draw only on the export histories.
         */
        public String[] getExportFiles(){
            Set<String> files = new LinkedHashSet<String>();
            for( List<String> list : Arrays.asList( filesForExport, globalFilesForExport ) ){
                files.addAll( list );
            }
            return files.toArray( new String[files.size()] );
        }


        /**
         * Returns the newest per-object import, or failing that the newest per-object export, or
         * an empty string when both lists are empty; the global lists are not consulted.
         */
        public String getSelectedFileForImport(){
            for( List<String> list : Arrays.asList( filesForImport, filesForExport ) ){
                if( !list.isEmpty() ){
                    return list.get( 0 );
                }
            }
            return "";
        }


        public String getSelectedFileForExport(){
            for( List<String> list : Arrays.asList( filesForExport ) ){
                if( !list.isEmpty() ){
                    return list.get( 0 );
                }
            }
            return "";
        }


        /**
         * Removes the first existing copy of the path and inserts it at index 0 of each list, so a
         * repeated selection never creates a duplicate; for example, [b, a, c] with a selected
         * becomes [a, b, c].
         */
        public void setSelectedFileForImport( String file ){
            filesForImport.remove( file );
            filesForImport.add( 0, file );

            globalFilesForImport.remove( file );
            globalFilesForImport.add( 0, file );
        }


        public void setSelectedFileForExport( String file ){
            filesForExport.remove( file );
            filesForExport.add( 0, file );

            globalFilesForExport.remove( file );
            globalFilesForExport.add( 0, file );
        }


        /**
         * Appends the stored entries to whatever the lists already hold instead of replacing them.
         */
        public void load(){
            PreferenceService preferences = Services.require( PreferenceService.class );
            filesForImport.addAll( preferences.getList( String.format( FILES_FOR_IMPORT, testObjectName ),
                    StringConverter.getInstance() ) );
            filesForExport.addAll( preferences.getList( String.format( FILES_FOR_EXPORT, testObjectName ),
                    StringConverter.getInstance() ) );
            globalFilesForImport.addAll( preferences.getList( GLOBAL_FILES_FOR_IMPORT,
                    StringConverter.getInstance() ) );
            globalFilesForExport.addAll( preferences.getList( GLOBAL_FILES_FOR_EXPORT,
                    StringConverter.getInstance() ) );
        }


        /**
         * Writes only the first MAX_LIST_SIZE entries of each list and leaves the in-memory lists
         * untruncated; an 11-entry list after a new selection saves only its first 10 entries.
         */
        public void save(){
            PreferenceService preferences = Services.require( PreferenceService.class );

            List<String> importList = filesForImport;
            if( filesForImport.size() > MAX_LIST_SIZE ){
                importList = filesForImport.subList( 0, MAX_LIST_SIZE );
            }

            List<String> exportList = filesForExport;
            if( filesForExport.size() > MAX_LIST_SIZE ){
                exportList = filesForExport.subList( 0, MAX_LIST_SIZE );
            }

            List<String> globalImportList = globalFilesForImport;
            if( globalFilesForImport.size() > MAX_LIST_SIZE ){
                globalImportList = globalFilesForImport.subList( 0, MAX_LIST_SIZE );
            }

            List<String> globalExportList = globalFilesForExport;
            if( globalFilesForExport.size() > MAX_LIST_SIZE ){
                globalExportList = globalFilesForExport.subList( 0, MAX_LIST_SIZE );
            }

            preferences.setValue( String.format( FILES_FOR_IMPORT, testObjectName ), importList,
                    StringConverter.getInstance() );
            preferences.setValue( String.format( FILES_FOR_EXPORT, testObjectName ), exportList,
                    StringConverter.getInstance() );
            preferences.setValue( GLOBAL_FILES_FOR_IMPORT, globalImportList, StringConverter.getInstance() );
            preferences.setValue( GLOBAL_FILES_FOR_EXPORT, globalExportList, StringConverter.getInstance() );
        }
    }


    protected ImportExportDialog( Shell parentShell ){
        super( parentShell );
    }


    /**
     * updateUI runs after super.create because the OK button that subclasses enable or disable
     * exists only once the button bar has been built.
     */
    @Override
    public void create(){
        super.create();
        updateUI();
    }


    @Override
    protected void configureShell( Shell shell ){
        super.configureShell( shell );
        shell.setText( getDialogTitle() );
    }


    /**
     * When setValues returns false, the dialog stays open.
     */
    @Override
    protected void okPressed(){
        if( setValues() ){
            super.okPressed();
        }
    }


    @Override
    protected Control createButtonBar( Composite parent ){
        Control buttonBar = super.createButtonBar( parent );

        // Paints the button bar and its parent white to match the form area above.
        buttonBar.setBackground( ColorDescriptor.WHITE.getColor() );
        parent.setBackground( ColorDescriptor.WHITE.getColor() );

        return buttonBar;
    }


    /**
     * Wraps the subclass controls in a forms-toolkit form headed by getFormTitle, placing them in
     * a filling composite inside the form body.
     */
    @Override
    protected Control createDialogArea( Composite parent ){
        // Dialog
        parent.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

        // Form
        FormToolkit toolkit = new FormToolkit( parent.getDisplay() );
        Form form = toolkit.createForm( parent );
        form.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        form.setText( getFormTitle() );
        form.setForeground( ColorDescriptor.BLACK.getColor() );

        // Body
        Composite body = form.getBody();
        body.setLayout( new GridLayout() );
        body.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

        Composite top = toolkit.createComposite( body );
        top.setLayout( new GridLayout() );
        top.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

        // Controls
        createControls( toolkit, top );

        return parent;
    }


    /**
     * Builds the subclass widgets in the given composite while the dialog area is created, which
     * happens before the button bar exists.
     */
    protected abstract void createControls( FormToolkit toolkit, Composite parent );

    protected abstract String getDialogTitle();

    protected abstract String getFormTitle();

    /**
     * Re-evaluates widget state such as whether the OK button is enabled.
     */
    protected abstract void updateUI();

    /**
     * Copies widget values into fields; returning false stops OK from closing the dialog.
     */
    protected abstract boolean setValues();

    public abstract void trace();
}
