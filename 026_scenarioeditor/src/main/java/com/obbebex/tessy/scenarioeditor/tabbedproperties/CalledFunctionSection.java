/*
 * Shows a selected function call in a scrollable form titled with its name, with right-aligned
 * text fields for the expected call count and the time frame, and writes edits back to the
 * FunctionCall. refresh loads title and values with the modify listeners detached, so loading does
 * not mark the section dirty, while typing sets isDirty through the inherited modifyText.
 * updateData runs on focus loss, Enter or a save request. It stores both fields and restores the
 * model value for any field that does not hold an integer.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Property section for the call of a called function. It edits the expected call count and time frame, and
 * marks the count against the actual count once the scenario has run.
 */
public class CalledFunctionSection extends DefaultTextPropertySection  {

	/**
	 * Icon for the expected-count label: PLACEHOLDER before the scenario has run, then GREENHOOK
	 * or REDCROSS depending on whether expected and actual counts match.
	 */
	private Image REDCROSS;
	private Image PLACEHOLDER;
    private Image GREENHOOK;
	
	private ScrolledComposite composite;
	private Section section;
	private Text expCallcount;
	private CLabel labExpCallcount;
	private Text timeframe;

	/**
	 * Holds the selected ScenarioElement; refresh and updateData act only when it is a
	 * FunctionCall.
	 */
	private Object function;
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		REDCROSS = PluginImages.getImageDescriptorMap("redcross").get("obj16").createImage();
		PLACEHOLDER = PluginImages.getImageDescriptorMap("placeholder16x16").get("obj16").createImage();
        GREENHOOK = PluginImages.getImageDescriptorMap("greenhook").get("obj16").createImage();
		
		composite = getWidgetFactory().createScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		
		Composite newComposite = getWidgetFactory().createComposite(composite);
		composite.setExpandHorizontal(true);
		composite.setExpandVertical(true);
		composite.setContent(newComposite);
		
		newComposite.setLayout(new FillLayout());
		
		// The title starts empty and refresh replaces it with the function's name; the client's
		// parent is the section built by createSection2.
		Composite newClient = createSection2(newComposite, "");
		setTitleFontSize((Section) newClient.getParent());
		
		newClient.setLayout(new FormLayout());

		labExpCallcount = getWidgetFactory().createCLabel(newClient, "Expected Call Count: ");
		expCallcount = getWidgetFactory().createText(newClient, null, SWT.RIGHT);
		timeframe = getWidgetFactory().createText(newClient, null, SWT.RIGHT);
		CLabel labTimeframe = getWidgetFactory().createCLabel(newClient, "Time Frame: ");
		
		// Each label is vertically centred on its field; the call count field sits 10 px from the
		// top and stretches to 5 px from the right edge, and the time frame field sits 10 px below
		// it, left-aligned with it.
		FormData d1 = new FormData();
		d1.top = new FormAttachment(expCallcount, 0, SWT.CENTER);
		d1.left = new FormAttachment(0, 5);
		labExpCallcount.setLayoutData(d1);
		
		// Key and focus events go to the base class, which calls updateData on Enter and on focus
		// loss.
		expCallcount.addKeyListener(this);
		expCallcount.addFocusListener(this);
		d1 = new FormData();
		d1.top = new FormAttachment(0, 10);
		d1.left = new FormAttachment(labExpCallcount, 10);
		d1.right = new FormAttachment(100, -5);
		expCallcount.setLayoutData(d1);

		d1 = new FormData();
		d1.top = new FormAttachment(timeframe, 0, SWT.CENTER);
		d1.left = new FormAttachment(0, 5);
		labTimeframe.setLayoutData(d1);
		labTimeframe.setImage(PLACEHOLDER);
		
		timeframe.addKeyListener(this);
		timeframe.addFocusListener(this);
		d1 = new FormData();
		d1.top = new FormAttachment(expCallcount, 10);
		d1.left = new FormAttachment(expCallcount, 0, SWT.LEFT);
		d1.right = new FormAttachment(100, -5);
		timeframe.setLayoutData(d1);
		
		addModifyListeners();
	}
	
	private Composite createSection2(Composite newComposite, String sectionTitle) {
		section = getWidgetFactory().createSection(newComposite, Section.EXPANDED | Section.TITLE_BAR);
		Composite newClient = getWidgetFactory().createComposite(section);
		section.setClient(newClient);
		section.setText(sectionTitle);
		return newClient;
	}
	
	/**
	 * Modify listeners are attached and detached as a pair, so refresh can set text without
	 * marking the section dirty.
	 */
	private void addModifyListeners() {
		timeframe.addModifyListener(this);
		expCallcount.addModifyListener(this);
	}
	
	private void removeModifyListeners() {
		timeframe.removeModifyListener(this);
		expCallcount.removeModifyListener(this);
	}
	
	/**
	 * Worked example: on an executed scenario with expected 3 and actual 2, error is true, giving
	 * REDCROSS and the tooltip "Actual Call Count = 2"; equal counts give GREENHOOK. Before
	 * execution the icon is PLACEHOLDER and both tooltips are cleared.
	 */
	private void setValueDecoration(String actualValue, boolean error) {
		Image image = REDCROSS;
		String toolTip = actualValue;
		
		if(!ScenarioEditorController.getInstance().getCurrentScenario().isExecuted()) {
			toolTip = null;
			image = PLACEHOLDER;
		}
		else {
			if (!error) {
				image = GREENHOOK;
			}
		}
		
		expCallcount.setToolTipText(toolTip);
		labExpCallcount.setToolTipText(toolTip);
		labExpCallcount.setImage(image);
	}
	
	@Override
	public void refresh() {
		if (function instanceof FunctionCall) {
			// Detaching before setText keeps these programmatic updates from reaching modifyText
			// and setting isDirty; the listeners are reattached at the end. A selection that is
			// not a FunctionCall leaves the widgets untouched.
			removeModifyListeners();
			FunctionCall function = (FunctionCall) this.function;
			
			section.setText(function.getName());
			section.layout();
			// initialize value decoration
			int actualCallCount = function.getActualCallCount();
			setValueDecoration("Actual Call Count = " + actualCallCount, actualCallCount != function.getCallCount());
			// initialize values
			expCallcount.setText(Integer.toString(function.getCallCount()));
			timeframe.setText(Integer.toString(function.getTimeFrame()));
			addModifyListeners();
		}
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		// Input that is not a called function's call keeps the previous function.
		if (CalledFunctionFilter.isCalledFunction(input)) {
			this.function = (ScenarioElement) input;
		}
		refresh();
    }

	@Override
	protected void updateData() {
		// Runs only after a modify event set isDirty; the two fields are parsed independently, so
		// an invalid count does not stop a valid time frame from being stored.
		if (isDirty && function instanceof FunctionCall) {
			FunctionCall function = (FunctionCall) this.function;

			try {
				function.setCallCount(Integer.parseInt(expCallcount.getText()));
			} catch (NumberFormatException ex) {
				// Non-integer text such as "" or "abc" is replaced with the stored count; this
				// setText fires modifyText again, but isDirty is cleared after both fields are
				// handled.
				expCallcount.setText(Integer.toString(function.getCallCount()));
			}

			try {
				function.setTimeFrame(Integer.parseInt(timeframe.getText()));
			} catch (NumberFormatException ex) {
				timeframe.setText(Integer.toString(function.getTimeFrame()));
			}
			isDirty = false;
			// Marks the whole scenario as modified once the values have been stored in the
			// function call.
			ScenarioEditorController.getInstance().setDirty(true);
		}
	}
	
	@Override
	public void dispose() {
		// Releases the three icons and the widgets built in createControls without null checks, so
		// createControls must have run before dispose.
		REDCROSS.dispose();
		PLACEHOLDER.dispose();
        GREENHOOK.dispose();
		section.dispose();
		composite.dispose();
		expCallcount.dispose();
		labExpCallcount.dispose();
		timeframe.dispose();
	}
}
