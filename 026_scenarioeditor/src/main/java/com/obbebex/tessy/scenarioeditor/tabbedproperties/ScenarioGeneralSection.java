/*
 * Shows and edits the project's time step size and time unit when a scenario parent or scenario
 * node is selected. setInput keeps the ScenarioProject held by the node or, for a Scenario node,
 * the project taken from the editor's document controller; refresh fills the fields with the
 * modify listeners detached. The step field is disabled, so a new step size comes only through the
 * Change... button, whose dialog result is written into the field and committed through
 * updateData. When the inherited dirty flag is set, updateData parses the step, stores both values
 * on the project and marks the editor controller dirty.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeNode;
import com.obbebex.tessy.scenarioeditor.views.DefaultTextInputDialog;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ScenarioGeneralSection extends DefaultTextPropertySection implements SelectionListener
{

    private ScrolledComposite composite;

    private Text timeStep;
    private CCombo timeUnit;

    /**
     * Declared as Object; refresh and updateData act only when it holds a ScenarioProject.
     */
    private Object sceElement;

    private Section section;
    private Button button;
    
    /**
     * Units offered in the combo. The combo is created without SWT.READ_ONLY, so typed text other
     * than these is also possible.
     */
    private String[] comboFields = { "ms", "\u00b5s", "ns" };
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
    {
        super.createControls(parent, aTabbedPropertySheetPage);
        
        composite = getWidgetFactory().createScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
        Composite composite_main = getWidgetFactory().createComposite(composite);
       
        composite.setExpandHorizontal(true);
        composite.setExpandVertical(true);
        composite.setContent(composite_main);

        composite_main.setLayout(new FillLayout());

        final Composite composite_1 = createSection2(composite_main, "Settings");
        composite_1.setLayout(new FormLayout());
        
        section = (Section) composite_1.getParent();
        
        setTitleFontSize(section);
        
        // time step
        CLabel lblStepSize = getWidgetFactory().createCLabel(composite_1, "Step Size: ");
        timeStep = getWidgetFactory().createText(composite_1, null, SWT.RIGHT);
        button = getWidgetFactory().createButton(composite_1, "Change...", SWT.PUSH);

        CLabel lblTimeUnit = getWidgetFactory().createCLabel(composite_1, "Time Unit: ");
        // Created with SWT.FLAT only, so the unit can be typed as well as picked from the list.
        timeUnit = getWidgetFactory().createCCombo(composite_1, SWT.FLAT);

        FormData fdLblStepSize = new FormData();
        fdLblStepSize.top = new FormAttachment(timeStep, 0, SWT.CENTER);
        fdLblStepSize.left = new FormAttachment(0, 5);
        fdLblStepSize.right = new FormAttachment(0, 85);
        lblStepSize.setLayoutData(fdLblStepSize);

        
        // Passing this as key and focus listener relies on the superclass for that handling; this
        // class itself adds only SelectionListener.
        timeStep.addKeyListener(this);
        timeStep.addFocusListener(this);
        // Disabled, so the step size cannot be typed in and changes only through the Change...
        // button.
        timeStep.setEnabled(false);
        FormData fdTimeStep = new FormData();
        // The field is centered on the button and ends 85 pixels from the right; the button starts
        // 6 pixels from the top and fills from 5 pixels after the field to 10 pixels from the
        // right.
        fdTimeStep.top = new FormAttachment(button, 0, SWT.CENTER);
        fdTimeStep.left = new FormAttachment(lblStepSize, 10);
        fdTimeStep.right = new FormAttachment(100, -85);
        timeStep.setLayoutData(fdTimeStep);

        FormData fdButton = new FormData();
        fdButton.top = new FormAttachment(0, 6);
        fdButton.left = new FormAttachment(timeStep, 5);
        fdButton.right = new FormAttachment(100, -10);
        button.setLayoutData(fdButton);

        button.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                int result = new DefaultTextInputDialog(section.getDisplay().getActiveShell(), "Change Time Step Size", "New Step Size:").openCenteredInShell();
                // Only a positive result is taken; zero or a negative result leaves the step size
                // unchanged. For example, a result of 250 puts "250" in the field and then runs
                // updateData.
                if(result > 0)
                {
                    // setText fires a modify event to the attached listener before updateData
                    // runs.
                    timeStep.setText(Integer.toString(result));
                    updateData();
                }
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                //not implemented. single button!
            }
        });

        // unit
        FormData fdLblTimeUnit = new FormData();
        fdLblTimeUnit.top = new FormAttachment(timeUnit, 0, SWT.CENTER);
        fdLblTimeUnit.left = new FormAttachment(0, 5);
        fdLblTimeUnit.right = new FormAttachment(0, 85);
        lblTimeUnit.setLayoutData(fdLblTimeUnit);

        timeUnit.setItems(comboFields);
        timeUnit.addKeyListener(this);
        timeUnit.addFocusListener(this);

        FormData fdTimeUnit = new FormData();
        // The unit combo sits 12 pixels below the step field, left-aligned with it, and extends to
        // 10 pixels from the right edge.
        fdTimeUnit.top = new FormAttachment(timeStep, 12);
        fdTimeUnit.left = new FormAttachment(timeStep, 0, SWT.LEFT);
        fdTimeUnit.right = new FormAttachment(100, -10);
        timeUnit.setLayoutData(fdTimeUnit);
        addModifyListeners();
    }
    
    private void addModifyListeners()
    {
        timeUnit.addModifyListener(this);
        timeStep.addModifyListener(this);
    }

    private void removeModifyListeners()
    {
        timeUnit.removeModifyListener(this);
        timeStep.removeModifyListener(this);
    }

    private Composite createSection2(Composite parent, String headline)
    {
        Section section = getWidgetFactory().createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        Composite composite = getWidgetFactory().createComposite(section);
        section.setClient(composite);
        section.setText(headline);
        return composite;
    }


    @Override
    public void refresh()
    {
        // For any other input the fields keep their previous contents.
        if(sceElement instanceof ScenarioProject)
        {
            removeModifyListeners();
            ScenarioProject project = ((ScenarioProject) sceElement);
            timeStep.setText(Integer.toString(project.getStepWidth()));
            // Setting the text directly also shows a unit that is not one of the combo items.
            timeUnit.setText(project.getTimeUnit());
            addModifyListeners();
            section.layout();
        }
    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection)
    {
        super.setInput(part, selection);
        Assert.isTrue(selection instanceof IStructuredSelection);
        Object input = ((IStructuredSelection) selection).getFirstElement();
        if(input instanceof ProjectTreeNode)
        {
            Object obj = ((ProjectTreeNode) input).getUserObject();
            if(obj instanceof ScenarioProject)
            {
                this.sceElement = obj;
            }
            else if(obj instanceof Scenario)
            {
                // A Scenario node shows the project settings, so scenario nodes and the project
                // node edit the same project.
                this.sceElement = ScenarioEditorController.getInstance().getScenarioDocumentController().getProject();
            }
        }
        refresh();
    }

    @Override
    protected void updateData()
    {
        if(isDirty)
        {
            if(sceElement instanceof ScenarioProject)
            {
                // Cleared before parsing, so a failed parse is not retried on the next call.
                isDirty = false;
                ScenarioProject project = (ScenarioProject)sceElement;
                try
                {
                    // A non-numeric step such as "12a" makes parseInt throw before setTimeUnit
                    // runs, so neither value is stored; the error is only printed.
                    project.setTimeStep(Integer.parseInt(timeStep.getText()));
                    project.setTimeUnit(timeUnit.getText());
                }
                catch(Exception e)
                {
                    System.err.println("Error reading time data...");
                    e.printStackTrace();
                }
                // The controller is marked dirty even when parsing failed and nothing was stored.
                ScenarioEditorController controller = ScenarioEditorController.getInstance();
                // The section leaves the controller's listeners while setDirty runs and rejoins
                // afterwards, so marking the editor dirty does not flow back into this section.
                controller.removeScenarioChangeListener(this);
                controller.setDirty(true);
                controller.addScenarioChangeListener(this);
            }
        }
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
    }
    
    @Override
    public void dispose() 
    {
        // The superclass is disposed first; the null checks cover the case where createControls
        // never ran.
        super.dispose();
        if(timeStep != null)
        {
            timeStep.dispose();
        }
        if(timeUnit != null)
        {
            timeUnit.dispose();
        }
        if(composite != null)
        {
            composite.dispose();
        }
        if(section != null)
        {
            section.dispose();
        }
        if(button != null)
        {
            button.dispose();
        }
    }
}
