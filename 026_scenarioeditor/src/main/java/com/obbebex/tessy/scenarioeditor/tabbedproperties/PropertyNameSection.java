/*
 * Shows an editable name field for a selected scenario and writes edits back to the scenario.
 * setInput takes the user object of the first selected tree node and keeps it if it is a
 * ScenarioElement, then refresh loads the scenario name into the field. Typing only sets a
 * modified flag; pressing Enter or leaving the field commits through setScenarioName, which writes
 * the name and marks the editor controller dirty. The section is registered as a controller
 * listener only while it is shown, and in that time scenarioChanged reloads the field.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeNode;
import com.obbebex.tessy.scenarioeditor.views.ScenarioControllerListener;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class PropertyNameSection extends AbstractPropertySection implements ScenarioControllerListener, ModifyListener
{
    /**
     * Kept from the last selection whose node held a ScenarioElement; another selection does not
     * clear it, so the previous element stays in use.
     */
    private ScenarioElement sceElement;
    private Text nameText;
    /**
     * Set by modifyText and cleared after a commit, so an Enter followed by focus loss writes the
     * name only once.
     */
    private boolean bTextModified = false;
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage)
    {
        super.createControls(parent, tabbedPropertySheetPage);
        Composite panel = getWidgetFactory().createFlatFormComposite(parent);
        nameText = getWidgetFactory().createText(panel, "");
        nameText.setEditable(true);
        FormData data = new FormData();
        // The left edge sits 50 pixels from the panel's left to leave room for the caption, and
        // the right edge sits at 70% of the panel width.
        data.left = new FormAttachment(0,50);
        data.right = new FormAttachment(70,  0);
        data.top = new FormAttachment(0, 0);
        nameText.setLayoutData(data);
        nameText.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                // Enter commits immediately, without waiting for the field to lose focus.
                if(e.keyCode == SWT.CR)
                {
                    setScenarioName(nameText.getText());
                }
            }
        });
        // refresh detaches this listener while it loads text, so only user edits set the modified
        // flag.
        nameText.addModifyListener(this);
        nameText.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
              // Leaving the field commits as well; if Enter already committed the text, the
              // cleared flag makes this call do nothing.
              setScenarioName(nameText.getText());
            }
         });
        CLabel nameLabel = getWidgetFactory().createCLabel(panel, "Name:");

        data = new FormData();
        data.left = new FormAttachment(0, 0);
        // The caption ends 5 pixels left of the text field and is centered vertically on it.
        data.right = new FormAttachment(nameText, -5);
        data.top = new FormAttachment(nameText, 0, SWT.CENTER);
        nameLabel.setLayoutData(data);

    }
    
    @Override
    public void modifyText(ModifyEvent e)
    {
      bTextModified = true;
    }
    
    private void setScenarioName(String text)
    {
        if(sceElement instanceof Scenario)
        {
            // Without this check, every focus loss would write the name and mark the editor dirty
            // even when nothing was typed.
            if(bTextModified)
            {
                Scenario sce = (Scenario)sceElement;
                sce.setName(text);
                //direct control and no update needed.
                ScenarioEditorController controller = ScenarioEditorController.getInstance();
                // The section removes itself before setDirty and re-adds itself afterwards, so it
                // is not among the controller's listeners while the dirty state is set.
                controller.removeScenarioChangeListener(this);
                controller.setDirty(true);
                controller.addScenarioChangeListener(this);
                bTextModified = false;
            }
        }
    }
    
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection)
    {
        super.setInput(part, selection);
        // Throws an assertion failure for any selection that is not structured.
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
        // Runs even when the new input held no ScenarioElement, in which case the previously kept
        // element is shown again.
        refresh();
    }

    @Override
    public void refresh()
    {
        if(sceElement instanceof Scenario)
        {
            // Detached so that loading the stored name does not count as a user edit.
            nameText.removeModifyListener(this);
            Scenario sce = (Scenario)sceElement;
            nameText.setText(sce.getName());
            nameText.addModifyListener(this);
        }
    }
    
    @Override
    public void aboutToBeShown()
    {
        // Registration lasts only while the section is visible, which pairs with the removal in
        // aboutToBeHidden.
        ScenarioEditorController.getInstance().addScenarioChangeListener(this);
    }

    @Override
    public void aboutToBeHidden()
    {
        ScenarioEditorController.getInstance().removeScenarioChangeListener(this);
    }

    @Override
    public void saveRequested()
    {
        //nothing to do
    }

    @Override
    public void scenarioChanged()
    {
        // A change reported by the controller reloads the field from the model and drops any text
        // not yet committed.
        refresh();    
    }

}
