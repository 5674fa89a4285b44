/*
 * Shows a scenario's name, duration, step size and time unit in a titled section inside a scrolled
 * area. setInput keeps the ScenarioElement held by the selected tree node, and refresh copies the
 * scenario's values into the widgets and sets the section title. The name is a read-only text
 * field and the other values are labels. Only the name field carries the inherited modify
 * listener, which refresh and updateData detach while they change state. When the inherited dirty
 * flag is set, updateData writes the name and time unit back, passes the name to the helper by
 * scenario id, and marks the editor controller dirty.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.IteApiHelper;
import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeNode;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ScenarioDataSection extends DefaultTextPropertySection
{
    private ScrolledComposite composite;
    /**
     * Not cleared by a selection without a ScenarioElement, so the last scenario stays displayed.
     */
    private ScenarioElement sceElement;
    private CLabel duration;
    private CLabel timeStep;
    private CLabel timeUnit;
    private Text name;
    private Section section;
    /**
     * Sections keyed by their headline text; createSection2 adds each section it builds.
     */
    Map<String, Section> sections;
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
    {
        super.createControls(parent, aTabbedPropertySheetPage);
        
        composite = getWidgetFactory().createScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
        // Must exist before createSection2 runs, because that method puts the new section into
        // this map.
        sections = new HashMap<String, Section>();
        
        Composite composite_main = getWidgetFactory().createComposite(composite);

        // FillLayout makes the single section fill the scrolled content area.
        composite_main.setLayout(new FillLayout());
        composite.setExpandHorizontal(true);
        composite.setExpandVertical(true);
        composite.setContent(composite_main);
        
        final Composite composite_1 = createSection2(composite_main, "Time Steps");
        composite_1.setLayout(new FormLayout());
        
        // createSection2 creates the client composite inside the Section, so its parent is that
        // Section; it is kept so refresh can retitle it.
        section = (Section) composite_1.getParent();
        
        setTitleFontSize(section);
        
        // first controls
        CLabel lblDuration = getWidgetFactory().createCLabel(composite_1, "Name: ");
        name = getWidgetFactory().createText(composite_1, null);
        CLabel lblStepSize = getWidgetFactory().createCLabel(composite_1, "Duration: ");
        duration = getWidgetFactory().createCLabel(composite_1, null);
        
        CLabel lblTmeUnit = getWidgetFactory().createCLabel(composite_1, "Step Size: ");
        timeStep = getWidgetFactory().createCLabel(composite_1, null);
        
        CLabel lblName = getWidgetFactory().createCLabel(composite_1, "Time Unit: ");
        timeUnit = getWidgetFactory().createCLabel(composite_1, null);
        
        // Each caption spans 5 to 85 pixels from the left and is centered vertically on its value
        // widget. The captions do not match the variable names: lblDuration shows "Name: ",
        // lblStepSize shows "Duration: ", lblTmeUnit shows "Step Size: " and lblName shows "Time
        // Unit: ".
        FormData fd_lblDuration = new FormData();
        fd_lblDuration.top = new FormAttachment(name, 0, SWT.CENTER);
        fd_lblDuration.left = new FormAttachment(0, 5);
        fd_lblDuration.right = new FormAttachment(0, 85);
        lblDuration.setLayoutData(fd_lblDuration);
        
        // The name can be seen but not typed into here.
        name.setEditable(false);
        FormData fd_timeStep = new FormData();
        // The name field starts 12 pixels below the top and fills from 15 pixels right of its
        // caption to 10 pixels from the right edge.
        fd_timeStep.top = new FormAttachment(0, 12);
        fd_timeStep.left = new FormAttachment(lblDuration, 15);
        fd_timeStep.right = new FormAttachment(100, -10);
        name.setLayoutData(fd_timeStep);

        FormData fd_lblStepSize2 = new FormData();
        fd_lblStepSize2.top = new FormAttachment(duration, 0, SWT.CENTER);
        fd_lblStepSize2.left = new FormAttachment(0, 5);
        fd_lblStepSize2.right = new FormAttachment(0, 85);
        lblStepSize.setLayoutData(fd_lblStepSize2);
        FormData fd_duration = new FormData();
        // Duration sits 10 pixels below the name and starts 10 pixels right of its caption.
        fd_duration.top = new FormAttachment(name, 10);
        fd_duration.left = new FormAttachment(lblStepSize, 10);
        fd_duration.right = new FormAttachment(100, -10);
        duration.setLayoutData(fd_duration);
       
        FormData fd_timeUnit = new FormData();
        fd_timeUnit.top = new FormAttachment(timeStep, 0, SWT.CENTER);
        fd_timeUnit.left = new FormAttachment(0, 5);
        fd_timeUnit.right = new FormAttachment(0, 85);
        lblTmeUnit.setLayoutData(fd_timeUnit);
        FormData fd_timeStep2 = new FormData();
        // The step size and then the time unit each sit 5 pixels below the row above, left-aligned
        // with the duration.
        fd_timeStep2.top = new FormAttachment(duration, 5);
        fd_timeStep2.left = new FormAttachment(duration, 0, SWT.LEFT);
        fd_timeStep2.right = new FormAttachment(100, -10);
        timeStep.setLayoutData(fd_timeStep2);
        FormData fd_name = new FormData();
        fd_name.top = new FormAttachment(timeUnit, 0, SWT.CENTER);
        fd_name.left = new FormAttachment(0, 5);
        fd_name.right = new FormAttachment(0, 85);
        lblName.setLayoutData(fd_name);

        FormData fd_combo = new FormData();
        fd_combo.top = new FormAttachment(timeStep, 5);
        fd_combo.left = new FormAttachment(timeStep, 0, SWT.LEFT);
        fd_combo.right = new FormAttachment(100, -10);
        timeUnit.setLayoutData(fd_combo);
        // Attached only after all widgets exist, so that building the controls sets off no modify
        // events.
        addModifyListeners();
    }
    
    private Composite createSection2(Composite parent, String headline)
    {
        Section section = getWidgetFactory().createSection(parent,
                Section.TITLE_BAR | Section.EXPANDED);
        Composite composite = getWidgetFactory().createComposite(section);

        // A second section with the same headline would replace the first one in the map.
        sections.put(headline, section);

        section.setClient(composite);
        section.setText(headline);
        return composite;
    }

    
    private void addModifyListeners()
    {
        name.addModifyListener(this);
    }

    private void removeModifyListeners()
    {
        name.removeModifyListener(this);
    }

    public void refresh()
    {
        // Only a Scenario is displayed; any other ScenarioElement leaves the widgets unchanged.
        if(sceElement instanceof Scenario)
        {
            Scenario scenario = ((Scenario) sceElement);
            // Detached so that loading values into the name field does not reach the inherited
            // modify handling.
            removeModifyListeners();
            String txt = scenario.getName();
            // An empty name is replaced in the title only, by "Scenario " plus the helper's test
            // case number for the scenario id; for example, a helper result of 3 gives the title
            // "Scenario 3".
            if(txt.equals(""))
            {
                txt = "Scenario " + IteApiHelper.getInstance().getTestcaseNumber(scenario.getId());
            }
            section.setText(txt);
            section.layout();
            
            // The field shows the stored name as it is, which may be empty even when the title
            // shows the fallback.
            name.setText(((Scenario) sceElement).getName());
            duration.setText(Integer.toString(scenario.getDuration()));
            timeStep.setText(Integer.toString(scenario.getTimeStep()));
            timeUnit.setText(scenario.getTimeUnit());
            // Lays the section out again after the label texts change, so the labels are resized
            // to their new values.
            section.layout();
            addModifyListeners();
        }
    }

    @Override
    public void aboutToBeShown()
    {
        ScenarioEditorController.getInstance().addScenarioChangeListener(this);
    }

    @Override
    public void aboutToBeHidden()
    {
        ScenarioEditorController.getInstance().removeScenarioChangeListener(this);
    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection)
    {
        super.setInput(part, selection);
        Assert.isTrue(selection instanceof IStructuredSelection);
        Object input = ((IStructuredSelection) selection).getFirstElement();
        if(input instanceof ProjectTreeNode )
        {
            Object obj = ((ProjectTreeNode)input).getUserObject();
            if(obj instanceof ScenarioElement)
            {
                this.sceElement = (ScenarioElement) obj;
            }
        }
        // Refreshes even when the selection held no ScenarioElement, showing the previously kept
        // scenario.
        refresh();    
    }
    
    @Override
    protected void updateData()
    {
        if(isDirty)
        {
            if (sceElement instanceof Scenario)
            {
                Scenario scenario = (Scenario)sceElement;
                // Only the name and time unit are written back; duration and step size are shown
                // but never stored from here.
                scenario.setName(name.getText());
                // The helper receives the name read back from the scenario after setName, keyed by
                // the scenario id.
                IteApiHelper.getInstance().setTestcaseName(scenario.getId(), scenario.getName());
                scenario.setTimeUnit(timeUnit.getText());
                
                // The flag is cleared before the controller is told, so a refresh it triggers
                // finds no pending edit.
                isDirty = false;
                // Both the modify listener and the controller listener are removed around setDirty
                // and restored afterwards, so marking the editor dirty does not flow back into
                // this section.
                removeModifyListeners();
                ScenarioEditorController controller = ScenarioEditorController.getInstance();
                controller.removeScenarioChangeListener(this);
                controller.setDirty(true);
                controller.addScenarioChangeListener(this);
                addModifyListeners();
            }
        }
    }
    
    @Override
    public void dispose() 
    {
        // Each field is null-checked because dispose can run when createControls never built the
        // widgets.
        super.dispose();
        if(composite != null)
        {
            composite.dispose();
        }
        if(duration != null)
        {
            duration.dispose();
        }
        if(timeStep != null)
        {
            timeStep.dispose();
        }
        if(timeUnit != null)
        {
            timeUnit.dispose();
        }
        if(name != null)
        {
            name.dispose();
        }
        if(section != null)
        {
            section.dispose();
        }
    }
}
