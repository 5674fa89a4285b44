/*
 * Builds the general tab of a plot's property page: a title field with a use-default checkbox, a
 * read-only mode combo and a use-in-report checkbox, all bound to the shared plot. Each widget
 * listener writes its value into the plot and then calls setDirty and updateViewer, so the save
 * state and the plot view follow the edit. doInputChanged works the other way and loads the plot
 * into the widgets after PlotSection.inputChanged has captured the initial values. It also narrows
 * the mode choices when the plot already has parameters.
 */
package com.obbebex.tessy.views.plot.properties;

import com.obbebex.tessy.idb.api.plots.PlotMode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 *         A property section for the general plot settings
 */

public class GeneralSection extends PlotSection {

    private Button chkDefaultTitle;
    private Text txtTitle;
    private CCombo cmbMode;
    private Button chkUseInReport;

    /**
     * Builds a Title section and a Settings section in the form body, then wires the listeners.
     * The listeners use plot, which only inputChanged assigns.
     */
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final Form form = getWidgetFactory().createForm(parent);
        final Composite generalComposite = form.getBody();
        self = form;
        generalComposite.setLayout(getGridLayout(0));
        /*
         * PLOT TITLE settings
         */
        Composite plotTitleComposite = createSection(generalComposite, "Title", 0);
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 6;
        plotTitleComposite.setLayout(layout);
        txtTitle = getWidgetFactory().createText(plotTitleComposite, "");
        GridData gdReportName = new GridData(GridData.FILL_HORIZONTAL);
        // Spanning both grid columns puts the text on its own row, so the label and checkbox below
        // share the next row.
        gdReportName.horizontalSpan = 2;
        txtTitle.setLayoutData(gdReportName);

        getWidgetFactory().createLabel(plotTitleComposite, "Use default title:");
        chkDefaultTitle = getWidgetFactory().createButton(plotTitleComposite, "", SWT.CHECK);
        /*
         * PLOT SETTINGS settings
         */
        plotTitleComposite = createSection(generalComposite, "Settings", 0);
        layout = new GridLayout(2, false);
        layout.horizontalSpacing = 20;
        plotTitleComposite.setLayout(layout);
        getWidgetFactory().createLabel(plotTitleComposite, "Mode:");
        cmbMode = getWidgetFactory().createCCombo(plotTitleComposite, SWT.READ_ONLY);
        // The tooltip uses the same wording strings as the combo items, so each explanation
        // matches an entry the user sees.
        cmbMode.setToolTipText("\"" + PlotMode.TC_PLOT.getWording() + "\": Plot all test cases; \n" + "\"" + PlotMode.TS_PLOT.getWording()
                + "\": Plot all test steps for selected test case; \n" + "\"" + PlotMode.ARRAY_PLOT.getWording() + "\": Plot array for selected test step");
        cmbMode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        getWidgetFactory().createLabel(plotTitleComposite, "Use in report:");
        chkUseInReport = getWidgetFactory().createButton(plotTitleComposite, "", SWT.CHECK);
        chkDefaultTitle.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Checking the box locks the field and writes the marker DEFAULT. Unchecking
                // unlocks it and writes the placeholder New Plot.
                txtTitle.setEditable(!chkDefaultTitle.getSelection());
                txtTitle.setEnabled(!chkDefaultTitle.getSelection());
                // setText also fires the modify listener below, which may store the same text
                // first; the explicit setTitle makes sure the plot holds it either way.
                txtTitle.setText(chkDefaultTitle.getSelection() ? "DEFAULT" : "New Plot");
                plot.setTitle(txtTitle.getText());
                setDirty();
                updateViewer();
            }
        });
        txtTitle.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // doInputChanged and the checkbox handler both set text that already equals the
                // plot's title. This return keeps those calls from rerunning setDirty and
                // updateViewer.
                if (txtTitle.getText().equals(plot.getTitle())) {
                    return;
                }
                plot.setTitle(txtTitle.getText());
                setDirty();
                updateViewer();
            }
        });
        cmbMode.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Maps the shown wording back to a PlotMode by string comparison. Text that
                // matches none leaves the mode unchanged, but the steps below still run.
                String mode = cmbMode.getText();
                if (mode.equals(PlotMode.TC_PLOT.getWording())) {
                    plot.setMode(PlotMode.TC_PLOT);
                } else if (mode.equals(PlotMode.TS_PLOT.getWording())) {
                    plot.setMode(PlotMode.TS_PLOT);
                } else if (mode.equals(PlotMode.ARRAY_PLOT.getWording())) {
                    plot.setMode(PlotMode.ARRAY_PLOT);
                }
                // A mode change marks the selected object's data invalid before the dirty check
                // and the view refresh.
                selectedObject.setDataValid(false);
                setDirty();
                updateViewer();
            }

        });

        chkUseInReport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                plot.setUseForReport(chkUseInReport.getSelection());
                setDirty();
                updateViewer();
            }
        });
    }

    protected boolean showScrollbars() {
        return true;
    }

    @Override
    protected void doInputChanged() {
        // The IDB stores the "DEFAULT" marker for "use default title" as the empty title; either
        // form keeps the checkbox in sync with the model.
        chkDefaultTitle.setSelection(plot.getTitle().isEmpty() || plot.getTitle().equals("DEFAULT"));
        txtTitle.setText(plot.getTitle());
        txtTitle.setEditable(!chkDefaultTitle.getSelection());
        txtTitle.setEnabled(!chkDefaultTitle.getSelection());
        // The items are reset on every input change because the branch below may have removed one
        // for the previous plot.
        cmbMode.setItems(new String[] { PlotMode.TC_PLOT.getWording(), PlotMode.TS_PLOT.getWording(), PlotMode.ARRAY_PLOT.getWording() });
        cmbMode.setEnabled(true);
        // With no parameters, all three modes stay selectable and the index follows the setItems
        // order: TC 0, TS 1, ARRAY 2.
        if (plot.getParameter().size() == 0) {
            switch (plot.getMode()) {
            case TC_PLOT:
                cmbMode.select(0);
                break;
            case TS_PLOT:
                cmbMode.select(1);
                break;
            case ARRAY_PLOT:
                cmbMode.select(2);
                break;
            default:
                cmbMode.select(0);
                break;
            }
        } else {
            // With parameters, a test case or test step plot loses the array entry, and an array
            // plot keeps its mode with the combo disabled. For example, a TS_PLOT with one
            // parameter shows two items with index 1 selected.
            switch (plot.getMode()) {
            case TC_PLOT:
                cmbMode.remove(2);
                cmbMode.select(0);
                break;
            case TS_PLOT:
                cmbMode.remove(2);
                cmbMode.select(1);
                break;
            case ARRAY_PLOT:
                cmbMode.select(2);
                cmbMode.setEnabled(false);
                break;
            default:
                cmbMode.select(0);
                break;
            }
        }
        chkUseInReport.setSelection(plot.useForReport());
        // inputChanged has just taken its snapshot, and the guarded title listener makes no
        // change, so this marks the root modified only if loading the widgets changed the plot.
        setDirty();
    }

}
