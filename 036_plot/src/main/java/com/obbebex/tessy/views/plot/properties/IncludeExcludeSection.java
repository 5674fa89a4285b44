/*
 * Lets the user limit a plot to a subset of the test object's test cases. A read-only combo offers
 * include all, include selected or exclude selected, and a multi-select table lists the test cases
 * of the test object cached by PlotSection.inputChanged. Combo changes and table changes both go
 * through handleTestCaseSelection. That method turns the table selection into test case IDs and
 * stores them as the plot's include list or exclude list, leaving the other list null.
 * doInputChanged restores the combo and the table selection from the stored lists.
 */
package com.obbebex.tessy.views.plot.properties;

import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class IncludeExcludeSection extends PlotSection {

    private CCombo cmbIncludeExclude;
    private Table tableIncludeExclude;
    private TableViewer tableViewer;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final Form form = getWidgetFactory().createForm(parent);
        self = form;
        Composite generalComposite = form.getBody();
        generalComposite.setLayout(new GridLayout());

        Section sectionIncludeExclude = getWidgetFactory().createSection(generalComposite, ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
        sectionIncludeExclude.setLayoutData(new GridData(GridData.FILL_BOTH));
        sectionIncludeExclude.setLayout(new GridLayout());
        sectionIncludeExclude.setText("Include/Exclude");
        Composite sectionIncludeExcludeComposite = getWidgetFactory().createComposite(sectionIncludeExclude);
        sectionIncludeExcludeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        sectionIncludeExcludeComposite.setLayout(new GridLayout());
        sectionIncludeExclude.setClient(sectionIncludeExcludeComposite);
        cmbIncludeExclude = getWidgetFactory().createCCombo(sectionIncludeExcludeComposite, SWT.READ_ONLY);
        cmbIncludeExclude.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cmbIncludeExclude.setItems(new String[] { "Include all", "Include selected", "Exclude selected" });
        cmbIncludeExclude.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Index 0 (Include all) disables the table and selects every row, so all test
                // cases appear included. Indexes 1 and 2 enable the table and keep the current
                // selection.
                int index = cmbIncludeExclude.getSelectionIndex();
                tableViewer.getTable().setEnabled(index == 0 ? false : true);
                if (index == 0) {
                    tableViewer.setSelection(new StructuredSelection(testObject.getTestCaseList()));
                }
                // This also runs for indexes 1 and 2, so switching between include and exclude
                // moves the current selection into the other list.
                handleTestCaseSelection();

            }
        });
        // MULTI lets several test cases be chosen at once, and FULL_SELECTION highlights whole
        // rows.
        tableIncludeExclude = getWidgetFactory().createTable(sectionIncludeExcludeComposite,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        tableIncludeExclude.setLayoutData(new GridData(GridData.FILL_BOTH));
        tableIncludeExclude.setHeaderVisible(true);
        // Tabellenspaltenerzeugen
        TableColumn column = new TableColumn(tableIncludeExclude, SWT.NONE);
        column.setText("Name");
        column.setWidth(80);
        column.setResizable(true);

        // Tabellenspaltenerzeugen
        column = new TableColumn(tableIncludeExclude, SWT.NONE);
        column.setText("Description");
        column.setWidth(100);
        column.setResizable(true);

        // Tabellenspaltenerzeugen
        column = new TableColumn(tableIncludeExclude, SWT.NONE);
        column.setText("Specification");
        column.setWidth(100);
        column.setResizable(true);

        // The viewer wraps the table built above, so the label provider's column indexes follow
        // the column creation order: 0 Name, 1 Description, 2 Specification.
        tableViewer = new TableViewer(tableIncludeExclude);
        tableViewer.setLabelProvider(new ITableLabelProvider() {

            @Override
            public void addListener(ILabelProviderListener listener) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            @Override
            public void removeListener(ILabelProviderListener listener) {
            }

            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                // Only the Name column of a test case row gets an icon.
                if (columnIndex == 0 && element instanceof TestCase) {
                    return Icon.CUBE_YELLOW.getImage();
                }
                return null;
            }

            @Override
            public String getColumnText(Object element, int columnIndex) {
                // Elements that are not TestCase instances get no text in any column.
                if (!(element instanceof TestCase)) {
                    return null;
                }
                TestCase testCase = (TestCase) element;
                switch (columnIndex) {
                case 0:
                    // The test case number and name are joined by a space; for example, number 4
                    // and name Reset give "4 Reset".
                    return new StringBuilder().append(testCase.getTestCaseNumber()).append(" ").append(testCase.getName()).toString();
                case 1:
                    return testCase.getDescription();
                case 2:
                    return testCase.getSpecification();
                default:
                    return null;
                }
            }

        });
        tableViewer.setContentProvider(new IStructuredContentProvider() {

            @Override
            public void dispose() {
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public Object[] getElements(Object inputElement) {
                // Input other than a TestObject yields null elements. doInputChanged passes the
                // cached testObject as input.
                if (!(inputElement instanceof TestObject)) {
                    return null;
                }
                TestObject testObject = (TestObject) inputElement;
                return testObject.getTestCaseList().toArray();
            }
        });
        // Each change to the selected rows rewrites the plot's include and exclude lists
        // immediately.
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                handleTestCaseSelection();

            }
        });
    }

    /**
     * Keeps at most one of the two lists non-null. Include selected writes the selected IDs to the
     * include list, exclude selected writes them to the exclude list, and include all clears both.
     * Afterwards the data is marked invalid, the dirty state is rechecked and the view is
     * refreshed.
     */
    private void handleTestCaseSelection() {
        switch (cmbIncludeExclude.getSelectionIndex()) {
        case 0:
            plot.setIncludeList(null);
            plot.setExcludeList(null);
            break;
        case 1:
            plot.setIncludeList(getIDsFromTestCaseSelection());
            plot.setExcludeList(null);
            break;
        case 2:
            plot.setIncludeList(null);
            plot.setExcludeList(getIDsFromTestCaseSelection());
            break;

        // getSelectionIndex returns -1 when the combo has no selection, and that case lands here
        // and clears both lists.
        default:
            plot.setIncludeList(null);
            plot.setExcludeList(null);
        }

        selectedObject.setDataValid(false);
        setDirty();
        updateViewer();
    }

    protected boolean showScrollbars() {
        return false;
    }

    @Override
    protected void doInputChanged() {
        // The input must be set first, because getInitialTestCaseSelection reads its test cases
        // from tableViewer.getInput().
        tableViewer.setInput(testObject);
        // A non-empty include list wins over the exclude list. An empty array counts the same as
        // null, so saving an empty selection reloads as Include all.
        if (plot.getIncludeList() != null && plot.getIncludeList().length > 0) {
            // The combo index is set before the table selection because handleTestCaseSelection,
            // reached from the table's selection listener, reads that index.
            cmbIncludeExclude.select(1);
            tableViewer.setSelection(new StructuredSelection(getInitialTestCaseSelection(plot.getIncludeList())));
            tableViewer.getTable().setEnabled(true);
        } else if (plot.getExcludeList() != null && plot.getExcludeList().length > 0) {
            cmbIncludeExclude.select(2);
            tableViewer.setSelection(new StructuredSelection(getInitialTestCaseSelection(plot.getExcludeList())));
            tableViewer.getTable().setEnabled(true);
        } else {
            cmbIncludeExclude.select(0);
            tableViewer.setSelection(new StructuredSelection(testObject.getTestCaseList()));
            tableViewer.getTable().setEnabled(false);
        }
        // These steps run even when nothing changed; setDirty then marks the root only if the plot
        // differs from the snapshot.
        selectedObject.setDataValid(false);
        setDirty();
        updateViewer();
    }

    /**
     * Matches the stored IDs against the table's test cases and returns the matches in table
     * order, dropping IDs that have no test case. For example, ids {7, 2} over test cases with IDs
     * 2, 5 and 7 yield the cases with IDs 2 and 7. The break adds each case only once, even when
     * ids repeats its ID.
     */
    private Object[] getInitialTestCaseSelection(long[] ids) {
        List<TestItem<?>> selection = new ArrayList<>();
        for (TestItem<?> item : ((TestObject) tableViewer.getInput()).getTestCaseList()) {
            for (long id : ids) {
                if (item.getId() == id) {
                    selection.add(item);
                    break;
                }
            }
        }
        return selection.toArray();
    }

    /**
     * Casts each selected element to TestCase, and the IDs follow the selection's order. An empty
     * selection gives a zero-length array, not null.
     */
    private long[] getIDsFromTestCaseSelection() {
        StructuredSelection ss = (StructuredSelection) tableViewer.getSelection();
        Object[] objects = ss.toArray();
        long[] selectedChildrenIDs = new long[objects.length];
        for (int i = 0; i < selectedChildrenIDs.length; i++) {
            selectedChildrenIDs[i] = ((TestCase) objects[i]).getId();
        }
        return selectedChildrenIDs;
    }
}
