/*
 * Builds a titled, scrollable section holding a "Passing" label and combo for a selected variable,
 * and keeps the combo in step with that variable's passing. setInput stores the first selected
 * Variable and calls refresh, which narrows the combo's items according to the variable's current
 * passing. Choosing In or Out for a time-step element has the controller convert it, deletes the
 * old element, keeps the converted one and marks the scenario dirty. createControls only creates
 * the widgets and sets no layout data on them; subclasses supply layoutComponents.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.Helper;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class AbstractVariableSection extends DefaultTextPropertySection implements SelectionListener {
	
	/**
	 * Created in createControls and released through Helper.disposeImage in dispose, so each
	 * section instance owns its own copies.
	 */
	protected Image REDCROSS;
	protected Image PLACEHOLDER;
    protected Image GREENHOOK;

	protected Section section;
	protected ScrolledComposite scrolledComposite;
	/**
	 * Typed Object but only ever assigned a Variable, either in setInput or after a conversion in
	 * widgetSelected; refresh casts it back to Variable.
	 */
	protected Object variable;
	protected CCombo passing;
	protected CLabel labPassing;
	protected Composite newClient;
	
	protected static final String IN = "In";
	protected static final String OUT = "Out";
	protected static final String INOUT = "InOut";
	
	/**
	 * comboItemsIO is only the initial list; refresh swaps in comboItemsIN, comboItemsOUT or
	 * comboItems, and comboItems offers In and Out without InOut.
	 */
	protected static final String[] comboItemsIO = new String[] { IN, OUT, INOUT };
	protected static final String[] comboItemsIN = new String[] { IN };
	protected static final String[] comboItemsOUT = new String[] { OUT };
	protected static final String[] comboItems = new String[] { IN, OUT };
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		
		REDCROSS = PluginImages.getImageDescriptorMap("redcross").get("obj16").createImage();
		PLACEHOLDER = PluginImages.getImageDescriptorMap("placeholder16x16").get("obj16").createImage();
        GREENHOOK = PluginImages.getImageDescriptorMap("greenhook").get("obj16").createImage();
		
		scrolledComposite = getWidgetFactory().createScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		
		Composite newComposite = getWidgetFactory().createComposite(scrolledComposite);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setContent(newComposite);
		
		newComposite.setLayout(new FillLayout());
		
		// createSection2 assigns the section field as a side effect, and setTitleFontSize on the
		// next line relies on it.
		newClient = createSection2(newComposite, "Section");
		setTitleFontSize(section);
		
		newClient.setLayout(new FormLayout());

		labPassing = getWidgetFactory().createCLabel(newClient, "Passing: ");
		labPassing.setImage(PLACEHOLDER);
		
		passing = getWidgetFactory().createCCombo(newClient);
		passing.setItems(comboItemsIO);
		
		// Combo selections are handled by this section's widgetSelected; widgetDefaultSelected
		// does nothing.
		passing.addSelectionListener(this);
	}
	
	protected abstract void layoutComponents();
	
	private Composite createSection2(Composite newComposite, String sectionTitle) {
		section = getWidgetFactory().createSection(newComposite, Section.EXPANDED | Section.TITLE_BAR);
		Composite newClient = getWidgetFactory().createComposite(section);
		section.setClient(newClient);
		section.setText(sectionTitle);
		return newClient;
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// The first element of the structured selection decides; input that is not a Variable
		// keeps the previously stored variable, and refresh runs either way.
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		if (input instanceof Variable) {
			variable = (Variable) input;
		}
		refresh();
	}

//  -----------------------
//	Event-Handling
//  -----------------------

	public void setPassing(Variable.Passing passingCopy){
		// Entries are found by label rather than by fixed index, because refresh may have replaced
		// the combo's items with a shorter list.
		switch (passingCopy) {
		case IN:
			passing.select(passing.indexOf(IN));
			break;
		case OUT:
			passing.select(passing.indexOf(OUT));
			break;
		case INOUT:
			passing.select(passing.indexOf(INOUT));
			break;
		default:
			passing.clearSelection();
		}
	}
	
	/** The variable's parameter passing in the interface database: IN, OUT and INOUT are shown. */
	public void setPassing(IFPass ifPass){
		// Maps each IFPass constant to the Variable.Passing of the same name and reuses the other
		// overload; any other value clears the selection.
		switch (ifPass) {
		case IN:
			setPassing(Variable.Passing.IN);
			break;
		case OUT:
			setPassing(Variable.Passing.OUT);
			break;
		case INOUT:
			setPassing(Variable.Passing.INOUT);
			break;
		default:
			passing.clearSelection();
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		// Only time-step child elements are converted; for any other variable a combo selection
		// has no effect.
		if (variable instanceof TimeStepChildElement) {
			
			Variable newVariable = null;
			
			// Picking InOut matches neither branch, so newVariable stays null and only refresh
			// runs.
			String selectedItem = passing.getItem(passing.getSelectionIndex());

			if (selectedItem.equals(IN)) {
				newVariable = ScenarioEditorController.getInstance().convert((TimeStepChildElement) variable, Variable.Passing.IN);
			}
			else if (selectedItem.equals(OUT)) {
				newVariable = ScenarioEditorController.getInstance().convert((TimeStepChildElement) variable, Variable.Passing.OUT);
			}
			if (newVariable != null) {
				// The original element is deleted only after a conversion returned a result, and
				// the field then points at the replacement so later refreshes read its passing.
				ScenarioEditorController.getInstance().delete((TimeStepChildElement) variable);
				variable = newVariable;
				isDirty = true;
				// The section detaches itself while the controller is marked dirty and reattaches
				// afterwards, so it is not among the listeners during that call;
				// DefaultTextPropertySection.setDirty uses the same pattern.
				ScenarioEditorController.getInstance().removeScenarioChangeListener(this);
				ScenarioEditorController.getInstance().setDirty(true);
				ScenarioEditorController.getInstance().addScenarioChangeListener(this);
			}
			
			refresh();
		}
	}

	/**
	 * refresh returns early once the combo is disposed, so scenario-change callbacks do not touch
	 * a destroyed widget.
	 */
	protected boolean checkControls() {
		if(passing.isDisposed() ) return false;
		return true;
	}
	
	@Override
	public void refresh() {
		if(!checkControls()) return;
		
		// Example: a variable with passing OUT leaves only "Out" in the combo, one with INOUT gets
		// "In" and "Out", and any other passing leaves the items unchanged.
		switch (((Variable) variable).getPassing()) {
		case IN:
			passing.setItems(comboItemsIN);
			break;
		case OUT:
			passing.setItems(comboItemsOUT);
			break;
		case INOUT:
			passing.setItems(comboItems);
			break;
		default:
			break;
		}
	}

	@Override
	public void dispose() {
		
		// Releases the icons and every widget created in createControls; each widget is disposed
		// only if it was created.
		Helper.disposeImage(REDCROSS);
		Helper.disposeImage(PLACEHOLDER);
		Helper.disposeImage(GREENHOOK);
		
		if(section!=null) section.dispose();
		if(scrolledComposite!=null) scrolledComposite.dispose();
		if(labPassing!=null) labPassing.dispose();
		if(passing!=null) passing.dispose();
		if(newClient!=null) newClient.dispose();
	}
}
