/*
 * Lets the user edit the current project's coverage configuration: a table of coverage selections
 * with a name, a user-defined flag, a test type and one checkbox column per coverage type, plus a
 * combo that picks the project's default selection. Table edits change CoverageSelectionData
 * working copies only. save() then writes modified copies and deletions into the configuration and
 * sets the project's selection; it runs on OK, on Apply, and from Export when the user confirms.
 * Restore Defaults and Import write straight to the configuration and then reload the working
 * copies. initConfiguration must run before initProject, because the combo's entries are built
 * from the table's rows.
 */
package com.obbebex.tessy.ui.preferences.pages;

import com.obbebex.tessy.model.common.api.CoverageConfiguration;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.ui.commons.dialog.FileDialogs;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.icons.common.Icon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CoveragePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Java runs field initializers in textual order, so the project is fetched before the
     * configuration field below reads from it; both are read once, when the page is constructed.
     */
    private final Project project = TessyProject.getCurrent();

    private final CoverageConfiguration configuration = project.getCoverageConfiguration();

    /**
     * Working copies shown in the table; this set is itself the table input, so adding or removing
     * rows followed by refresh() updates the table. CoverageSelectionData does not override equals
     * or hashCode, so membership here is by object identity.
     */
    private final Set<CoverageSelectionData> coverageSelections = new HashSet<CoverageSelectionData>();
    /**
     * Rows the user deleted since the last reload or save; their delegates leave the configuration
     * only in saveConfiguration, and the set is emptied after that and on every reload.
     */
    private final Set<CoverageSelectionData> removedCoverageSelections = new HashSet<CoverageSelectionData>();

    private ComboViewer comboViewer;
    private TableViewer tableViewer;

    private Button addButton;
    private Button deleteButton;

    private Button importButton;
    private Button exportButton;

    /**
     * Builds the info line, the project default combo, the selection table with its Create/Delete
     * buttons, and the Import/Export buttons. initControls and updateControls run last because
     * both read the viewers and deleteButton, which must already exist.
     */
    @Override
    protected Control createContents(Composite parent) {
        parent.setLayout(new GridLayout());

        Composite messageComposite = new Composite(parent, SWT.NONE);
        messageComposite.setLayout(new GridLayout(2, false));
        messageComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label messageImage = new Label(messageComposite, SWT.NONE);
        messageImage.setLayoutData(new GridData());
        messageImage.setImage(Icon.INFORMATION.getImage());

        Label messageText = new Label(messageComposite, SWT.NONE);
        messageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        messageText
                .setText("These settings are saved individually for each project and are persistent across different workspaces for that project.");

        Group projectGroup = new Group(parent, SWT.NONE);
        projectGroup.setLayout(new GridLayout());
        projectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        projectGroup.setText(String.format("Default Coverage Selection for Project %s", project.getName()));

        comboViewer = new ComboViewer(projectGroup, SWT.READ_ONLY);
        GridDataFactory.defaultsFor(comboViewer.getControl()).hint(300, SWT.DEFAULT).grab(false, false)
                .applyTo(comboViewer.getControl());
        comboViewer.setContentProvider(ArrayContentProvider.getInstance());
        comboViewer.setLabelProvider(new NameLabelProvider());
        // Both viewers use the same sorter, so the combo lists NONE first, then the same order as
        // the table.
        comboViewer.setSorter(new CoverageSelectionSorter());

        Group configurationGroup = new Group(parent, SWT.NONE);
        configurationGroup.setLayout(new GridLayout());
        configurationGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        configurationGroup.setText(String.format("Coverage Selections According to Safety Standards", project
                .getName()));

        tableViewer = new TableViewer(configurationGroup, SWT.BORDER | SWT.FULL_SELECTION);
        Table table = tableViewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        // Name is editable only for user-defined rows (see NameEditingSupport.canEdit); User
        // Defined gets null editing support and is read-only.
        createTableColumn("Name", null, 300, true, new NameLabelProvider(), new NameEditingSupport(tableViewer));
        createTableColumn("User Defined", null, 100, true, new UserDefinedLabelProvider(), null);
        createTableColumn("Test Type", null, 100, true, new TestTypeLabelProvider(), new TestTypeEditingSupport(
                tableViewer));
        // One narrow, fixed-width checkbox column per CoverageType in enum order, headed by the
        // short name with the full name as tooltip.
        for (CoverageType coverageType : CoverageType.values()) {
            createTableColumn(coverageType.getShortName(), coverageType.getFullName(), 60, false,
                    new CoverageTypeLabelProvider(coverageType), new CoverageTypeEditingSupport(tableViewer,
                            coverageType));
        }
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        tableViewer.setSorter(new CoverageSelectionSorter());
        // Any change of table selection re-evaluates whether Delete is enabled.
        tableViewer.addSelectionChangedListener(new CoverageSelectionListener());

        Composite coverageSelectionButtons = new Composite(configurationGroup, SWT.NONE);
        coverageSelectionButtons.setLayout(new GridLayout(2, true));
        coverageSelectionButtons.setLayoutData(new GridData());
        addButton = new Button(coverageSelectionButtons, SWT.PUSH);
        GridDataFactory.defaultsFor(addButton).hint(80, SWT.DEFAULT).applyTo(addButton);
        addButton.setText("Create");
        addButton.setToolTipText("Create a new coverage selection");
        addButton.addSelectionListener(new AddCoverageSelectionListener());
        deleteButton = new Button(coverageSelectionButtons, SWT.PUSH);
        GridDataFactory.defaultsFor(deleteButton).hint(80, SWT.DEFAULT).applyTo(deleteButton);
        deleteButton.setText("Delete");
        deleteButton
                .setToolTipText("Delete an existing coverage selection - only user defined selections can be deleted.");
        deleteButton.addSelectionListener(new DeleteCoverageSelectionListener());

        Group importExportGroup = new Group(parent, SWT.NONE);
        importExportGroup.setLayout(new GridLayout());
        importExportGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        importExportGroup.setText("Import/Export");
        Composite importExportButtons = new Composite(importExportGroup, SWT.NONE);
        importExportButtons.setLayout(new GridLayout(2, true));
        importExportButtons.setLayoutData(new GridData());
        importButton = new Button(importExportButtons, SWT.PUSH);
        GridDataFactory.defaultsFor(importButton).hint(80, SWT.DEFAULT).applyTo(importButton);
        importButton.setText("Import...");
        importButton.setToolTipText("Import from XML file");
        importButton.addSelectionListener(new ImportListener());
        exportButton = new Button(importExportButtons, SWT.PUSH);
        GridDataFactory.defaultsFor(exportButton).hint(80, SWT.DEFAULT).applyTo(exportButton);
        exportButton.setText("Export...");
        exportButton.setToolTipText("Export to XML file");
        exportButton.addSelectionListener(new ExportListener());

        initControls();
        updateControls();

        return parent;
    }

    /**
     * Creates the SWT column, then wraps it in a TableViewerColumn that supplies text and images.
     * A null editingSupport leaves the column read-only, and a null toolTip shows no tooltip.
     */
    private void createTableColumn(String text, String toolTip, int width, boolean resizable,
            CellLabelProvider labelProvider, EditingSupport editingSupport) {
        TableColumn tableColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        tableColumn.setText(text);
        tableColumn.setToolTipText(toolTip);
        tableColumn.setWidth(width);
        tableColumn.setResizable(resizable);

        TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, tableColumn);
        tableViewerColumn.setLabelProvider(labelProvider);
        tableViewerColumn.setEditingSupport(editingSupport);
    }

    @Override
    public boolean performOk() {
        // Returns true unconditionally, so the preference dialog always accepts OK; performApply
        // reuses this, so Apply saves the same way.
        save();
        return true;
    }

    @Override
    protected void performApply() {
        performOk();
    }

    @Override
    protected void performDefaults() {
        // Answering No leaves everything unchanged. Answering Yes writes to the project and
        // configuration right away rather than on OK, and initControls then drops any unsaved
        // table edits.
        if (!MessageDialog.openQuestion(UI.getShell(), "Restore Defaults",
                "All user defined coverage selections will irreversibly be deleted, "
                        + "and all predefined coverage selections will be restored to their default settings. "
                        + "Are you sure?")) {
            return;
        }
        // The project is reset to NONE before the restore, because the dialog text states that
        // user-defined selections are deleted, and one of them could be the project's current
        // selection.
        project.setCoverageSelection(CoverageSelection.NONE);
        configuration.restoreDefaultConfiguration();
        initControls();
    }

    @Override
    public void init(IWorkbench workbench) {
        // A store whose load and save methods are empty, so the inherited preference-store
        // handling reads and writes no file; the real state lives in the project and its
        // configuration.
        setPreferenceStore(new DefaultPreferenceStore());
    }

    /**
     * Reports a change when any working copy differs from its delegate (a new, never-saved row
     * always does) or when the combo's entry wraps a different CoverageSelection object than the
     * project's current one.
     */
    private boolean isModified() {
        for (CoverageSelectionData selectionData : coverageSelections) {
            if (selectionData.isModified()) {
                return true;
            }
        }

        CoverageSelectionData coverageSelectionForProject = UI.getSelectedElement(comboViewer.getSelection(),
                CoverageSelectionData.class);
        if (coverageSelectionForProject.getDelegate() != project.getCoverageSelection()) {
            return true;
        }

        return false;
    }

    private void save() {
        // The configuration is saved first so that a new row chosen in the combo has received its
        // delegate before saveProject reads it.
        saveConfiguration();
        saveProject();
    }

    /**
     * Rows that were deleted are no longer in coverageSelections, so they are deleted but never
     * saved. Emptying removedCoverageSelections afterwards keeps a later Apply from removing the
     * same delegates again.
     */
    private void saveConfiguration() {
        for (CoverageSelectionData coverageSelection : coverageSelections) {
            if (coverageSelection.isModified()) {
                coverageSelection.save();
            }
        }

        for (CoverageSelectionData coverageSelection : removedCoverageSelections) {
            coverageSelection.delete();
        }
        removedCoverageSelections.clear();
    }

    /**
     * Returns early when the combo has no entry or the entry has no delegate. Assigns the project
     * only when the selection actually differs from the current one.
     */
    private void saveProject() {
        CoverageSelectionData selectionData = UI.getSelectedElement(comboViewer.getSelection(),
                CoverageSelectionData.class);
        if (selectionData == null) {
            return;
        }

        CoverageSelection selection = selectionData.getDelegate();
        if (selection == null) {
            return;
        }

        if (selection.equals(project.getCoverageSelection())) {
            return;
        }

        project.setCoverageSelection(selection);
    }

    private void updateControls() {
        updateDeleteButton();
    }

    /**
     * Delete is enabled as soon as one selected row is user-defined. The table is created without
     * SWT.MULTI, so in practice this checks the single selected row.
     */
    private void updateDeleteButton() {
        boolean enable = false;
        List<CoverageSelectionData> selection = UI.getSelectedElements(tableViewer.getSelection(),
                CoverageSelectionData.class);
        for (CoverageSelectionData data : selection) {
            if (data.isUserDefined()) {
                enable = true;
                break;
            }
        }
        deleteButton.setEnabled(enable);
    }

    private void initControls() {
        initConfiguration();
        initProject();
    }

    /**
     * Replaces all working copies with fresh ones read from the configuration, which discards
     * unsaved edits and pending deletions.
     */
    private void initConfiguration() {
        coverageSelections.clear();
        removedCoverageSelections.clear();
        for (CoverageSelection coverageSelection : configuration.getAllCoverageSelections()) {
            CoverageSelectionData coverageSelectionData = new CoverageSelectionData(configuration, coverageSelection);
            coverageSelections.add(coverageSelectionData);
        }
        tableViewer.setInput(coverageSelections);
        // The combo entry belongs to the replaced rows, so initProject() shows the project's again.
        comboViewer.setSelection(StructuredSelection.EMPTY);
    }

    /**
     * Called after every row add, delete or rename, and after reloads. It rebuilds the combo input
     * from the NONE sentinel plus the current rows.
     */
    private void initProject() {
        // The current entry is read before setInput, which replaces the combo's contents.
        CoverageSelectionData previous = UI.getSelectedElement(comboViewer.getSelection(),
                CoverageSelectionData.class);
        Set<CoverageSelectionData> input = new HashSet<CoverageSelectionData>();
        input.add(CoverageSelectionData.NONE);
        input.addAll(coverageSelections);
        comboViewer.setInput(input);

        // Keeps the current combo entry while it is still listed. Otherwise falls back to the
        // project's selection, or to the NONE entry when that matches no row, for example after
        // that row was deleted.
        StructuredSelection selection = new StructuredSelection(CoverageSelectionData.NONE);
        // contains() compares by identity, so a row that survives in coverageSelections keeps its
        // combo entry even after a rename.
        if (previous != null && input.contains(previous)) {
            selection = new StructuredSelection(previous);
        } else {
            CoverageSelection projectSelection = project.getCoverageSelection();
            for (CoverageSelectionData data : input) {
                if (projectSelection.equals(data.getDelegate())) {
                    selection = new StructuredSelection(data);
                    break;
                }
            }
        }
        comboViewer.setSelection(selection);
    }

    /**
     * All four load and save variants are empty, so whatever the page puts into this store stays
     * in memory only.
     */
    private static class DefaultPreferenceStore extends PreferenceStore {
        @Override
        public void load() throws IOException {
            // do nothing here
        }

        @Override
        public void load(InputStream in) throws IOException {
            // do nothing here
        }

        @Override
        public void save() throws IOException {
            // do nothing here
        }

        @Override
        public void save(OutputStream out, String header) throws IOException {
            // do nothing here
        }
    }

    /**
     * Editable copy of one CoverageSelection. The delegate constructor copies the name, test type
     * and coverage types through init(). The name constructor makes an unsaved row with no
     * delegate, test type UNIT and no coverage types.
     */
    private static class CoverageSelectionData {

        /**
         * Combo-only entry wrapping CoverageSelection.NONE with no configuration. It is never
         * placed in coverageSelections, so save() and delete() are never called on it.
         */
        public static final CoverageSelectionData NONE = new CoverageSelectionData(null, CoverageSelection.NONE);

        private final CoverageConfiguration configuration;

        // registered delegate, may be null if not yet saved
        private CoverageSelection delegate;

        private String name;
        private TestType testType;
        private final Set<CoverageType> coverageTypes;

        public CoverageSelectionData(CoverageConfiguration configuration, CoverageSelection delegate) {
            this.configuration = configuration;
            this.delegate = delegate;
            this.coverageTypes = new HashSet<CoverageType>();
            init();
        }

        public CoverageSelectionData(CoverageConfiguration configuration, String name) {
            this.configuration = configuration;
            this.name = name;
            this.testType = TestType.UNIT;
            this.coverageTypes = new HashSet<CoverageType>();
        }

        public CoverageSelection getDelegate() {
            return delegate;
        }

        /**
         * A row with no delegate yet was created with Create and therefore counts as user-defined.
         */
        public boolean isUserDefined() {
            if (delegate == null) {
                return true;
            }
            return delegate.isUserDefined();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public TestType getTestType() {
            return testType;
        }

        public void setTestType(TestType testType) {
            this.testType = testType;
        }

        /**
         * Returns a read-only view, so callers change membership only through addCoverageType and
         * removeCoverageType.
         */
        public Set<CoverageType> getCoverageTypes() {
            return Collections.unmodifiableSet(coverageTypes);
        }

        public void addCoverageType(CoverageType coverageType) {
            coverageTypes.add(coverageType);
        }

        public void removeCoverageType(CoverageType coverageType) {
            coverageTypes.remove(coverageType);
        }

        /**
         * Overwrites the copied values from the delegate, so it needs a non-null delegate; the
         * name constructor therefore does not call it.
         */
        public void init() {
            name = delegate.getName();
            testType = delegate.getTestType();
            coverageTypes.clear();
            coverageTypes.addAll(delegate.getCoverageTypes());
        }

        /**
         * Compares each copied value with the delegate's current one. The coverage-type check uses
         * Set.equals, so only membership matters, not order.
         */
        public boolean isModified() {
            if (delegate == null) {
                return true;
            }
            if (!delegate.getName().equals(name)) {
                return true;
            }
            if (!delegate.getTestType().equals(testType)) {
                return true;
            }
            if (!delegate.getCoverageTypes().equals(coverageTypes)) {
                return true;
            }
            return false;
        }

        /**
         * A new row creates its delegate in the configuration under its current name. An existing
         * delegate is renamed only if user-defined, which matches the table allowing name edits
         * only on those rows. Test type and coverage types are written in every case.
         */
        public void save() {
            if (delegate == null) {
                delegate = configuration.createCoverageSelection(name);
            } else if (delegate.isUserDefined()) {
                delegate.setName(name);
            }
            delegate.setTestType(testType);
            delegate.setCoverageTypes(coverageTypes);
        }

        /**
         * A row created and deleted before any save has no delegate, so nothing is removed from
         * the configuration for it.
         */
        public void delete() {
            if (delegate != null) {
                configuration.removeCoverageSelection(delegate);
            }
        }

    }

    /**
     * Orders non-row elements after rows, the NONE entry first, user-defined rows before
     * predefined ones, then names by String.compareTo, which is case-sensitive. Example: NONE,
     * predefined "A" and user-defined "B" sort as NONE, B, A.
     */
    private static class CoverageSelectionSorter extends ViewerSorter {

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            if (!(e1 instanceof CoverageSelectionData)) {
                return 1;
            }
            if (!(e2 instanceof CoverageSelectionData)) {
                return -1;
            }
            CoverageSelectionData data1 = (CoverageSelectionData) e1;
            CoverageSelectionData data2 = (CoverageSelectionData) e2;
            if (data1.getDelegate() == CoverageSelection.NONE) {
                return -1;
            }
            if (data2.getDelegate() == CoverageSelection.NONE) {
                return 1;
            }
            if (data1.isUserDefined() != data2.isUserDefined()) {
                if (data1.isUserDefined()) {
                    return -1;
                } else {
                    return 1;
                }
            }
            return data1.getName().compareTo(data2.getName());
        }

    }

    /**
     * Shared by the combo and the Name column; both receive only CoverageSelectionData elements.
     */
    private static class NameLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            return ((CoverageSelectionData) element).getName();
        }
    }

    private static class UserDefinedLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            if (((CoverageSelectionData) element).isUserDefined()) {
                return "Yes";
            } else {
                return "No";
            }
        }
    }

    private static class TestTypeLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            return ((CoverageSelectionData) element).getTestType().getWording();
        }
    }

    private static class CoverageTypeLabelProvider extends ColumnLabelProvider {

        private final CoverageType coverageType;

        public CoverageTypeLabelProvider(CoverageType coverageType) {
            this.coverageType = coverageType;
        }

        /**
         * No text, so the cell shows only the checked or unchecked icon returned by getImage.
         */
        @Override
        public String getText(Object element) {
            return null;
        }

        @Override
        public Image getImage(Object element) {
            if (((CoverageSelectionData) element).getCoverageTypes().contains(coverageType)) {
                return Icon.CHECKBOX_CHECKED.getImage();
            } else {
                return Icon.CHECKBOX_UNCHECKED.getImage();
            }
        }
    }

    /**
     * Declared as an inner class rather than static because setValue calls the page's initProject.
     */
    private class NameEditingSupport extends EditingSupport {

        private final TableViewer viewer;

        public NameEditingSupport(TableViewer viewer) {
            super(viewer);
            this.viewer = viewer;
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return new TextCellEditor(viewer.getTable());
        }

        @Override
        protected boolean canEdit(Object element) {
            return ((CoverageSelectionData) element).isUserDefined();
        }

        @Override
        protected Object getValue(Object element) {
            return ((CoverageSelectionData) element).getName();
        }

        /**
         * Ignores non-String values. Trims the input, so "  Foo " becomes "Foo". A blank result
         * shows an error and keeps the old name, and an unchanged name does nothing.
         */
        @Override
        protected void setValue(Object element, Object value) {
            if (!(value instanceof String)) {
                return;
            }
            String newName = ((String) value).trim();
            if (newName.isEmpty()) {
                MessageDialog.openError(UI.getShell(), "Rename", "Name must not be empty or contain only whitespaces.");
                return;
            }
            CoverageSelectionData data = (CoverageSelectionData) element;
            if (newName.equals(data.getName())) {
                return;
            }
            data.setName(newName);
            initProject(); // yes, name (and index number) must be modified for combo box too
            viewer.update(element, null);
        }

    }

    private static class TestTypeEditingSupport extends EditingSupport {

        private final TableViewer viewer;

        public TestTypeEditingSupport(TableViewer viewer) {
            super(viewer);
            this.viewer = viewer;
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            // The order of these entries defines the indexes used by getValue and setValue: 0 is
            // UNIT and 1 is COMPONENT.
            return new ComboBoxCellEditor(viewer.getTable(), new String[] { TestType.UNIT.getWording(),
                    TestType.COMPONENT.getWording() }, SWT.READ_ONLY);
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            // Any test type other than COMPONENT shows as index 0, UNIT.
            switch (((CoverageSelectionData) element).getTestType()) {
            case UNIT:
                return 0;
            case COMPONENT:
                return 1;
            default:
                return 0;
            }
        }

        @Override
        protected void setValue(Object element, Object value) {
            if (!(value instanceof Integer)) {
                return;
            }
            CoverageSelectionData data = (CoverageSelectionData) element;
            TestType testType;
            // Any index other than 0 or 1, such as -1 when the combo has no entry, leaves the row
            // unchanged.
            switch ((Integer) value) {
            case 0:
                testType = TestType.UNIT;
                break;
            case 1:
                testType = TestType.COMPONENT;
                break;
            default:
                return;
            }
            // Skipping an unchanged value avoids a needless row update.
            if (testType == data.getTestType()) {
                return;
            }
            data.setTestType(testType);
            viewer.update(element, null);
        }

    }

    /**
     * Toggles one coverage type in a row's set; every row is editable here, including predefined
     * ones.
     */
    private static class CoverageTypeEditingSupport extends EditingSupport {

        private final TableViewer viewer;
        private final CoverageType coverageType;

        public CoverageTypeEditingSupport(TableViewer viewer, CoverageType coverageType) {
            super(viewer);
            this.viewer = viewer;
            this.coverageType = coverageType;
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return new CheckboxCellEditor(viewer.getTable());
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            return ((CoverageSelectionData) element).getCoverageTypes().contains(coverageType);
        }

        @Override
        protected void setValue(Object element, Object value) {
            if (!(value instanceof Boolean)) {
                return;
            }
            CoverageSelectionData data = (CoverageSelectionData) element;
            // When the checkbox value matches the current membership nothing happens; otherwise
            // the type is added or removed and only that row is redrawn.
            boolean oldValue = data.getCoverageTypes().contains(coverageType);
            boolean newValue = ((Boolean) value).booleanValue();
            if (oldValue == newValue) {
                return;
            }
            if (newValue) {
                data.addCoverageType(coverageType);
            } else {
                data.removeCoverageType(coverageType);
            }
            viewer.update(element, null);
        }

    }

    private class CoverageSelectionListener implements ISelectionChangedListener {

        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            updateControls();
        }

    }

    private class AddCoverageSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // The new row exists only in this page until saved; save() then creates its delegate
            // under whatever name it has by then.
            CoverageSelectionData newSelection = new CoverageSelectionData(configuration, "New Coverage Selection");
            coverageSelections.add(newSelection);
            initProject(); // yes, new selection must be added to combo box too
            tableViewer.refresh();
            tableViewer.editElement(newSelection, 0); // initiate user rename
        }

    }

    private class DeleteCoverageSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Only user-defined rows are removed, and they move into removedCoverageSelections so
            // saveConfiguration can delete their delegates later. The combo is rebuilt so the
            // deleted rows leave it too.
            List<CoverageSelectionData> selectedElements = UI.getSelectedElements(tableViewer.getSelection(),
                    CoverageSelectionData.class);
            Set<CoverageSelectionData> elementsToRemove = new HashSet<CoverageSelectionData>();
            for (CoverageSelectionData data : selectedElements) {
                if (data.isUserDefined()) {
                    elementsToRemove.add(data);
                }
            }
            if (elementsToRemove.isEmpty()) {
                return;
            }
            coverageSelections.removeAll(elementsToRemove);
            removedCoverageSelections.addAll(elementsToRemove);
            initProject();
            tableViewer.refresh();
        }
    }

    private class ImportListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            FileDialog dialog = FileDialogs.newOpenFileDialog();
            dialog.setFilterExtensions(new String[] { "*.xml" });
            dialog.setFilterNames(new String[] { "XML files" });
            // open() returns null when the dialog is cancelled.
            String fileName = dialog.open();
            if (fileName == null) {
                return;
            }
            if (!MessageDialog.openQuestion(CoveragePreferencePage.this.getShell(), "Import from XML",
                    "The current configuration will be overwritten. Are you sure?")) {
                return;
            }
            File file = new File(fileName);
            try {
                // Imports straight into the configuration without waiting for OK, then reloads
                // both viewers, discarding unsaved edits. If the import throws, the reload is
                // skipped and the working copies stay as they were, while the exception message is
                // shown.
                configuration.importFromFile(file);
                initConfiguration();
                initProject();
            } catch (Exception e) {
                MessageDialog.openError(CoveragePreferencePage.this.getShell(), "Import from XML", e.getMessage());
            }
        }
    }

    private class ExportListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            // Export writes the stored configuration, so unsaved edits are saved first when the
            // user confirms; declining cancels the whole export before any file dialog opens.
            if (isModified()) {
                if (!MessageDialog.openConfirm(CoveragePreferencePage.this.getShell(), "Export to XML",
                        "The configuration has been modified. Save changes?")) {
                    return;
                }
                save();
            }
            FileDialog dialog = FileDialogs.newSaveFileDialog();
            dialog.setFilterExtensions(new String[] { "*.xml" });
            dialog.setFilterNames(new String[] { "XML file" });
            // With overwrite enabled, the save dialog asks before replacing an existing file.
            dialog.setOverwrite(true);
            String fileName = dialog.open();
            if (fileName == null) {
                return;
            }
            File file = new File(fileName);
            try {
                // Any exception from the export is reported in an error dialog showing its
                // message.
                configuration.exportToFile(file);
            } catch (Exception e) {
                MessageDialog.openError(CoveragePreferencePage.this.getShell(), "Export to XML", e.getMessage());
            }
        }
    }

}
