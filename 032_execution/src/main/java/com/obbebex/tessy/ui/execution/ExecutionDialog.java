/*
 * Builds a settings dialog that edits a single execution operation (executing tests or producing
 * one of four report kinds), or, in DEFINE_BATCH_TEST mode, lets the user combine operations,
 * check test objects in a project tree and load or save the settings as .tbs batch files. The
 * widgets hold the live state: the inner ExecutionSettingsAdapter implements ExecutionSettings by
 * reading and writing the controls, so the execution service copies the caller's settings into the
 * widgets in create() and copies them back out on OK or when saving. Many small listeners keep the
 * operations list, tab folder, control enablement, coverage checkboxes and validation in step.
 * Validation runs asynchronously after each relevant change and disables OK on a warning or an
 * error. A static instance field lets the open, save and save-as command handlers reach the
 * dialog; close() clears it and unregisters the event listener.
 */
package com.obbebex.tessy.ui.execution;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.ite.testmeans.api.TestMeanService;
import com.obbebex.ite.validationmatrix.api.ValidationMatrix;
import com.obbebex.ite.validationmatrix.api.ValidationMatrixService;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.TessyExecutionService;
import com.obbebex.tessy.execution.api.report.util.ReportFileNamePatterns;
import com.obbebex.tessy.execution.api.report.util.ReportType;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.InstrumentationType;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.dialog.FileDialogs;
import com.obbebex.tessy.ui.commons.helper.ImageHelper;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.FileChooser;
import com.obbebex.ui.commons.FontDescriptor;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.commons.form.MessageClient;
import com.obbebex.ui.icons.common.Icon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.menus.IMenuService;

/**
 * The mode is fixed at construction and decides the layout, default size, button labels, which
 * listeners are wired and which controls trigger validation. In every mode all widgets are
 * created, and unused ones are only excluded from layout, so the adapter's getters never meet a
 * null widget field.
 */
public class ExecutionDialog extends PersistableDialog
{
    /**
     * Attached to every report directory chooser by createFileChooser. When the chosen path starts
     * with "$(", the path expanded by the project is used only as the browse filter path and the
     * field keeps the variable form. Any other path is passed through project.collapse and written
     * back as the field's file name. If that write notifies this listener again and the collapsed
     * value starts with "$(", the second call only sets the filter path, so the updates stop
     * there.
     */
    private static final class FileChooserListener implements FileChooser.FileListener
    {
        /**
         * Read once, when the listener is created, so a later change of the current project is not
         * seen by this chooser.
         */
        private final Project project = TessyProject.getCurrent();
        private final FileChooser fileChooser;

        public FileChooserListener( FileChooser fileChooser )
        {
            this.fileChooser = fileChooser;
        }

        public void fileChanged( File oldFile, File newFile )
        {
            // newFile must not be null, because toString() is called on it directly.
            String path = newFile.toString();
            if( path.startsWith( "$(" ) ) {
                fileChooser.setFilterPath( project.expand( path ), true );
            } else {
                fileChooser.setFileName( project.collapse( path ) );
            }
        }
    }

    /**
     * Checking an operation also selects it, so its detail page or tab is shown at once.
     * Unchecking leaves the selection unchanged. Because it is registered before
     * OperationsUpdateListener, the selection change is handled first.
     */
    private static class OperationsCheckStateListener implements ICheckStateListener
    {
        private final CheckboxTableViewer viewer;

        public OperationsCheckStateListener( final CheckboxTableViewer viewer )
        {
            this.viewer = viewer;
        }

        public void checkStateChanged( CheckStateChangedEvent event )
        {
            if( event.getChecked() ) {
                viewer.setSelection( new StructuredSelection( event.getElement() ) );
            }
        }
    }

    /**
     * Tooltips only appear because ColumnViewerToolTipSupport is enabled on the operations viewer
     * in createDialogArea. Elements that are not operations get no text, image or tooltip.
     */
    private static class OperationsLabelProvider extends ColumnLabelProvider
    {
        @Override
        public String getToolTipText( Object element )
        {
            if( element instanceof ExecutionOperation ) {
                return "Select operation to edit settings";
            }
            return null;
        }

        @Override
        public String getText( Object element )
        {
            if( element instanceof ExecutionOperation ) {
                return ( (ExecutionOperation) element ).getTitle();
            }
            return null;
        }

        @Override
        public Image getImage( Object element )
        {
            if( element instanceof ExecutionOperation ) {
                return ( (ExecutionOperation) element ).getIcon().getImage();
            }
            return null;
        }
    }

    /**
     * Maps a newly selected operation row to its tab and brings that tab to the front. Used only
     * in advanced mode. The map is copied, so later changes to the caller's map do not reach this
     * listener.
     */
    private static class OperationsSelectionListener implements ISelectionChangedListener
    {
        private final CTabFolder folder;
        private final Map<ExecutionOperation, CTabItem> tabItems;

        public OperationsSelectionListener( CTabFolder folder, Map<ExecutionOperation, CTabItem> tabItems )
        {
            this.folder = folder;
            this.tabItems = new HashMap<ExecutionOperation, CTabItem>( tabItems );
        }

        public void selectionChanged( SelectionChangedEvent event )
        {
            ISelection selection = event.getSelection();
            ExecutionOperation operation = UI.getSelectedElement( selection, ExecutionOperation.class );
            // A null or unknown operation finds no entry in the HashMap and leaves the folder
            // unchanged.
            CTabItem tabItem = tabItems.get( operation );
            // Skipping an already shown tab keeps this listener and TabSelectionListener from
            // calling each other back and forth. The layout call makes the new tab's form size
            // itself.
            if( tabItem != null && tabItem != folder.getSelection() ) {
                folder.setSelection( tabItem );
                folder.layout();
            }
        }
    }

    /**
     * The reverse direction: selecting a tab selects the matching row in the operations viewer,
     * which in turn fires the selection listeners (tab sync, control updates, instrumentation and
     * validation).
     */
    private static class TabSelectionListener extends SelectionAdapter
    {
        private final Viewer viewer;
        private final Map<CTabItem, ExecutionOperation> operations;

        public TabSelectionListener( Viewer viewer, Map<CTabItem, ExecutionOperation> operations )
        {
            this.viewer = viewer;
            this.operations = new HashMap<CTabItem, ExecutionOperation>( operations );
        }

        @Override
        public void widgetSelected( SelectionEvent e )
        {
            System.err.println( operations );
            System.err.println( e.item );
            // e.item is the selected CTabItem. A tab missing from the map yields null and the
            // event is ignored.
            ExecutionOperation operation = operations.get( e.item );
            System.err.println( operation );
            if( operation == null ) {
                return;
            }
            ExecutionOperation selectedOperation = UI.getSelectedElement( viewer.getSelection(),
                    ExecutionOperation.class );
            // Returning when the row is already selected breaks the feedback cycle with
            // OperationsSelectionListener.
            if( operation == selectedOperation ) {
                return;
            }
            ISelection selection = new StructuredSelection( operation );
            viewer.setSelection( selection );
        }
    }

    /**
     * Enables or disables the detail controls of the operation that is currently selected,
     * according to whether its check box is ticked. Only the selected operation is refreshed.
     * Controls of other operations keep their state until those operations are selected.
     */
    private class OperationsUpdateListener implements ISelectionChangedListener, ICheckStateListener
    {
        public void checkStateChanged( CheckStateChangedEvent event )
        {
            ExecutionOperation operation = UI.getSelectedElement( operationsViewer.getSelection(),
                    ExecutionOperation.class );
            // A check change on a row other than the selected one is ignored here. When the check
            // also moves the selection, selectionChanged has already done the update.
            if( event.getElement() == operation ) {
                updateControls( operation );
            }
        }

        public void selectionChanged( SelectionChangedEvent event )
        {
            ExecutionOperation operation = UI.getSelectedElement( event.getSelection(), ExecutionOperation.class );
            updateControls( operation );
        }

        private void updateControls( ExecutionOperation operation )
        {
            if( operation == null ) {
                return;
            }
            // For example, if GENERATE_TEST_REPORT is selected but unchecked, all four of its
            // controls become disabled while they still show their values.
            boolean enabled = operationsViewer.getChecked( operation );
            switch( operation ) {
            case EXECUTE_TEST :
                checkInterfaceButton.setEnabled( enabled );
                generateDriverButton.setEnabled( enabled );
                runButton.setEnabled( enabled );
                testCasesSeparatelyButton.setEnabled( enabled );
                createNewTestRunButton.setEnabled( enabled );
                compileLinkButton.setEnabled( enabled );
                instrumentationTypeViewer.getCombo().setEnabled( enabled );
                defineBreakpointButton.setEnabled( enabled );
                break;
            case GENERATE_BATCH_REPORT :
                batchReportDirectoryChooser.getTextControl().setEnabled( enabled );
                batchReportDirectoryChooser.getButton().setEnabled( enabled );
                batchReportFileNameText.setEnabled( enabled );
                batchReportArgumentsViewer.getControl().setEnabled( enabled );
                break;
            case GENERATE_PLANNING_COVERAGE_REPORT :
                planningCoverageReportDirectoryChooser.getTextControl().setEnabled( enabled );
                planningCoverageReportDirectoryChooser.getButton().setEnabled( enabled );
                planningCoverageReportFileNameText.setEnabled( enabled );
                planningCoverageReportArgumentsViewer.getControl().setEnabled( enabled );
                planningCoverageRequirementsViewer.getControl().setEnabled( enabled );
                // The test means list also needs validation matrices. A checked planning coverage
                // report with no matrices in the project keeps this viewer disabled, and create()
                // has already cleared its checks.
                planningCoverageTestMeansViewer.getControl().setEnabled( enabled && validationMatricesAvailable );
                break;
            case GENERATE_EXECUTION_COVERAGE_REPORT :
                executionCoverageReportDirectoryChooser.getTextControl().setEnabled( enabled );
                executionCoverageReportDirectoryChooser.getButton().setEnabled( enabled );
                executionCoverageReportFileNameText.setEnabled( enabled );
                executionCoverageReportArgumentsViewer.getControl().setEnabled( enabled );
                executionCoverageRequirementsViewer.getControl().setEnabled( enabled );
                executionCoverageTestMeansViewer.getControl().setEnabled( enabled && validationMatricesAvailable );
                break;
            case GENERATE_TEST_REPORT :
                testReportDirectoryChooser.getTextControl().setEnabled( enabled );
                testReportDirectoryChooser.getButton().setEnabled( enabled );
                testReportFileNameText.setEnabled( enabled );
                testReportArgumentsViewer.getControl().setEnabled( enabled );
                break;
            default:
                break;
            }
        }
    }

    /**
     * Writes a report option's check state straight into the ReportOption object. The viewer's
     * input is one of the dialog's option lists, so the adapter's option getters return the
     * changed values without any copying step.
     */
    private static class ReportArgumentsCheckStateListener implements ICheckStateListener
    {
        public void checkStateChanged( CheckStateChangedEvent event )
        {
            Object element = event.getElement();
            if( element instanceof ReportOption ) {
                ( (ReportOption) element ).setValue( event.getChecked() );
            }
        }
    }

    /**
     * Reads check state from each option's own value, so setInput and viewer.update show what the
     * option objects hold. Options are never grayed.
     */
    private static class ReportArgumentsCheckStateProvider implements ICheckStateProvider
    {
        public boolean isChecked( Object element )
        {
            if( element instanceof ReportOption ) {
                return ( (ReportOption) element ).getValue();
            }
            return false;
        }

        public boolean isGrayed( Object element )
        {
            return false;
        }
    }

    private static class ReportArgumentsLabelProvider extends LabelProvider
    {
        @Override
        public String getText( Object element )
        {
            if( element instanceof ReportOption ) {
                return ( (ReportOption) element ).getDisplayName();
            }
            return null;
        }
    }

    /**
     * Shows requirement documents by name with the package icon. Anything else has no label.
     */
    private static class RequirementsLabelProvider extends LabelProvider
    {
        @Override
        public String getText( Object element )
        {
            if( element instanceof RequirementDocument ) {
                return ( (RequirementDocument) element ).getName();
            }
            return null;
        }

        @Override
        public Image getImage( Object element )
        {
            if( element instanceof RequirementDocument ) {
                return Icon.PACKAGE.getImage();
            }
            return null;
        }
    }

    /**
     * Checks every top-level document of the project. Because the tree is a
     * ContainerCheckedTreeViewer, checking a container also checks all of its descendants. If the
     * viewer's input is not a Project, nothing happens.
     */
    private static class SelectAllSelectionListener extends SelectionAdapter
    {
        private final Viewer viewer;
        private final ISelectionProvider selectionProvider;

        public SelectAllSelectionListener( Viewer viewer, ISelectionProvider selectionProvider )
        {
            this.viewer = viewer;
            this.selectionProvider = selectionProvider;
        }

        @Override
        public void widgetSelected( SelectionEvent e )
        {
            Object input = viewer.getInput();
            if( input instanceof Project ) {
                ISelection selection = new StructuredSelection( ( (Project) input ).getDocumentList().toArray() );
                selectionProvider.setSelection( selection );
            }
        }
    }

    /**
     * Shows test means by name with the test mean icon.
     */
    private static class TestMeansLabelProvider extends LabelProvider
    {
        @Override
        public String getText( Object element )
        {
            if( element instanceof TestMean ) {
                return ( (TestMean) element ).getName();
            }
            return null;
        }

        @Override
        public Image getImage( Object element )
        {
            if( element instanceof TestMean ) {
                return Icon.TESTMEAN.getImage();
            }
            return null;
        }
    }

    /**
     * Registered in createDialogArea with a filter for LOCK events on tree items, and removed
     * again in close(). Each batch triggers one full refresh of the test object tree rather than
     * per-item updates.
     */
    private class TestObjectEventListener extends EventHandler
    {
        @Override
        protected void handleInUIThread( EventBatch batch )
        {
            /*
             * The lock state of tree items has changed; refresh the tree.
             */
            testObjectViewer.refresh();
        }
    }

    /**
     * Uses the item name as text and ImageHelper for the icon of each tree item.
     */
    private static class TestObjectLabelProvider extends ColumnLabelProvider
    {
        @Override
        public String getText( Object element )
        {
            if( element instanceof TessyTreeItem ) {
                return ( (TessyTreeItem) element ).getName();
            }
            return null;
        }

        @Override
        public Image getImage( Object element )
        {
            if( element instanceof TessyTreeItem ) {
                return ImageHelper.getImage( (TessyTreeItem) element );
            }
            return null;
        }
    }

    /**
     * Routes button selections, viewer selection and check changes, and text edits to one
     * validate() call. Which controls it is attached to depends on the mode; see the wiring at the
     * end of createDialogArea.
     */
    private class ValidationListener extends SelectionAdapter implements ISelectionChangedListener,
            ICheckStateListener, ModifyListener
    {
        @Override
        public void widgetSelected( SelectionEvent e )
        {
            validate();
        }

        public void selectionChanged( SelectionChangedEvent event )
        {
            validate();
        }

        public void checkStateChanged( CheckStateChangedEvent event )
        {
            validate();
        }

        public void modifyText( ModifyEvent e )
        {
            validate();
        }
    }

    /**
     * Names instrumentation types. Other elements fall back to LabelProvider's default text.
     */
    private class InstrumentationTypeLabelProvider extends LabelProvider
    {
        @Override
        public String getText( Object element )
        {
            if( element instanceof InstrumentationType ) {
                return ( (InstrumentationType) element ).getName();
            }
            return super.getText( element );
        }
    }

    /**
     * Recomputes, for each supported coverage type, whether its checkbox and label are enabled and
     * which tooltip its row shows. It then enables the default coverage button, applies either the
     * derived default selection or the initial coverage to the checkboxes, and refreshes the label
     * fonts. Triggered by operation, test object, instrumentation combo and default coverage
     * button changes, and called directly after settings are loaded.
     */
    private class InstrumentationUpdateListener extends SelectionAdapter implements ISelectionChangedListener
    {
        @Override
        public void widgetSelected( SelectionEvent e )
        {
            updateInstrumentation();
        }

        public void selectionChanged( SelectionChangedEvent event )
        {
            updateInstrumentation();
        }

        public void updateInstrumentation()
        {
            // settingsAdapter is still null while its own constructor runs. If
            // copyExecutionSettings calls setUseDefaultCoverage during that constructor, the call
            // ends up here and this guard skips it.
            ExecutionSettings settings = settingsAdapter;
            if( settings == null ) {
                return;
            }
            // The three maps are filled in createDialogArea from the same
            // getSupportedCoverageTypes() call, so each type looked up here has a button, a label
            // and a composite.
            for( CoverageType coverageType : CoverageType.getSupportedCoverageTypes() ) {
                Button button = coverageTypeButtons.get( coverageType );
                Label label = coverageTypeLabels.get( coverageType );
                Composite composite = coverageTypeComposites.get( coverageType );

                boolean enableButton = enableButton( settings, coverageType );
                button.setEnabled( enableButton );

                boolean enableLabel = enableLabel( settings, coverageType );
                label.setEnabled( enableLabel );

                String toolTip = getToolTipText( settings, coverageType );
                composite.setToolTipText( toolTip );
            }
            // Enabled only when a test is executed and an instrumentation other than NONE is
            // selected.
            defaultCoverageButton.setEnabled( enableDefaultCoverageButton( settings ) );

            // With the default box off, the checkboxes are reset to initialCoverage on every run
            // of this method. Ticks changed by hand since the last load are replaced at that
            // point.
            if( settings.useDefaultCoverage() ) {
                showDefaultCoverageSelection();
            } else {
                showInitialCoverageSelection();
            }
            // Label fonts depend both on the default button's enabled state and on each checkbox,
            // so they are refreshed after both have been set.
            for( CoverageListener coverageListener : coverageListeners ) {
                coverageListener.updateLabel();
            }
        }

        /**
         * For example, executing with instrumentation NONE disables the button even if it is still
         * checked.
         */
        private boolean enableDefaultCoverageButton( ExecutionSettings settings )
        {
            if( !isExecuteTest( settings ) ) {
                return false;
            }
            if( !isInstrumented( settings ) ) {
                return false;
            }
            return true;
        }

        /**
         * Checks run in order and stop at the first one that fails. The test-type and attribute
         * checks apply only in EXECUTE_TEST mode, where the modules are fixed by the caller. In
         * DEFINE_BATCH_TEST any supported type can be ticked while executing with instrumentation.
         * With "Use preselected coverage" checked, every checkbox is locked.
         */
        private boolean enableButton( ExecutionSettings settings, CoverageType type )
        {
            if( !isSupported( type ) ) {
                return false;
            }
            if( !isExecuteTest( settings ) ) {
                return false;
            }
            if( !isInstrumented( settings ) ) {
                return false;
            }
            if( isDefaultCoverage( settings ) ) {
                return false;
            }
            if( mode == ExecutionOperation.EXECUTE_TEST ) {
                if( !isCoverageValidForTestType( settings, type ) ) {
                    return false;
                }
                if( !isEnabled( settings, type ) ) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Same chain as enableButton except that default coverage is not checked. Under "Use
         * preselected coverage" the labels stay enabled, so CoverageListener can show the
         * preselected types in bold while the checkboxes are locked.
         */
        private boolean enableLabel( ExecutionSettings settings, CoverageType type )
        {
            if( !isSupported( type ) ) {
                return false;
            }
            if( !isExecuteTest( settings ) ) {
                return false;
            }
            if( !isInstrumented( settings ) ) {
                return false;
            }
            if( mode == ExecutionOperation.EXECUTE_TEST ) {
                if( !isCoverageValidForTestType( settings, type ) ) {
                    return false;
                }
                if( !isEnabled( settings, type ) ) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A tooltip appears only while executing with instrumentation. The first rule that fails
         * decides the message: unsupported, then wrong test type, then attribute false. A null
         * result clears any earlier tooltip on the row.
         */
        private String getToolTipText( ExecutionSettings settings, CoverageType type )
        {
            if( isExecuteTest( settings ) && isInstrumented( settings ) ) {
                if( !isSupported( type ) ) {
                    return "Currently not supported by TESSY.";
                }
                if( mode == ExecutionOperation.EXECUTE_TEST ) {
                    if( !isCoverageValidForTestType( settings, type ) ) {
                        return "Cannot be applied to test type of elements included in test execution.";
                    }
                    if( !isEnabled( settings, type ) ) {
                        // The attribute name comes from the coverage type, so the message names
                        // the exact property that turned this coverage off.
                        return String.format(
                                "The attribute \"%s\" is set to \"false\" for all elements included in test execution.",
                                type.getEnableCoverageAttributeName() );
                    }
                }
            }
            return null;
        }

        private boolean isSupported( CoverageType type )
        {
            return CoverageType.isSupportedCoverageType( type );
        }

        private boolean isExecuteTest( ExecutionSettings settings )
        {
            return settings.getExecuteTest();
        }

        /**
         * A null instrumentation type, meaning nothing is selected in the combo, also counts as
         * instrumented, because only NONE is excluded.
         */
        private boolean isInstrumented( ExecutionSettings settings )
        {
            if( settings.getInstrumentationType() != InstrumentationType.NONE ) {
                return true;
            }
            return false;
        }

        private boolean isDefaultCoverage( ExecutionSettings settings )
        {
            return settings.useDefaultCoverage();
        }

        /**
         * True when at least one included module has a test type that this coverage type accepts.
         * With no modules included the result is false, so in EXECUTE_TEST mode every coverage row
         * is then disabled.
         */
        private boolean isCoverageValidForTestType( ExecutionSettings settings, CoverageType type )
        {
            Set<TestType> testTypes = type.getTestTypes();
            for( Module module : settings.getModules() ) {
                TestType testType = module.getTestType();
                if( testTypes.contains( testType ) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For each module: if none of its test objects are included, the module's attribute
         * decides. Otherwise the module counts when any included test object has the attribute
         * true, and a missing attribute counts as true. Example: module M has A (false) and B
         * (true), and only A is included; getTestObjects(M) gives [A], so M does not count.
         */
        private boolean isEnabled( ExecutionSettings settings, CoverageType type )
        {
            for( Module module : settings.getModules() ) {
                // Each call re-resolves all included test objects through the delegate, so this
                // loop costs one full resolution per module.
                List<TestObject> testObjects = settings.getTestObjects( module );
                if( testObjects.isEmpty() ) {
                    if( module.getBoolean( type.getEnableCoverageAttributeName(), true ) ) {
                        return true;
                    }
                } else {
                    for( TestObject testObject : testObjects ) {
                        if( testObject.getBoolean( type.getEnableCoverageAttributeName(), true ) ) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Also clears the gray state that showDefaultCoverageSelection may have left on the
         * checkboxes.
         */
        private void showInitialCoverageSelection()
        {
            settingsAdapter.setCoverageTypes( settingsAdapter.getInitialCoverage() );
            for( Button button : coverageTypeButtons.values() ) {
                button.setGrayed( false );
            }
        }

        /**
         * Shows a three-state view of the preselected coverage: a type is checked if any
         * contributor selects it, and grayed if another contributor leaves it out. Contributors
         * are the test objects when coverage is taken per test object, otherwise the modules.
         * Example: module M1 selects {X, Y} and M2 selects {Y}; Y shows checked, X shows checked
         * and grayed, and all other types stay unchecked. These states are display only, because
         * getCoverageTypes returns initialCoverage while the default box is checked.
         */
        private void showDefaultCoverageSelection()
        {
            Set<CoverageType> selectedCoverageTypes = new HashSet<CoverageType>();
            Set<CoverageType> unselectedCoverageTypes = new HashSet<CoverageType>();
            if( settingsAdapter.useDefaultCoveragePerTestObject() ) {
                for( TestObject testObject : settingsAdapter.getTestObjects() ) {
                    Set<CoverageType> coverageTypes = CoverageType.getCoverageTypes( testObject.getTestExceutionState() );
                    selectedCoverageTypes.addAll( coverageTypes );
                    // allOf also includes types without a checkbox. Those never matter, because
                    // only entries of coverageTypeButtons are read below.
                    Set<CoverageType> allCoverageTypes = new HashSet<CoverageType>( EnumSet.allOf( CoverageType.class ) );
                    allCoverageTypes.removeAll( coverageTypes );
                    unselectedCoverageTypes.addAll( allCoverageTypes );
                }
            } else {
                for( Module module : settingsAdapter.getModules() ) {
                    CoverageSelection coverageSelection = module.getCoverageSelection();
                    Set<CoverageType> coverageTypes = coverageSelection.getCoverageTypes();
                    // A module with no stored selection contributes the initial coverage instead
                    // of an empty set.
                    if( coverageSelection == CoverageSelection.NONE ) {
                        coverageTypes = settingsAdapter.getInitialCoverage();
                    }
                    selectedCoverageTypes.addAll( coverageTypes );
                    Set<CoverageType> allCoverageTypes = new HashSet<CoverageType>( EnumSet.allOf( CoverageType.class ) );
                    allCoverageTypes.removeAll( coverageTypes );
                    unselectedCoverageTypes.addAll( allCoverageTypes );
                }
            }
            for( Map.Entry<CoverageType, Button> entry : coverageTypeButtons.entrySet() ) {
                CoverageType coverageType = entry.getKey();
                Button button = entry.getValue();
                boolean selected = selectedCoverageTypes.contains( coverageType );
                // Grayed only when selected. A type that nobody selects shows plain unchecked.
                boolean grayed = selected && unselectedCoverageTypes.contains( coverageType );
                button.setSelection( selected );
                button.setGrayed( grayed );
            }
        }
    }

    /**
     * Builds one form per operation inside the detail area. Only in advanced mode does it get its
     * own heading with the operation's description and icon, because elsewhere the dialog's outer
     * form already shows that description.
     */
    private static final class DetailsForm
    {
        private final Form form;

        public DetailsForm( FormToolkit toolkit, Composite parent, ExecutionOperation operation, boolean showHeader )
        {
            form = toolkit.createForm( parent );
            if( showHeader ) {
                form.setText( operation.getDescription() );
                form.setImage( operation.getIcon().getImage() );
                toolkit.decorateFormHeading( form );
            }
            Composite body = form.getBody();
            body.setLayout( new GridLayout() );
            body.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        }

        public Form getForm()
        {
            return form;
        }

        public Composite getBody()
        {
            return form.getBody();
        }
    }

    /**
     * Unchecks every tree item through the selection provider. In non-advanced mode the provider
     * ignores setSelection, so this does nothing there.
     */
    private static final class DeselectAllSelectionListener extends SelectionAdapter
    {
        private final ISelectionProvider selectionProvider;

        public DeselectAllSelectionListener( ISelectionProvider selectionProvider )
        {
            this.selectionProvider = selectionProvider;
        }

        @Override
        public void widgetSelected( SelectionEvent e )
        {
            selectionProvider.setSelection( StructuredSelection.EMPTY );
        }
    }

    /**
     * Reaches the open dialog through the static instance and does nothing when no dialog is open.
     * Only the most recently constructed dialog can be reached.
     */
    public static class OpenHandler extends AbstractHandler
    {
        public Object execute( ExecutionEvent event ) throws ExecutionException
        {
            ExecutionDialog dialog = getInstance();
            if( dialog != null ) {
                dialog.openFile();
            }
            return null;
        }
    }

    /**
     * Always asks for a file name, even when a batch file is already selected.
     */
    public static class SaveAsHandler extends AbstractHandler
    {
        public Object execute( ExecutionEvent event ) throws ExecutionException
        {
            ExecutionDialog dialog = getInstance();
            if( dialog != null ) {
                dialog.saveFile( true );
            }
            return null;
        }
    }

    /**
     * Saves to the current batch file, or asks for a name when none has been opened or saved yet.
     */
    public static class SaveHandler extends AbstractHandler
    {
        public Object execute( ExecutionEvent event ) throws ExecutionException
        {
            ExecutionDialog dialog = getInstance();
            if( dialog != null ) {
                dialog.saveFile( false );
            }
            return null;
        }
    }

    /**
     * Supplies the test object tree. The roots are the project's documents. Folder containers and
     * modules have children, and a module's children are reduced to its test objects that are not
     * in the REMOVED state. Other input yields null roots, and other elements have no children.
     */
    private final static class TestObjectContentProvider implements ITreeContentProvider
    {
        public void dispose()
        {
        }

        public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
        {
        }

        public Object[] getElements( Object inputElement )
        {
			if (inputElement instanceof Project) {
				return ((Project) inputElement).getDocumentList().toArray();
			}
            return null;
        }

        public Object[] getChildren( Object parentElement )
        {
			if ((parentElement instanceof FolderContainer)
					|| (parentElement instanceof Module)) {
                Object[] result =((TessyObject)parentElement).getChilds().toArray();
                if (parentElement instanceof Module)
                {
                    // Children of a module that are not TestObject instances are dropped as well,
                    // not only the removed test objects.
                    ArrayList<Object> testobjects = new ArrayList<Object>();
                    for( int i = 0; i < result.length; i++ ) {
                        if (result[i] instanceof TestObject)
                        {
                            TestObject tobj = (TestObject)result[i];
                            if (!tobj.getTestObjectState().contains(TestObjectState.REMOVED))
                            {
                                testobjects.add(result[i]);
                            }
                        }
                    }
                    result = testobjects.toArray();
                    return result;
                }
                return result;
			}
            return null;
        }

        public Object getParent( Object element )
        {
            if( element instanceof TessyTreeItem ) {
                return ( (TessyTreeItem) element ).getParent();
            }
            return null;
        }

        public boolean hasChildren( Object element )
        {
			if ((element instanceof FolderContainer)
					|| (element instanceof Module)) {
                return ((TessyObject)element).hasChilds();
			}
            return false;
        }
    }

    /**
     * Shows how many TestObject elements the test object selection contains. Other checked items
     * such as modules and folders are not counted. The text reads "1 test object included" for 1
     * and adds "s" for any other count, including 0.
     */
    private static class TestObjectCountListener implements ISelectionChangedListener
    {
        private final Label label;

        public TestObjectCountListener( Label label )
        {
            this.label = label;
            // Sets the initial "0 test objects included" text before any selection event arrives.
            updateLabel( 0 );
        }

        public void selectionChanged( SelectionChangedEvent event )
        {
            ISelection selection = event.getSelection();
            List<TestObject> testObjects = UI.getSelectedElements( selection, TestObject.class, false );
            updateLabel( testObjects.size() );
        }

        private void updateLabel( int testObjectCount )
        {
            label.setText( String.format( "%d test object%s included", testObjectCount, testObjectCount == 1 ? "" : "s" ) );
            // The parent is laid out again so the right-aligned label resizes to its new text.
            label.getParent().layout();
        }
    }

    /**
     * Presents the test objects chosen for execution as an ISelection. Built on the checked tree
     * in advanced mode, it follows every check change. Built on a fixed selection in the other
     * modes, it always returns that selection, and it ignores setSelection and listener
     * registration, so its listeners never fire.
     */
    private static class TestObjectSelectionProvider implements ISelectionProvider, ICheckStateListener
    {
        private final ContainerCheckedTreeViewer viewer;
        private final ISelection selection;
        private final Set<ISelectionChangedListener> listeners = new HashSet<ISelectionChangedListener>();

        public TestObjectSelectionProvider( ContainerCheckedTreeViewer viewer )
        {
            this.viewer = viewer;
            this.viewer.addCheckStateListener( this );
            this.selection = null;
        }

        public TestObjectSelectionProvider( ISelection selection )
        {
            this.viewer = null;
            this.selection = selection;
        }

        /**
         * Only checked, non-grayed items count. The container-checked tree grays a partly checked
         * container, so only fully checked containers and their checked descendants are reported.
         * Example: folder F holds M1 (checked) and M2 (unchecked); F is grayed, so the selection
         * contains M1 and its children but not F.
         */
        public ISelection getSelection()
        {
            if( viewer == null ) {
                return selection;
            }
            Object[] elements = viewer.getCheckedElements();
            List<Object> selection = new ArrayList<Object>();
            for( Object element : elements ) {
                if( !viewer.getGrayed( element ) ) {
                    selection.add( element );
                }
            }
            return new StructuredSelection( selection );
        }

        public void setSelection( ISelection selection )
        {
            if( viewer == null ) {
                return;
            }
            if( selection instanceof IStructuredSelection ) {
                // Setting checks from code does not raise check-state events, so listeners are
                // notified by hand here. Otherwise the counter, validation and instrumentation
                // would not see the change.
                viewer.setCheckedElements( ( (IStructuredSelection) selection ).toArray() );
                fireSelectionChanged();
            }
        }

        public void addSelectionChangedListener( ISelectionChangedListener listener )
        {
            if( viewer == null || listener == null ) {
                return;
            }
            listeners.add( listener );
        }

        public void removeSelectionChangedListener( ISelectionChangedListener listener )
        {
            if( viewer == null || listener == null ) {
                return;
            }
            listeners.remove( listener );
        }

        public void checkStateChanged( CheckStateChangedEvent event )
        {
            fireSelectionChanged();
        }

        private void fireSelectionChanged()
        {
            SelectionChangedEvent event = new SelectionChangedEvent( this, getSelection() );
            for( ISelectionChangedListener listener : listeners ) {
                listener.selectionChanged( event );
            }
        }
    }

    /**
     * Installed only when the "project.sort" preference is true. It orders documents, then
     * folders, then modules, then test objects, and within each group by name ignoring case. Pairs
     * that are not both tree items compare as equal.
     */
    private static class TestObjectViewerSorter extends ViewerSorter
    {
        public TestObjectViewerSorter()
        {
            super();
        }

        @Override
        public int category( Object element )
        {
            if( element instanceof Document ) {
                return 0;
            }
            if( element instanceof Folder ) {
                return 1;
            }
            if( element instanceof Module ) {
                return 2;
            }
            if( element instanceof TestObject ) {
                return 3;
            }
            // Unknown element kinds sort after all known ones.
            return Integer.MAX_VALUE;
        }

        @Override
        public int compare( Viewer viewer, Object e1, Object e2 )
        {
            if( e1 instanceof TessyTreeItem && e2 instanceof TessyTreeItem ) {
                return ( (TessyTreeItem) e1 ).getName().toLowerCase().compareTo(
                        ( (TessyTreeItem) e2 ).getName().toLowerCase() );
            }
            return 0;
        }
    }

    /**
     * Shows a fixed explanation of how "Use preselected coverage" picks coverage per module.
     */
    private class CoverageHelpSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected( SelectionEvent e )
        {
            MessageDialog.openInformation( getShell(), "Instrumentation",
                    "When the \"Use preselected coverage\" button is checked, coverage selection will be "
                            + "applied for each module according to the following rules:\n" + "\n"
                            + "- If a coverage selection is set in the module properties, that "
                            + "selection will be used.\n" + "\n"
                            + "- If no coverage selection is set in the module properties, and the "
                            + "\"remember instrumentation\" option is set in the test execution "
                            + "preferences, the last used selection will be used.\n" + "\n"
                            + "- If no coverage selection is set and the \"remember instrumentation\" option "
                            + "is not set, no instrumentation will be used." );
        }
    }

    /**
     * Makes a coverage row's label and container behave like part of its checkbox. A click on them
     * toggles the checkbox while it is enabled. It also keeps the label bold while that coverage
     * is ticked and preselected coverage can be used.
     */
    private class CoverageListener extends MouseAdapter implements SelectionListener
    {
        private final Button button;
        private final Label label;

        public CoverageListener( Button button, Label label )
        {
            this.button = button;
            this.label = label;
        }

        @Override
        public void mouseDown( MouseEvent e )
        {
            // Setting the selection from code raises no SWT selection event, so listeners on the
            // checkbox, such as validation, are not told about toggles made through the label.
            if( button.isEnabled() ) {
                button.setSelection( !button.getSelection() );
                updateLabel();
            }
        }

        public void widgetDefaultSelected( SelectionEvent e )
        {
        }

        public void widgetSelected( SelectionEvent e )
        {
            updateLabel();
        }

        public void updateLabel()
        {
            // Bold only while the default coverage button is enabled, which needs test execution
            // and an instrumentation other than NONE, and the checkbox is ticked. pack() resizes
            // the label for the wider bold text.
            if( defaultCoverageButton.isEnabled() && button.getSelection() ) {
                label.setFont( FontDescriptor.BOLD.getFont() );
            } else {
                label.setFont( FontDescriptor.DEFAULT.getFont() );
            }
            label.pack();
        }
    }

    /**
     * The most recently constructed dialog. Set in the constructor and cleared in close() once
     * closing succeeds, so the command handlers reach no dialog once it is closed.
     */
    private static ExecutionDialog instance;

    private static ExecutionDialog getInstance()
    {
        return instance;
    }

    /**
     * Captured once, when the dialog is constructed.
     */
    private final Project project = TessyProject.getCurrent();

    private final ExecutionOperation mode;

    /**
     * The caller's elements at construction time. Outside advanced mode it is the fixed test
     * object selection; in advanced mode it gives the initial tree checks.
     */
    private final ISelection initialSelection;

    /**
     * tbsFile is the absolute path of the current batch file, or null when none has been opened or
     * saved. tbsDirectory starts from the preferences, follows the last file used, and is stored
     * again on OK.
     */
    private Label tbsFileLabel;
    private String tbsDirectory;
    private String tbsFile;

    /**
     * Shows the mode's info message and validation errors in the form heading.
     */
    private MessageClient messageClient;

    private CheckboxTableViewer operationsViewer;
    private Button checkInterfaceButton;
    private Button generateDriverButton;
    private Button runButton;
    private Button testCasesSeparatelyButton;
    private Button createNewTestRunButton;
    private Button compileLinkButton;
    private Composite instrumentationSection;
    private ComboViewer instrumentationTypeViewer;
    /**
     * Filled once in createDialogArea and used as the combo's input. Being a TreeSet of enum
     * values, it lists the types in declaration order. setInstrumentationType falls back to
     * another type when the requested one is missing from this set.
     */
    private final Set<InstrumentationType> availableInstrumentationTypes = new TreeSet<InstrumentationType>();

    private Button defaultCoverageButton;
    /**
     * One shared instance, so create() can register it on several sources and other code can call
     * updateInstrumentation directly.
     */
    private final InstrumentationUpdateListener instrumentationListener = new InstrumentationUpdateListener();

    /**
     * These three maps and the listener set hold one entry per supported coverage type and are
     * filled while the instrumentation section is built. EnumMap iterates in declaration order.
     */
    private final Map<CoverageType, Composite> coverageTypeComposites = new EnumMap<CoverageType, Composite>(
            CoverageType.class );
    private final Map<CoverageType, Button> coverageTypeButtons = new EnumMap<CoverageType, Button>( CoverageType.class );
    private final Map<CoverageType, Label> coverageTypeLabels = new EnumMap<CoverageType, Label>( CoverageType.class );
    private final Set<CoverageListener> coverageListeners = new HashSet<CoverageListener>();

    private Button defineBreakpointButton;

    private CheckboxTableViewer batchReportArgumentsViewer;
    private CheckboxTableViewer testReportArgumentsViewer;
    private CheckboxTableViewer executionCoverageReportArgumentsViewer;
    private CheckboxTableViewer planningCoverageReportArgumentsViewer;

    /**
     * The rows of the operations table, in display order. DEFINE_BATCH_TEST is a mode, not an
     * operation, and so is not listed.
     */
    private static final ExecutionOperation[] availableOperations = {ExecutionOperation.EXECUTE_TEST,
            ExecutionOperation.GENERATE_BATCH_REPORT, ExecutionOperation.GENERATE_TEST_REPORT,
            ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT, ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT };

    private final TessyExecutionService executionService = Services.require( TessyExecutionService.class );

    /**
     * settingsAdapter is null until create() runs. settings is the caller's object; it is written
     * only by applyExecutionSettings on OK, apart from the element lists that the adapter pushes
     * into it.
     */
    private ExecutionSettingsAdapter settingsAdapter;
    private ExecutionSettings settings;
    private ContainerCheckedTreeViewer testObjectViewer;
    private Button selectAllButton;
    private Button deselectAllButton;
    
    /**
     * The adapter reads the chosen test objects only through this provider, whichever mode built
     * it.
     */
    private ISelectionProvider testObjectSelectionProvider;

    private FileChooser batchReportDirectoryChooser;
    private FileChooser testReportDirectoryChooser;
    private FileChooser planningCoverageReportDirectoryChooser;
    private FileChooser executionCoverageReportDirectoryChooser;

    private Text batchReportFileNameText;
    private Text testReportFileNameText;
    private Text executionCoverageReportFileNameText;
    private Text planningCoverageReportFileNameText;

    private CheckboxTableViewer executionCoverageRequirementsViewer;
    private CheckboxTableViewer executionCoverageTestMeansViewer;
    private CheckboxTableViewer planningCoverageRequirementsViewer;
    private CheckboxTableViewer planningCoverageTestMeansViewer;

    /**
     * Both are true only for EXECUTE_TEST with a test object in the initial selection. When false,
     * the matching control is hidden and its getter ignores the button.
     */
    private final boolean enableDefineBreakpoint;
    private final boolean enableTestCasesSeparately;

    /**
     * The dialog's own lists, holding the same ReportOption objects as the caller's collections.
     * Ticking an option therefore changes the caller's objects directly.
     */
    private final List<ReportOption> batchReportOptions = new ArrayList<ReportOption>();
    private final List<ReportOption> testReportOptions = new ArrayList<ReportOption>();
    private final List<ReportOption> executionCoverageReportOptions = new ArrayList<ReportOption>();
    private final List<ReportOption> planningCoverageReportOptions = new ArrayList<ReportOption>();

    /**
     * Stays false unless the mode is DEFINE_BATCH_TEST or a coverage report and the project has at
     * least one validation matrix. It gates the test means viewers.
     */
    private boolean validationMatricesAvailable;

    private final EventService eventService = Services.require( EventService.class );

    private final EventHandler testObjectEventListener = new TestObjectEventListener();

    /**
     * Only stores state. Widgets are built later by create(), so nothing here may touch a control.
     * Any of the report option collections may be null, which leaves that list empty.
     */
    public ExecutionDialog( Shell parentShell, ExecutionOperation mode, ExecutionSettings settings,
            Collection<? extends ReportOption> testOverviewReportOptions,
            Collection<? extends ReportOption> testDetailsReportOptions,
            Collection<? extends ReportOption> executionCoverageReportOptions,
            Collection<? extends ReportOption> planningCoverageReportOptions )
    {
        super( parentShell );
        this.mode = mode;
        this.settings = settings;
        this.initialSelection = new StructuredSelection( settings.getElements() );
        {
            // UI.getSelectedElement is asked for a TestObject among the settings' elements. A
            // result is only possible in EXECUTE_TEST mode.
            boolean isSingleTestObjectForExecution = mode == ExecutionOperation.EXECUTE_TEST
                    && UI.getSelectedElement( initialSelection, TestObject.class ) != null;
            this.enableDefineBreakpoint = isSingleTestObjectForExecution;
            this.enableTestCasesSeparately = isSingleTestObjectForExecution;
        }
        if( testOverviewReportOptions != null ) {
            this.batchReportOptions.addAll( testOverviewReportOptions );
        }
        if( testDetailsReportOptions != null ) {
            this.testReportOptions.addAll( testDetailsReportOptions );
        }
        if( executionCoverageReportOptions != null ) {
            this.executionCoverageReportOptions.addAll( executionCoverageReportOptions );
        }
        if( planningCoverageReportOptions != null ) {
            this.planningCoverageReportOptions.addAll( planningCoverageReportOptions );
        }
        // Registers this dialog for the command handlers. Constructing a second dialog replaces
        // the first as the target.
        instance = this;
    }

    /**
     * True once a batch file has been opened or saved in this dialog.
     */
    public boolean isBatchTest()
    {
        if(tbsFile != null){
            return true;
        }
        return false;
    }
    
    /**
     * The order matters. super.create() builds the widgets and, through createDialogArea, sets
     * validationMatricesAvailable. Only then can the adapter copy the settings into the controls.
     * The test means are cleared after that copy so loaded values are overridden. The
     * instrumentation listeners are registered once the controls hold their initial values.
     */
    @Override
    public void create()
    {
        super.create();
        settingsAdapter = new ExecutionSettingsAdapter( settings );
        // Without validation matrices any test means that came from the settings are unchecked,
        // and the viewers stay disabled.
        if( !validationMatricesAvailable ) {
            List<TestMean> testMeans = Collections.emptyList();
            settingsAdapter.setPlanningCoverageReportTestMeans( testMeans );
            settingsAdapter.setExecutionCoverageReportTestMeans( testMeans );
        }
        loadPreferences();
        // In DEFINE_BATCH_TEST the selected row comes from the adapter instead: setOperation keeps
        // the current selection, or selects the first checked operation, or selects EXECUTE_TEST.
        if( mode != ExecutionOperation.DEFINE_BATCH_TEST ) {
            operationsViewer.setSelection( new StructuredSelection( mode ) );
        }
        if( mode == ExecutionOperation.DEFINE_BATCH_TEST || mode == ExecutionOperation.EXECUTE_TEST ) {
            operationsViewer.addSelectionChangedListener( instrumentationListener );
            testObjectSelectionProvider.addSelectionChangedListener( instrumentationListener );
            instrumentationTypeViewer.addSelectionChangedListener( instrumentationListener );
            defaultCoverageButton.addSelectionListener( instrumentationListener );
            instrumentationListener.updateInstrumentation();
        }
        // Runs after every initial value is set, so the first message and the OK state reflect the
        // loaded settings.
        validate();
        if( mode != ExecutionOperation.DEFINE_BATCH_TEST ) {
            setPreferredSize();
        }
    }

    /**
     * Fixed starting sizes per mode, for example 450 by 600 for EXECUTE_TEST. Any other mode uses
     * the base class's initial size.
     */
    @Override
    protected Point getDefaultSize()
    {
        switch( mode ) {
        case DEFINE_BATCH_TEST :
            return new Point( 850, 700 );
        case EXECUTE_TEST :
            return new Point( 450, 600 );
        case GENERATE_BATCH_REPORT :
        case GENERATE_TEST_REPORT :
            return new Point( 400, 400 );
        case GENERATE_PLANNING_COVERAGE_REPORT :
        case GENERATE_EXECUTION_COVERAGE_REPORT :
            return new Point( 400, 600 );
        default:
            return super.getInitialSize();
        }
    }

    @Override
    protected void configureShell( Shell shell )
    {
        super.configureShell( shell );
        shell.setText( mode.getTitle() );
        shell.setImage( mode.getIcon().getImage() );
    }

    /**
     * Builds a three-column body: a master column with the operations list and the test object
     * tree, a one-pixel vertical separator, and the detail area. In advanced mode the detail area
     * is a tab folder with one form per operation. Otherwise it is a StackLayout showing only the
     * mode's form, and the master column, separators and batch file label are excluded from
     * layout. At the end, inputs are set, the ITE data is loaded for the modes that need it, and
     * validation listeners are wired by mode.
     */
    @Override
    protected Control createDialogArea( Composite parent )
    {
        parent.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        FormToolkit toolkit = new FormToolkit( parent.getDisplay() );
        Form form = toolkit.createForm( parent );
        form.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        form.setText( mode.getDescription() );
        form.setForeground( ColorDescriptor.BLACK.getColor() );

        messageClient = new MessageClient( toolkit, form );
        messageClient.setInfoMessage( mode.getMessage() );

        boolean isAdvancedMode = mode == ExecutionOperation.DEFINE_BATCH_TEST;
        if( isAdvancedMode ) {
            // Fills the form's header toolbar from the menu contributions registered under this
            // location id. This happens only in advanced mode.
            IMenuService menuService = UI.getService( IMenuService.class );
            ToolBarManager toolbar = (ToolBarManager) form.getToolBarManager();
            menuService.populateContributionManager( toolbar, "toolbar:com.obbebex.tessy.ui.execution.dialog.header" );
            toolbar.update( true );
        }

        Composite body = form.getBody();
        GridLayout layout = new GridLayout( 3, false );
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        body.setLayout( layout );
        body.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        // TBS file label
        Composite tbsFileComposite = toolkit.createComposite( body );
        GridLayoutFactory.fillDefaults().margins( 7, 5 ).applyTo( tbsFileComposite );
        // Excluded from layout outside advanced mode but still created, because setFile writes to
        // tbsFileLabel.
        GridDataFactory.fillDefaults().exclude( !isAdvancedMode ).grab( true, false ).span( 3, 1 ).applyTo(
                tbsFileComposite );

        tbsFileLabel = toolkit.createLabel( tbsFileComposite, "" );
        tbsFileLabel.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        tbsFileLabel.setForeground( ColorDescriptor.getColor( SWT.COLOR_DARK_GRAY ) );

        Label topSeparator = toolkit.createLabel( body, "" );
        topSeparator.setBackground( toolkit.getColors().getColor( IFormColors.TB_BORDER ) );
        GridDataFactory.fillDefaults().exclude( !isAdvancedMode ).grab( true, false ).span( 3, 1 ).hint( SWT.DEFAULT, 1 ).applyTo(
                topSeparator );

        Composite master = toolkit.createComposite( body );
        master.setLayout( new GridLayout() );
        GridDataFactory.fillDefaults().grab( isAdvancedMode, true ).hint( 350, SWT.DEFAULT ).exclude( !isAdvancedMode ).applyTo(
                master );

        Label verticalSeparator = toolkit.createLabel( body, "" );
        verticalSeparator.setBackground( toolkit.getColors().getColor( IFormColors.TB_BORDER ) );
        GridDataFactory.fillDefaults().grab( false, true ).exclude( !isAdvancedMode ).hint( 1, SWT.DEFAULT ).applyTo(
                verticalSeparator );

        // Operation list
        Composite operationsSection = createSection( toolkit, master, new GridLayout(), new GridData(
                GridData.FILL_HORIZONTAL ), "Operations" );
        // SINGLE keeps one selected row, which drives the detail tab. CHECK marks which operations
        // run.
        Table operationsTable = toolkit.createTable( operationsSection, SWT.CHECK | SWT.SINGLE | SWT.BORDER );
        operationsTable.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        operationsViewer = new CheckboxTableViewer( operationsTable );
        operationsViewer.setContentProvider( ArrayContentProvider.getInstance() );
        operationsViewer.setLabelProvider( new OperationsLabelProvider() );
        ColumnViewerToolTipSupport.enableFor( operationsViewer );

        // Test object tree
        Composite testObjectSection = createSection( toolkit, master, new GridLayout(), new GridData(
                GridData.FILL_BOTH ), "Test Objects" );
        Tree testObjectTree = toolkit.createTree( testObjectSection, SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.BORDER );
        testObjectTree.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        // A container-checked tree checks or unchecks all children along with their parent and
        // grays partly checked parents. TestObjectSelectionProvider relies on that gray state.
        testObjectViewer = new ContainerCheckedTreeViewer( testObjectTree );
        // Expands the whole tree when the input is set. The expansion is copied later from the
        // document tree view when that view is open.
        testObjectViewer.setAutoExpandLevel( TreeViewer.ALL_LEVELS );
        testObjectViewer.setContentProvider( new TestObjectContentProvider() );
        testObjectViewer.setLabelProvider( new TestObjectLabelProvider() );
        
		if (Services.require(PreferenceService.class)
				.getBoolean("project.sort")) {
        testObjectViewer.setSorter( new TestObjectViewerSorter() );
		}
        Composite buttons = toolkit.createComposite( testObjectSection );
        buttons.setLayout( new GridLayout( 3, false ) );
        buttons.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        selectAllButton = toolkit.createButton( buttons, "Select &All", SWT.PUSH );
        deselectAllButton = toolkit.createButton( buttons, "&Deselect All", SWT.PUSH );
        {
            Label testObjectCountLabel = toolkit.createLabel( buttons, "", SWT.RIGHT );
            testObjectCountLabel.setForeground( ColorDescriptor.getColor( SWT.COLOR_DARK_GRAY ) );
            GridDataFactory.fillDefaults().grab( true, false ).indent( 20, 0 ).align( SWT.END, SWT.CENTER ).applyTo(
                    testObjectCountLabel );
            // In advanced mode the selection follows the tree checks and updates the count label.
            // Otherwise it is fixed to the caller's elements, the tree has no input, and the count
            // label keeps its initial text.
            if( isAdvancedMode ) {
                testObjectSelectionProvider = new TestObjectSelectionProvider( testObjectViewer );
                testObjectSelectionProvider.addSelectionChangedListener( new TestObjectCountListener(
                        testObjectCountLabel ) );
            } else {
                testObjectSelectionProvider = new TestObjectSelectionProvider( initialSelection );
            }
        }
        selectAllButton.addSelectionListener( new SelectAllSelectionListener( testObjectViewer,
                testObjectSelectionProvider ) );
        GridDataFactory.swtDefaults().hint( 80, SWT.DEFAULT ).applyTo( selectAllButton );
        deselectAllButton.addSelectionListener( new DeselectAllSelectionListener( testObjectSelectionProvider ) );
        GridDataFactory.swtDefaults().hint( 80, SWT.DEFAULT ).applyTo( deselectAllButton );

        CTabFolder tabFolder;
        Control control;
        // A tab folder in advanced mode. Otherwise a plain composite whose StackLayout shows one
        // form, chosen further down.
        if( isAdvancedMode ) {
            tabFolder = new CTabFolder( body, SWT.TOP );
            GridDataFactory.fillDefaults().grab( false, true ).hint( 400, SWT.DEFAULT ).applyTo( tabFolder );
            tabFolder.setBackground( ColorDescriptor.WHITE.getColor() );
            control = tabFolder;
        } else {
            tabFolder = null;
            control = toolkit.createComposite( body );
            ( (Composite) control ).setLayout( new StackLayout() );
            ( (Composite) control ).setLayoutData( new GridData( GridData.FILL_BOTH ) );
        }
        DetailsForm executeDetailsForm = new DetailsForm( toolkit, ( (Composite) control ),
                ExecutionOperation.EXECUTE_TEST, isAdvancedMode );
        Form form1 = executeDetailsForm.getForm();
        CTabItem executeTabItem;
        if( isAdvancedMode ) {
            executeTabItem = new CTabItem( tabFolder, SWT.NONE );
            executeTabItem.setText( ExecutionOperation.EXECUTE_TEST.getShortTitle() );
            executeTabItem.setControl( form1 );
        } else {
            executeTabItem = null;
        }
        Composite actionsSection = createSection( toolkit, executeDetailsForm.getBody(),
                new GridLayout( 2, true ), new GridData( GridData.FILL_HORIZONTAL ),
                "Actions" );
        checkInterfaceButton = toolkit.createButton( actionsSection, "Force Check Interface", SWT.CHECK );
        checkInterfaceButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        generateDriverButton = toolkit.createButton( actionsSection, "Force Generate Driver", SWT.CHECK );
        generateDriverButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        runButton = toolkit.createButton( actionsSection, "Run", SWT.CHECK );
        runButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        compileLinkButton = toolkit.createButton( actionsSection, "C/L", SWT.CHECK );
        // Hidden unless ExecutionSettings.ENABLE_CL is set, but always created so getCompileLink
        // and setCompileLink have a widget.
        GridDataFactory.fillDefaults().grab( true, false ).exclude( !ExecutionSettings.ENABLE_CL ).applyTo(
                compileLinkButton );
        Composite optionsSection = createSection( toolkit, executeDetailsForm.getBody(),
                new GridLayout( 2, true ), new GridData( GridData.FILL_HORIZONTAL ),
                "Options" );
        createNewTestRunButton = toolkit.createButton( optionsSection, "Create New Test Run", SWT.CHECK );
        createNewTestRunButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        testCasesSeparatelyButton = toolkit.createButton( optionsSection, "Test Cases Separately", SWT.CHECK );
        // Hidden unless enableTestCasesSeparately. The getter then returns null whatever the
        // button holds.
        GridDataFactory.fillDefaults().grab( true, false ).exclude( !enableTestCasesSeparately ).applyTo(
                testCasesSeparatelyButton );
        Section section = toolkit.createSection( executeDetailsForm.getBody(), Section.TITLE_BAR
                | Section.EXPANDED );
        section.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        section.setText( "Instrumentation" );
        ToolBar toolbar = new ToolBar( section, SWT.FLAT );
        toolbar.setBackground( null );
        section.setTextClient( toolbar );
        ToolItem helpItem = new ToolItem( toolbar, SWT.NONE );
        helpItem.setToolTipText( "Help" );
        helpItem.setImage( Icon.HELP.getImage() );
        helpItem.addSelectionListener( new CoverageHelpSelectionListener() );
        instrumentationSection = toolkit.createComposite( section );
        instrumentationSection.setLayout( new GridLayout() );
        instrumentationSection.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        section.setClient( instrumentationSection );
        instrumentationTypeViewer = createComboViewer( instrumentationSection );
        instrumentationTypeViewer.setLabelProvider( new InstrumentationTypeLabelProvider() );
        Composite defaultCoverageWrapper = toolkit.createComposite( instrumentationSection );
        defaultCoverageWrapper.setLayout( new GridLayout() );
        defaultCoverageWrapper.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        defaultCoverageButton = toolkit.createButton( defaultCoverageWrapper, "Use preselected coverage", SWT.CHECK );
        defaultCoverageButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        Label separator = toolkit.createSeparator( instrumentationSection, SWT.HORIZONTAL );
        separator.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        Composite coverageTypeComposite = toolkit.createComposite( instrumentationSection );
        coverageTypeComposite.setLayout( new GridLayout() );
        coverageTypeComposite.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        // One row per supported coverage type: checkbox, label "Full name (short name)" and a
        // shared CoverageListener. Each row is stored in the three maps and the listener set that
        // InstrumentationUpdateListener and the adapter walk.
        for( CoverageType type : CoverageType.getSupportedCoverageTypes() ) {
            Composite container = toolkit.createComposite( coverageTypeComposite );
            GridLayoutFactory.fillDefaults().numColumns( 2 ).applyTo( container );
            container.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
            coverageTypeComposites.put( type, container );
            Button button = toolkit.createButton( container, "", SWT.CHECK );
            coverageTypeButtons.put( type, button );
            Label label = toolkit.createLabel( container, String.format( "%s (%s)", type.getFullName(), type
                    .getShortName() ) );
            coverageTypeLabels.put( type, label );
            CoverageListener coverageListener = new CoverageListener( button, label );
            // The same listener handles checkbox selections and mouse clicks on the label and the
            // row, so any of them toggles and restyles the row.
            button.addSelectionListener( coverageListener );
            label.addMouseListener( coverageListener );
            container.addMouseListener( coverageListener );
            coverageListeners.add( coverageListener );
        }
        // Hidden unless enableDefineBreakpoint. getDefineBreakpoint then returns false even if a
        // loaded file checked the button.
        Composite debuggerSection = createSection( toolkit, executeDetailsForm.getBody(), new GridLayout(),
                GridDataFactory.fillDefaults().grab( true, false ).exclude( !enableDefineBreakpoint ).create(),
                "Debugger" );
        defineBreakpointButton = toolkit.createButton( debuggerSection, "Define Breakpoint at Test Object", SWT.CHECK );
        defineBreakpointButton.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        DetailsForm batchReportDetailsForm = new DetailsForm( toolkit, ( (Composite) control ),
                ExecutionOperation.GENERATE_BATCH_REPORT, isAdvancedMode );
        Form form2 = batchReportDetailsForm.getForm();
        CTabItem batchReportTabItem;
        if( isAdvancedMode ) {
            batchReportTabItem = new CTabItem( tabFolder, SWT.NONE );
            batchReportTabItem.setText( ExecutionOperation.GENERATE_BATCH_REPORT.getShortTitle() );
            batchReportTabItem.setControl( form2 );
        } else {
            batchReportTabItem = null;
        }
        Composite batchReportDirectorySection = createSection( toolkit, batchReportDetailsForm.getBody(),
                new GridLayout( 2, false ), new GridData( GridData.FILL_HORIZONTAL ),
                "Report Output Directory" );
        Composite batchReportFileNameSection = createSection( toolkit, batchReportDetailsForm.getBody(),
                new GridLayout(), new GridData( GridData.FILL_HORIZONTAL ),
                "Report File Name" );
        batchReportFileNameText = toolkit.createText( batchReportFileNameSection, "",
                SWT.BORDER );
        batchReportFileNameText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        batchReportFileNameText.setToolTipText( ReportFileNamePatterns.getInfoText( ReportType.TEST_OVERVIEW ) );
        // Each report page has a directory chooser, a file name pattern field whose tooltip lists
        // the patterns for its report type, and an options table. The two coverage pages add
        // requirements and test means lists.
        batchReportDirectoryChooser = createFileChooser( batchReportDirectorySection, FileChooser.Type.DIRECTORY );
        batchReportArgumentsViewer = createReportArgumentsSection( toolkit, batchReportDetailsForm.getBody() );

        DetailsForm testReportDetailsForm = new DetailsForm( toolkit, ( (Composite) control ),
                ExecutionOperation.GENERATE_TEST_REPORT, isAdvancedMode );
        Form form3 = testReportDetailsForm.getForm();
        CTabItem testReportTabItem;
        if( isAdvancedMode ) {
            testReportTabItem = new CTabItem( tabFolder, SWT.NONE );
            testReportTabItem.setText( ExecutionOperation.GENERATE_TEST_REPORT.getShortTitle() );
            testReportTabItem.setControl( form3 );
        } else {
            testReportTabItem = null;
        }
        Composite testReportDirectorySection = createSection( toolkit, testReportDetailsForm.getBody(),
                new GridLayout( 2, false ), new GridData( GridData.FILL_HORIZONTAL ),
                "Report Output Directory" );
        Composite testReportFileNameSection = createSection( toolkit, testReportDetailsForm.getBody(),
                new GridLayout(), new GridData( GridData.FILL_HORIZONTAL ),
                "Report File Name" );
        testReportFileNameText = toolkit.createText( testReportFileNameSection, "", SWT.BORDER );
        testReportFileNameText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        testReportFileNameText.setToolTipText( ReportFileNamePatterns.getInfoText( ReportType.TEST_DETAILS ) );

        testReportDirectoryChooser = createFileChooser( testReportDirectorySection, FileChooser.Type.DIRECTORY );
        testReportArgumentsViewer = createReportArgumentsSection( toolkit, testReportDetailsForm.getBody() );

        DetailsForm planningCoverageReportDetailsForm = new DetailsForm( toolkit, ( (Composite) control ),
                ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT, isAdvancedMode );
        Form form4 = planningCoverageReportDetailsForm.getForm();
        CTabItem planningCoverageTabItem;
        if( isAdvancedMode ) {
            planningCoverageTabItem = new CTabItem( tabFolder, SWT.NONE );
            planningCoverageTabItem.setText( ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT.getShortTitle() );
            planningCoverageTabItem.setControl( form4 );
        } else {
            planningCoverageTabItem = null;
        }
        Composite planningCoverageReportDirectorySection = createSection( toolkit,
                planningCoverageReportDetailsForm.getBody(), new GridLayout( 2, false ), new GridData(
                        GridData.FILL_HORIZONTAL ), "Report Output Directory" );
        Composite planningCoverageReportFileNameSection = createSection( toolkit,
                planningCoverageReportDetailsForm.getBody(), new GridLayout(), new GridData(
                        GridData.FILL_HORIZONTAL ), "Report File Name" );
        planningCoverageReportFileNameText = toolkit.createText( planningCoverageReportFileNameSection, "",
                SWT.BORDER );
        planningCoverageReportFileNameText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        planningCoverageReportFileNameText.setToolTipText( ReportFileNamePatterns.getInfoText( ReportType.PLANNING_COVERAGE ) );
        planningCoverageReportDirectoryChooser = createFileChooser( planningCoverageReportDirectorySection,
                FileChooser.Type.DIRECTORY );
        planningCoverageReportArgumentsViewer = createReportArgumentsSection( toolkit,
                planningCoverageReportDetailsForm.getBody() );
        planningCoverageRequirementsViewer = createRequirementsViewer( toolkit,
                planningCoverageReportDetailsForm.getBody() );
        planningCoverageTestMeansViewer = createTestMeansViewer( toolkit, planningCoverageReportDetailsForm.getBody() );

        DetailsForm executionCoverageReportDetailsForm = new DetailsForm( toolkit, ( (Composite) control ),
                ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT, isAdvancedMode );
        Form form5 = executionCoverageReportDetailsForm.getForm();
        CTabItem executionCoverageTabItem;
        if( isAdvancedMode ) {
            executionCoverageTabItem = new CTabItem( tabFolder, SWT.NONE );
            executionCoverageTabItem.setText( ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT.getShortTitle() );
            executionCoverageTabItem.setControl( form5 );
        } else {
            executionCoverageTabItem = null;
        }
        Composite executionCoverageReportDirectorySection = createSection( toolkit,
                executionCoverageReportDetailsForm.getBody(), new GridLayout( 2, false ), new GridData(
                        GridData.FILL_HORIZONTAL ), "Report Output Directory" );
        Composite executionCoverageReportFileNameSection = createSection( toolkit,
                executionCoverageReportDetailsForm.getBody(), new GridLayout(), new GridData(
                        GridData.FILL_HORIZONTAL ), "Report File Name" );
        executionCoverageReportFileNameText = toolkit.createText( executionCoverageReportFileNameSection, "", SWT.BORDER );
        executionCoverageReportFileNameText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        executionCoverageReportFileNameText.setToolTipText( ReportFileNamePatterns.getInfoText( ReportType.EXECUTION_COVERAGE ) );
        executionCoverageReportDirectoryChooser = createFileChooser( executionCoverageReportDirectorySection,
                FileChooser.Type.DIRECTORY );
        executionCoverageReportArgumentsViewer = createReportArgumentsSection( toolkit,
                executionCoverageReportDetailsForm.getBody() );
        executionCoverageRequirementsViewer = createRequirementsViewer( toolkit,
                executionCoverageReportDetailsForm.getBody() );
        executionCoverageTestMeansViewer = createTestMeansViewer( toolkit, executionCoverageReportDetailsForm
                .getBody() );

        // Two maps link tabs and operations in both directions for the two sync listeners. They
        // are built only in advanced mode, because elsewhere every tab item is null.
        if( isAdvancedMode ) {
            Map<CTabItem, ExecutionOperation> operations = new HashMap<CTabItem, ExecutionOperation>();
            operations.put( executeTabItem, ExecutionOperation.EXECUTE_TEST );
            operations.put( batchReportTabItem, ExecutionOperation.GENERATE_BATCH_REPORT );
            operations.put( testReportTabItem, ExecutionOperation.GENERATE_TEST_REPORT );
            operations.put( executionCoverageTabItem, ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT );
            operations.put( planningCoverageTabItem, ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT );
            tabFolder.addSelectionListener( new TabSelectionListener( operationsViewer, operations ) );
            Map<ExecutionOperation, CTabItem> tabItems = new HashMap<ExecutionOperation, CTabItem>();
            tabItems.put( ExecutionOperation.EXECUTE_TEST, executeTabItem );
            tabItems.put( ExecutionOperation.GENERATE_BATCH_REPORT, batchReportTabItem );
            tabItems.put( ExecutionOperation.GENERATE_TEST_REPORT, testReportTabItem );
            tabItems.put( ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT, executionCoverageTabItem );
            tabItems.put( ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT, planningCoverageTabItem );
            operationsViewer.addSelectionChangedListener( new OperationsSelectionListener( tabFolder, tabItems ) );
        }
        // Listeners run in registration order. A check first selects the row, so the tab and
        // controls update, and then OperationsUpdateListener sees the checked row as the selected
        // one.
        operationsViewer.addCheckStateListener( new OperationsCheckStateListener( operationsViewer ) );
        OperationsUpdateListener listener = new OperationsUpdateListener();
        operationsViewer.addCheckStateListener( listener );
        operationsViewer.addSelectionChangedListener( listener );
        // The input is set after the listeners so that later selection calls reach them. Rows
        // start unchecked until create() copies the settings in.
        operationsViewer.setInput( availableOperations );
        if( isAdvancedMode ) {
            // Advanced mode only: the tree shows the whole project, the caller's elements start
            // checked, and the expansion is copied from the document tree view when that view is
            // open.
            testObjectViewer.setInput( project );
            testObjectSelectionProvider.setSelection( initialSelection );
            TreeViewer testProjectViewer = UI.getViewer( "com.obbebex.tessy.views.DocumentTreeView",
                    TreeViewer.class );
            if( testProjectViewer != null ) {
                testObjectViewer.setExpandedTreePaths( testProjectViewer.getExpandedTreePaths() );
            }
            // Shows "No batch file selected" and resets tbsFile, so isBatchTest starts false.
            setFile( null );
        } else {
            StackLayout stackLayout = (StackLayout) ( (Composite) control ).getLayout();
            // DEFINE_BATCH_TEST never reaches here. Any mode without its own form falls back to
            // the execute form.
            switch( mode ) {
            case EXECUTE_TEST :
                stackLayout.topControl = form1;
                break;
            case GENERATE_BATCH_REPORT :
                stackLayout.topControl = form2;
                break;
            case GENERATE_PLANNING_COVERAGE_REPORT :
                stackLayout.topControl = form4;
                break;
            case GENERATE_EXECUTION_COVERAGE_REPORT :
                stackLayout.topControl = form5;
                break;
            case GENERATE_TEST_REPORT :
                stackLayout.topControl = form3;
                break;
            default:
                stackLayout.topControl = form1;
                break;
            }
        }

        // For EXECUTE_TEST only the instrumentation types that fit the test types of the included
        // modules are offered. In every other mode all types are offered.
        if( mode == ExecutionOperation.EXECUTE_TEST ) {
            Set<TestType> testTypes = new HashSet<TestType>();
            for( Module module : settings.getModules() ) {
                testTypes.add( module.getTestType() );
            }
            availableInstrumentationTypes.addAll( InstrumentationType.getInstrumentationTypes( testTypes ) );
        } else {
            availableInstrumentationTypes.addAll( Arrays.asList( InstrumentationType.values() ) );
        }
        instrumentationTypeViewer.setInput( availableInstrumentationTypes );

        // The options tables show the dialog's own lists, so ticks go straight into those
        // ReportOption objects.
        batchReportArgumentsViewer.setInput( batchReportOptions );
        testReportArgumentsViewer.setInput( testReportOptions );
        executionCoverageReportArgumentsViewer.setInput( executionCoverageReportOptions );
        planningCoverageReportArgumentsViewer.setInput( planningCoverageReportOptions );

        // Requirements, test means and validation matrices are loaded only in modes that can
        // produce a coverage report. In the other modes those viewers have no input and
        // validationMatricesAvailable stays false.
        if( mode == ExecutionOperation.DEFINE_BATCH_TEST
                || mode == ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT
                || mode == ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT ) {
            // The current project's ITE proxy is unwrapped to the delegate project that the ITE
            // services query.
            com.obbebex.ite.model.project.api.Project iteProject = ( (ProjectProxy) project.getIteProxy() ).getDelegate();
            ValidationMatrixService validationMatrixService = Services.require( ValidationMatrixService.class );
            List<? extends ValidationMatrix> validationMatrices = validationMatrixService
                    .getValidationMatrixes( iteProject );
            validationMatricesAvailable = !validationMatrices.isEmpty();
            RequirementDocumentService requirementDocumentService = Services
                    .require( RequirementDocumentService.class );
            List<? extends RequirementDocument> requirements = requirementDocumentService
                    .getRequirementDocuments( iteProject );
            executionCoverageRequirementsViewer.setInput( requirements );
            planningCoverageRequirementsViewer.setInput( requirements );
            TestMeanService testMeanService = Services.require( TestMeanService.class );
            List<? extends TestMean> testMeans = testMeanService.getAllTestMeans( iteProject );
            executionCoverageTestMeansViewer.setInput( testMeans );
            planningCoverageTestMeansViewer.setInput( testMeans );
        }

        if( isAdvancedMode ) {
            operationsViewer.getControl().setFocus();
        }

        // Listens only for LOCK events on tree items, so the tree refreshes when lock state
        // changes. close() removes the listener.
        EventFilter filter = new EventFilterBuilder().types(TessyEvent.LOCK).classes(TessyTreeItem.class).build();
        eventService.addBatchListener( testObjectEventListener, filter );

        ValidationListener validationListener = new ValidationListener();
        // Only advanced mode lets operations and test objects change, so only then do those
        // changes revalidate.
        if( mode == ExecutionOperation.DEFINE_BATCH_TEST ) {
            operationsViewer.addSelectionChangedListener( validationListener );
            testObjectSelectionProvider.addSelectionChangedListener( validationListener );
        }
        if( mode == ExecutionOperation.DEFINE_BATCH_TEST || mode == ExecutionOperation.EXECUTE_TEST ) {
            checkInterfaceButton.addSelectionListener( validationListener );
            generateDriverButton.addSelectionListener( validationListener );
            runButton.addSelectionListener( validationListener );
            compileLinkButton.addSelectionListener( validationListener );
        }
        if( mode == ExecutionOperation.DEFINE_BATCH_TEST || mode == ExecutionOperation.GENERATE_BATCH_REPORT ) {
            batchReportFileNameText.addModifyListener( validationListener );
        }
        if( mode == ExecutionOperation.DEFINE_BATCH_TEST || mode == ExecutionOperation.GENERATE_TEST_REPORT ) {
            testReportFileNameText.addModifyListener( validationListener );
        }
        if( mode == ExecutionOperation.DEFINE_BATCH_TEST
                || mode == ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT ) {
            executionCoverageReportFileNameText.addModifyListener( validationListener );
            executionCoverageRequirementsViewer.addCheckStateListener( validationListener );
            executionCoverageTestMeansViewer.addCheckStateListener( validationListener );
        }
        if( mode == ExecutionOperation.DEFINE_BATCH_TEST
                || mode == ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT ) {
            planningCoverageReportFileNameText.addModifyListener( validationListener );
            planningCoverageRequirementsViewer.addCheckStateListener( validationListener );
            planningCoverageTestMeansViewer.addCheckStateListener( validationListener );
        }

        // Returns the parent, which now contains the form, as the dialog area.
        return parent;
    }

    /**
     * Static and event cleanup happens only when the base class actually closed the dialog.
     */
    @Override
    public boolean close()
    {
        boolean isClosed = super.close();
        if( isClosed ) {
            instance = null;
            eventService.removeBatchListener( testObjectEventListener );
        }
        return isClosed;
    }

    /**
     * Paints the button bar and its parent white to match the forms above.
     */
    @Override
    protected Control createButtonBar( Composite parent )
    {
        Control buttonBar = super.createButtonBar( parent );
        buttonBar.setBackground( ColorDescriptor.WHITE.getColor() );
        parent.setBackground( ColorDescriptor.WHITE.getColor() );
        return buttonBar;
    }

    /**
     * DEFINE_BATCH_TEST shows Execute and Close, EXECUTE_TEST shows Execute, and the report modes
     * show Generate. Any other mode keeps OK and Cancel.
     */
    @Override
    protected void createButtonsForButtonBar( Composite parent )
    {
        String okLabel = "OK";
        String cancelLabel = "Cancel";
        switch( mode ) {
        case DEFINE_BATCH_TEST :
            okLabel = "Execute";
            cancelLabel = "Close";
            break;
        case EXECUTE_TEST :
            okLabel = "Execute";
            break;
        case GENERATE_BATCH_REPORT :
        case GENERATE_PLANNING_COVERAGE_REPORT :
        case GENERATE_EXECUTION_COVERAGE_REPORT :
        case GENERATE_TEST_REPORT :
            okLabel = "Generate";
            break;
        default:
            break;
        }
        createButton( parent, IDialogConstants.OK_ID, okLabel, true );
        createButton( parent, IDialogConstants.CANCEL_ID, cancelLabel, false );
    }

    /**
     * The settings are read from the widgets before super.okPressed() closes the dialog and
     * disposes them. The batch directory is then saved to the preferences.
     */
    @Override
    protected void okPressed()
    {
        applyExecutionSettings();
        savePreferences();
        super.okPressed();
    }

    /**
     * The mode's enum constant name, handed to the base dialog.
     */
    @Override
    protected String getDialogMode()
    {
        return mode.toString();
    }

    /**
     * Deferred with asyncExec so it runs after the current event is fully handled and the widgets
     * hold their new state. The shell check covers a dialog closed in the meantime. Both WARNING
     * and ERROR are shown as an error and disable OK. Any lower severity clears the message and
     * enables OK.
     */
    private void validate()
    {
        getShell().getDisplay().asyncExec( new Runnable()
        {
            public void run()
            {
                Shell shell = getShell();
                if( shell == null || shell.isDisposed() ) {
                    return;
                }
                IStatus status = new ExecutionValidator( settingsAdapter ).validate();

                // Both messages are cleared first, so an error fixed by the last change
                // disappears.
                messageClient.setWarningMessage( null );
                messageClient.setErrorMessage( null );
                int severity = status.getSeverity();
                boolean validationFailed = severity == IStatus.WARNING || severity == IStatus.ERROR;
                if( validationFailed ) {
                    messageClient.setErrorMessage( status.getMessage() );
                }
                getButton( IDialogConstants.OK_ID ).setEnabled( !validationFailed );
            }
        } );
    }

    /**
     * Copies everything the adapter reads from the widgets into the caller's settings object.
     */
    private void applyExecutionSettings()
    {
        executionService.copyExecutionSettings( settingsAdapter, settings );
    }

    /**
     * Only the batch file directory is restored. It is the start folder for the open and save
     * dialogs.
     */
    private void loadPreferences()
    {
        IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
        tbsDirectory = preferences.getString( "preferences.execution.batchDirectory" );
    }

    private void savePreferences()
    {
        IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
        preferences.setValue( "preferences.execution.batchDirectory", tbsDirectory );
    }

    /**
     * Loads a .tbs file into the widgets. A cancelled dialog or a path that is not an existing
     * file returns quietly.
     */
    private void openFile()
    {
        FileDialog dialog = FileDialogs.newOpenFileDialog( tbsDirectory );
        dialog.setFilterExtensions( new String[]{"*.tbs"} );
        dialog.setFilterNames( new String[]{"TBS files"} );
        String fileName = dialog.open();
        if( fileName == null ) {
            return;
        }
        File file = new File( fileName );
        if( !file.isFile() ) {
            return;
        }
        ExecutionSettings settings = executionService.loadExecutionSettings( file );
        executionService.copyExecutionSettings( settings, settingsAdapter );
        // initialCoverage must be replaced before updateInstrumentation. Otherwise
        // showInitialCoverageSelection would reset the checkboxes to the coverage of the settings
        // the dialog opened with.
        settingsAdapter.setInitialCoverage( settings.getCoverageTypes() );
        instrumentationListener.updateInstrumentation();
        // Cleared again because the loaded file may name test means while the project has no
        // validation matrices.
        if( !validationMatricesAvailable ) {
            List<TestMean> testMeans = Collections.emptyList();
            settingsAdapter.setPlanningCoverageReportTestMeans( testMeans );
            settingsAdapter.setExecutionCoverageReportTestMeans( testMeans );
        }
        setFile( file );
    }

    /**
     * Save As, or a save with no current batch file, asks for a file name; otherwise the current
     * file is overwritten. A missing file is created together with its parent folders, and a
     * failure shows an error and saves nothing.
     */
    private void saveFile( boolean showDialog )
    {
        String fileName;
        if( showDialog || tbsFile == null ) {
            FileDialog dialog = FileDialogs.newSaveFileDialog( tbsDirectory );
            dialog.setFilterExtensions( new String[]{"*.tbs"} );
            dialog.setFilterNames( new String[]{"TBS file"} );
            dialog.setOverwrite( true );
            fileName = dialog.open();
            if( fileName == null ) {
                return;
            }
        } else {
            fileName = tbsFile;
        }
        File file = new File( fileName );
        if( !file.isFile() ) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch( IOException e ) {
                MessageDialog.openError( getShell(), "Save Batch File", String.format( "Could not create file \"%s\"",
                        fileName ) );
                return;
            }
        }
        // Takes a snapshot of the current widget state as a separate ExecutionSettings object for
        // writing.
        ExecutionSettings settings = executionService.copyExecutionSettings( settingsAdapter );
        executionService.saveExecutionSettings( settings, file );
        setFile( file );
    }

    /**
     * A null file clears tbsFile but keeps tbsDirectory. A real file sets both, so the next file
     * dialog starts in that folder.
     */
    private void setFile( File file )
    {
        if( file == null ) {
            tbsFile = null;
        } else {
            tbsFile = file.getAbsolutePath();
            tbsDirectory = file.getParent();
        }
        String label;
        if( tbsFile == null ) {
            label = "No batch file selected";
        } else {
            label = String.format( "Selected batch file: \"%s\"", tbsFile );
        }
        tbsFileLabel.setText( label );
    }

    /**
     * Returns the section's client composite, not the Section, so callers add their controls
     * inside the titled area.
     */
    private static Composite createSection( FormToolkit toolkit, Composite parent, GridLayout layout,
            GridData layoutData, String title )
    {
        Section section = toolkit.createSection( parent, Section.TITLE_BAR | Section.EXPANDED );
        section.setLayoutData( layoutData );
        section.setText( title );
        Composite client = toolkit.createComposite( section );
        client.setLayout( layout );
        client.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        section.setClient( client );
        return client;
    }

    /**
     * Read-only, so only listed instrumentation types can be chosen.
     */
    private static ComboViewer createComboViewer( Composite parent )
    {
        ComboViewer viewer = new ComboViewer( parent, SWT.READ_ONLY );
        viewer.getControl().setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        viewer.setContentProvider( ArrayContentProvider.getInstance() );
        viewer.setLabelProvider( new LabelProvider() );
        return viewer;
    }

    /**
     * Zero margins align the chooser's field with the other sections. Each chooser gets its own
     * FileChooserListener.
     */
    private static FileChooser createFileChooser( Composite parent, FileChooser.Type type )
    {
        FileChooser fileChooser = new FileChooser( parent, type );
        fileChooser.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        Composite fileChooserComposite = fileChooser.getControl();
        GridLayoutFactory.createFrom( (GridLayout) fileChooserComposite.getLayout() ).margins( 0, 0 ).applyTo(
                fileChooserComposite );
        fileChooser.addFileListener( new FileChooserListener( fileChooser ) );
        return fileChooser;
    }

    /**
     * The table shows and changes the ReportOption objects themselves, through the check state
     * provider and listener above.
     */
    private static CheckboxTableViewer createReportArgumentsSection( FormToolkit toolkit, Composite parent )
    {
        Composite section = createSection( toolkit, parent, new GridLayout(), new GridData( GridData.FILL_BOTH ),
                "Report Options" );
        Table table = toolkit.createTable( section, SWT.CHECK | SWT.SINGLE | SWT.BORDER );
        table.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        CheckboxTableViewer viewer = new CheckboxTableViewer( table );
        viewer.setContentProvider( ArrayContentProvider.getInstance() );
        viewer.setLabelProvider( new ReportArgumentsLabelProvider() );
        viewer.setCheckStateProvider( new ReportArgumentsCheckStateProvider() );
        viewer.addCheckStateListener( new ReportArgumentsCheckStateListener() );
        return viewer;
    }

    private static CheckboxTableViewer createRequirementsViewer( FormToolkit toolkit, Composite parent )
    {
        Composite section = createSection( toolkit, parent, new GridLayout(), new GridData( GridData.FILL_BOTH ),
                "Requirements" );
        Table table = toolkit.createTable( section, SWT.CHECK | SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL
                | SWT.V_SCROLL );
        table.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        CheckboxTableViewer viewer = new CheckboxTableViewer( table );
        viewer.setContentProvider( ArrayContentProvider.getInstance() );
        viewer.setLabelProvider( new RequirementsLabelProvider() );
        return viewer;
    }

    private static CheckboxTableViewer createTestMeansViewer( FormToolkit toolkit, Composite parent )
    {
        Composite section = createSection( toolkit, parent, new GridLayout(), new GridData( GridData.FILL_HORIZONTAL ),
                "Test Means" );
        Table table = toolkit.createTable( section, SWT.CHECK | SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL
                | SWT.V_SCROLL );
        table.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        CheckboxTableViewer viewer = new CheckboxTableViewer( table );
        viewer.setContentProvider( ArrayContentProvider.getInstance() );
        viewer.setLabelProvider( new TestMeansLabelProvider() );
        return viewer;
    }

    /**
     * An ExecutionSettings view over the dialog's widgets. Getters read controls and setters write
     * them. Values without a widget are read from the delegate, which is the caller's settings,
     * and their setters do nothing. It may only be built after createDialogArea has created every
     * control.
     */
    private class ExecutionSettingsAdapter implements ExecutionSettings
    {
        private final ExecutionSettings delegate;
        /**
         * The coverage from the dialog's settings or the last loaded file. It is shown when
         * preselected coverage is off and returned by getCoverageTypes when it is on.
         */
        private Set<CoverageType> initialCoverage;

        public ExecutionSettingsAdapter( ExecutionSettings settings )
        {
            this.delegate = settings;
            // Fills the widgets from the caller's settings through this adapter's setters.
            executionService.copyExecutionSettings( settings, this );
            setInitialCoverage( settings.getCoverageTypes() );
        }

        public Set<CoverageType> getInitialCoverage()
        {
            return initialCoverage;
        }

        public void setInitialCoverage( Collection<CoverageType> coverageTypes )
        {
            // Copied into a new set, so coverageTypes must not be null.
            this.initialCoverage = new HashSet<CoverageType>( coverageTypes );
        }

        /**
         * The operations whose rows are checked, in table order.
         */
        public List<ExecutionOperation> getOperations()
        {
            return getCheckedElements( operationsViewer, ExecutionOperation.class );
        }

        public void setOperation( ExecutionOperation operation, boolean value )
        {
            operationsViewer.setChecked( operation, value );
            updateOperationSelection();
        }

        /**
         * Keeps the current row selected when there is one. Otherwise it selects the first checked
         * operation, or EXECUTE_TEST when none is checked. Example: with nothing selected and only
         * the test report checked, that row becomes selected.
         */
        private void updateOperationSelection()
        {
            List<ExecutionOperation> operations = getOperations();
            ExecutionOperation selectedOperation = UI.getSelectedElement( operationsViewer.getSelection(),
                    ExecutionOperation.class );
            ExecutionOperation operationToSelect;
            if( selectedOperation == null ) {
                if( operations.isEmpty() ) {
                    operationToSelect = ExecutionOperation.EXECUTE_TEST;
                } else {
                    operationToSelect = operations.get( 0 );
                }
            } else {
                operationToSelect = selectedOperation;
            }
            operationsViewer.setSelection( new StructuredSelection( operationToSelect ) );
        }

        @Override
        public boolean getExecuteTest()
        {
            return getOperations().contains( ExecutionOperation.EXECUTE_TEST );
        }

        @Override
        public void setExecuteTest( boolean executeTest )
        {
            setOperation( ExecutionOperation.EXECUTE_TEST, executeTest );
        }

        @Override
        public boolean getGenerateBatchReport()
        {
            return getOperations().contains( ExecutionOperation.GENERATE_BATCH_REPORT );
        }

        @Override
        public void setGenerateBatchReport( boolean generateBatchReport )
        {
            setOperation( ExecutionOperation.GENERATE_BATCH_REPORT, generateBatchReport );
        }

        @Override
        public boolean getGenerateTestReport()
        {
            return getOperations().contains( ExecutionOperation.GENERATE_TEST_REPORT );
        }

        @Override
        public void setGenerateTestReport( boolean generateTestReport )
        {
            setOperation( ExecutionOperation.GENERATE_TEST_REPORT, generateTestReport );
        }

        @Override
        public boolean getGenerateExecutionCoverageReport()
        {
            return getOperations().contains( ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT );
        }

        @Override
        public void setGenerateExecutionCoverageReport( boolean generateExecutionCoverageReport )
        {
            setOperation( ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT, generateExecutionCoverageReport );
        }

        @Override
        public boolean getGeneratePlanningCoverageReport()
        {
            return getOperations().contains( ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT );
        }

        @Override
        public void setGeneratePlanningCoverageReport( boolean generatePlanningCoverageReport )
        {
            setOperation( ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT, generatePlanningCoverageReport );
        }

        /**
         * In advanced mode these are the checked, non-grayed tree items. Otherwise they are the
         * caller's original elements.
         */
        public List<TessyTreeItem> getElements()
        {
            ISelection selection = testObjectSelectionProvider.getSelection();
            return UI.getSelectedElements( selection, TessyTreeItem.class );
        }

        public void setElements( Collection<? extends TessyTreeItem> elements )
        {
            // Null clears all checks.
            ISelection selection = ( elements == null )
            ? StructuredSelection.EMPTY
            : new StructuredSelection( elements.toArray() );
            testObjectSelectionProvider.setSelection( selection );
        }
        
        public boolean getSortElements() {
            return delegate.getSortElements();
        }

        public void setSortElements( boolean sortElements ) {
        }
        
        @Override
        public String getTemplatePath()
        {
            return delegate.getTemplatePath();
        }

        @Override
        public void setTemplatePath( String absolutePath )
        {
            
        }

        @Override
        public String getTestOverviewReportTemplate()
        {
            return delegate.getTestOverviewReportTemplate();
        }

        @Override
        public String getTestDetailsReportTemplate()
        {
            return delegate.getTestDetailsReportTemplate();
        }
        
        @Override
        public String getCoverageReportTemplate()
        {
            return delegate.getCoverageReportTemplate();
        }
        
        @Override
        public String getLogoImage()
        {
            return delegate.getLogoImage();
        }
        

        @Override
        public void setLogoImage( String absolutePath )
        {
        }

        
        /**
         * Pushes the current selection into the delegate before asking it to resolve test objects.
         * The caller's settings object therefore changes on every call, even if the dialog is
         * later cancelled.
         */
        public List<TestObject> getTestObjects()
        {
            delegate.setElements( getElements() );
            return delegate.getTestObjects();
        }

        
        public List<Module> getModules()
        {
            delegate.setElements( getElements() );
            return delegate.getModules();
        }

        
        /**
         * The intersection of the module's test objects with the included ones, in the module's
         * order. Example: module [A, B, C] with A and C included gives [A, C].
         */
        public List<TestObject> getTestObjects( Module module )
        {
            List<TestObject> testObjects = new ArrayList<TestObject>( module.getTestObjects() );
            testObjects.retainAll( getTestObjects() );
            return testObjects;
        }

        
        /**
         * Always all test cases of the test object. A test case choice cannot be set here.
         */
        public List<TestItem<?>> getTestCases( TestObject testObject )
        {
            return testObject.getTestCaseList();
        }

        
        public void setTestCases( TestObject testObject, Collection<? extends TestItem<?>> testCases )
        {
        }

        
        /**
         * Fixed to false. This dialog always uses an explicit instrumentation type.
         */
        public boolean useDefaultInstrumentation()
        {
            return false;
        }

        
        public void setUseDefaultInstrumentation( boolean flag )
        {
        }

        
        public boolean useDefaultCoverage()
        {
            return defaultCoverageButton.getSelection();
        }

        
        /**
         * Refreshes the coverage rows at once, so the derived or initial selection appears with
         * the new checkbox state.
         */
        public void setUseDefaultCoverage( boolean flag )
        {
            defaultCoverageButton.setSelection( flag );
            instrumentationListener.updateInstrumentation();
        }

        
        public boolean useDefaultCoveragePerTestObject()
        {
            return delegate.useDefaultCoveragePerTestObject();
        }

        
        public void setUseDefaultCoveragePerTestObject( boolean flag )
        {
        }

        
        /**
         * Null when nothing is selected in the combo.
         */
        public InstrumentationType getInstrumentationType()
        {
            return UI.getSelectedElement( instrumentationTypeViewer.getSelection(), InstrumentationType.class );
        }

        
        /**
         * A type missing from the combo's list is replaced: TESTOBJECT_ONLY becomes
         * CALLED_FUNCTIONS and anything else becomes NONE. type must not be null, because contains
         * on the TreeSet throws for null.
         */
        public void setInstrumentationType( InstrumentationType type )
        {
            InstrumentationType selectedType;
            if( !availableInstrumentationTypes.contains( type ) ) {
                if( type == InstrumentationType.TESTOBJECT_ONLY ) {
                    selectedType = InstrumentationType.CALLED_FUNCTIONS;
                } else {
                    selectedType = InstrumentationType.NONE;
                }
            } else {
                selectedType = type;
            }
            instrumentationTypeViewer.setSelection( new StructuredSelection( selectedType ) );
        }

        
        /**
         * With preselected coverage on, the stored initialCoverage set itself is returned, not a
         * copy. Otherwise it returns a fresh set of the ticked types.
         */
        public Set<CoverageType> getCoverageTypes()
        {
            Set<CoverageType> types = new HashSet<CoverageType>();
            if( useDefaultCoverage() ) {
                return initialCoverage;
            }
            for( Map.Entry<CoverageType, Button> entry : coverageTypeButtons.entrySet() ) {
                CoverageType type = entry.getKey();
                Button button = entry.getValue();
                if( button.getSelection() ) {
                    types.add( type );
                }
            }
            return types;
        }

        
        public void setCoverageTypes( Collection<CoverageType> coverageTypes )
        {
            // Null unticks every checkbox. Types without a checkbox are ignored.
            if( coverageTypes == null ) {
                coverageTypes = Collections.emptySet();
            }
            for( Map.Entry<CoverageType, Button> entry : coverageTypeButtons.entrySet() ) {
                CoverageType type = entry.getKey();
                Button button = entry.getValue();
                button.setSelection( coverageTypes.contains( type ) );
            }
        }

        
        public boolean getCompileLink()
        {
            return compileLinkButton.getSelection();
        }

        
        public void setCompileLink( boolean compileLink )
        {
            compileLinkButton.setSelection( compileLink );
        }

        
        public boolean getCheckInterface()
        {
            return checkInterfaceButton.getSelection();
        }

        
        public void setCheckInterface( boolean checkInterface )
        {
            checkInterfaceButton.setSelection( checkInterface );
        }

        public boolean getGenerateDriver()
        {
            return generateDriverButton.getSelection();
        }

        public void setGenerateDriver( boolean generateDriver )
        {
            generateDriverButton.setSelection( generateDriver );
        }

        public boolean getRun()
        {
            return runButton.getSelection();
        }

        public void setRun( boolean run )
        {
            runButton.setSelection( run );
        }

        
        /**
         * Null means the option was not offered, because the dialog was not opened for a test
         * object in EXECUTE_TEST mode.
         */
        public Boolean getTestCasesSeparately()
        {
            if( !enableTestCasesSeparately ) {
                return null;
            }
            return testCasesSeparatelyButton.getSelection();
        }

        
        /**
         * Null leaves the checkbox as it is.
         */
        public void setTestCasesSeparately( Boolean testCasesSeparately )
        {
            if( testCasesSeparately != null ) {
                testCasesSeparatelyButton.setSelection( testCasesSeparately );
            }
        }

        
        public boolean getCreateNewTestRun()
        {
            return createNewTestRunButton.getSelection();
        }

        
        public void setCreateNewTestRun( boolean createNewTestRun )
        {
            createNewTestRunButton.setSelection( createNewTestRun );
        }

        public boolean getCheckSource()
        {
            return delegate.getCheckSource();
        }

        public void setCheckSource( boolean checkSource )
        {
        }

        /**
         * False whenever the debugger section is hidden, even if the button was ticked by loaded
         * settings.
         */
        public boolean getDefineBreakpoint()
        {
            if( enableDefineBreakpoint && defineBreakpointButton.getSelection() ) {
                return true;
            }
            return false;
        }

        public void setDefineBreakpoint( boolean defineBreakpoint )
        {
            defineBreakpointButton.setSelection( defineBreakpoint );
        }

        
        /**
         * The chooser's text may still hold a "$(" variable path, because FileChooserListener
         * collapses picked paths.
         */
        public String getBatchReportDirectory()
        {
            return batchReportDirectoryChooser.getFileName();
        }

        
        public void setBatchReportDirectory( String directory )
        {
            setReportDirectory( batchReportDirectoryChooser, directory );
        }

        
        public String getBatchReportFileNamePattern()
        {
            return batchReportFileNameText.getText();
        }

        
        public void setBatchReportFileNamePattern( String pattern )
        {
            // Only null falls back to the default pattern. An empty string is kept as it is.
            setReportFileNamePattern( batchReportFileNameText, pattern, "TESSY_OverviewReport_$(DATETIME)" );
        }

        
        public List<ReportOption> getBatchReportOptions()
        {
            return new ArrayList<ReportOption>( batchReportOptions );
        }

        
        public void setBatchReportOptions( Collection<? extends ReportOption> options )
        {
            setReportArguments( batchReportArgumentsViewer, options, batchReportOptions );
        }

        
        /**
         * Always the single active test run of the test object. setTestRuns does nothing.
         */
        public List<TestRun> getTestRuns( TestObject testObject )
        {
            return Arrays.asList( testObject.getActiveTestRun() );
        }

        
        public void setTestRuns( TestObject testObject, Collection<? extends TestRun> testRuns )
        {
        }

        
        public String getTestReportDirectory()
        {
            return testReportDirectoryChooser.getFileName();
        }

        
        public void setTestReportDirectory( String directory )
        {
            setReportDirectory( testReportDirectoryChooser, directory );
        }

        
        public String getTestReportFileNamePattern()
        {
            return testReportFileNameText.getText();
        }

        
        public void setTestReportFileNamePattern( String pattern )
        {
            setReportFileNamePattern( testReportFileNameText, pattern,
                    "TESSY_DetailsReport_$(TESTOBJECT)_$(DATETIME)" );
        }

        
        public List<ReportOption> getTestReportOptions()
        {
            return new ArrayList<ReportOption>( testReportOptions );
        }

        
        public void setTestReportOptions( Collection<? extends ReportOption> options )
        {
            setReportArguments( testReportArgumentsViewer, options, testReportOptions );
        }

        
        public String getExecutionCoverageReportDirectory()
        {
            return executionCoverageReportDirectoryChooser.getFileName();
        }

        
        public void setExecutionCoverageReportDirectory( String directory )
        {
            setReportDirectory( executionCoverageReportDirectoryChooser, directory );
        }

        
        public String getExecutionCoverageReportFileNamePattern()
        {
            return executionCoverageReportFileNameText.getText();
        }

        
        public void setExecutionCoverageReportFileNamePattern( String pattern )
        {
            setReportFileNamePattern( executionCoverageReportFileNameText, pattern,
                    "TESSY_RequirementExecutionCoverageReport_$(DATETIME)" );
        }

        
        public List<ReportOption> getExecutionCoverageReportOptions()
        {
            return new ArrayList<ReportOption>( executionCoverageReportOptions );
        }

        
        public void setExecutionCoverageReportOptions( Collection<? extends ReportOption> options )
        {
            setReportArguments( executionCoverageReportArgumentsViewer, options, executionCoverageReportOptions );
        }

        
        public List<RequirementDocument> getExecutionCoverageReportRequirements()
        {
            return getCheckedElements( executionCoverageRequirementsViewer, RequirementDocument.class );
        }

        
        public void setExecutionCoverageReportRequirements( Collection<? extends RequirementDocument> requirements )
        {
            // requirements must not be null. Elements that are not in the viewer's input are not
            // shown as checked.
            executionCoverageRequirementsViewer.setCheckedElements( requirements.toArray() );
        }

        
        public List<TestMean> getExecutionCoverageReportTestMeans()
        {
            return getCheckedElements( executionCoverageTestMeansViewer, TestMean.class );
        }

        
        public void setExecutionCoverageReportTestMeans( Collection<? extends TestMean> testMeans )
        {
            executionCoverageTestMeansViewer.setCheckedElements( testMeans.toArray() );
        }

        
        public String getPlanningCoverageReportDirectory()
        {
            return planningCoverageReportDirectoryChooser.getFileName();
        }

        
        public void setPlanningCoverageReportDirectory( String directory )
        {
            setReportDirectory( planningCoverageReportDirectoryChooser, directory );
        }

        
        public String getPlanningCoverageReportFileNamePattern()
        {
            return planningCoverageReportFileNameText.getText();
        }

        
        public void setPlanningCoverageReportFileNamePattern( String pattern )
        {
            setReportFileNamePattern( planningCoverageReportFileNameText, pattern,
                    "TESSY_RequirementPlanningCoverageReport_$(DATETIME)" );
        }

        
        public List<ReportOption> getPlanningCoverageReportOptions()
        {
            return new ArrayList<ReportOption>( planningCoverageReportOptions );
        }

        
        public void setPlanningCoverageReportOptions( Collection<? extends ReportOption> options )
        {
            setReportArguments( planningCoverageReportArgumentsViewer, options, planningCoverageReportOptions );
        }

        
        public List<RequirementDocument> getPlanningCoverageReportRequirements()
        {
            return getCheckedElements( planningCoverageRequirementsViewer, RequirementDocument.class );
        }

        
        public void setPlanningCoverageReportRequirements( Collection<? extends RequirementDocument> requirements )
        {
            planningCoverageRequirementsViewer.setCheckedElements( requirements.toArray() );
        }

        
        public List<TestMean> getPlanningCoverageReportTestMeans()
        {
            return getCheckedElements( planningCoverageTestMeansViewer, TestMean.class );
        }

        
        public void setPlanningCoverageReportTestMeans( Collection<? extends TestMean> testMeans )
        {
            planningCoverageTestMeansViewer.setCheckedElements( testMeans.toArray() );
        }

        /**
         * Leaves the chooser alone when it already holds the value. Null or empty falls back to
         * the fixed variable prefix followed by the platform separator and "report".
         */
        private void setReportDirectory( FileChooser fileChooser, String directory )
        {
            if( fileChooser.getFileName().equals( directory ) ) {
                return;
            }
            String newDirectory = ( directory == null || directory.isEmpty() ) ? "$(TESSY_TESTAREA)" + File.separator + "report" : directory;
            fileChooser.setFileName( newDirectory );
        }

        /**
         * A null pattern uses the report type's default. setText is skipped when the field already
         * shows the value.
         */
        private void setReportFileNamePattern( Text text, String pattern, String defaultPattern )
        {
            String newPattern = ( pattern == null ) ? defaultPattern : pattern;
            if( text.getText().equals( newPattern ) ) {
                return;
            }
            text.setText( newPattern );
        }

        /**
         * Copies values into the dialog's own option objects by matching keys. The first matching
         * argument wins, options without a match keep their value, and arguments with no matching
         * option are ignored. Example: input keys [a, b] and arguments {b=true} change only b.
         * Each changed row is refreshed so its check box shows the value.
         */
        private void setReportArguments( CheckboxTableViewer viewer, Collection<? extends ReportOption> arguments,
                Collection<? extends ReportOption> input )
        {
            if( viewer == null || arguments == null || input == null ) {
                return;
            }
            for( ReportOption option : input ) {
                for( ReportOption argument : arguments ) {
                    if( option.getKey().equals( argument.getKey() ) ) {
                        option.setValue( argument.getValue() );
                        viewer.update( option, null );
                        break;
                    }
                }
            }
        }

        /**
         * Wraps the checked elements in a selection so UI.getSelectedElements can filter them down
         * to the requested type.
         */
        private <T> List<T> getCheckedElements( CheckboxTableViewer viewer, Class<T> type )
        {
            ISelection selection = new StructuredSelection( viewer.getCheckedElements() );
            return UI.getSelectedElements( selection, type );
        }
    }
}
