/*
 * Shows and edits one scenario variable in a tabbed property sheet: a direction combo inherited
 * from the base section, plus a value field whose label and icon depend on whether the variable is
 * a check or a set element. refresh fills the widgets from the model with the modify listeners
 * detached, so that filling the field does not reach the modify handling. updateData writes an
 * edited value back, hex-normalized, and marks the scenario dirty. createControls must run before
 * refresh, because refresh reads the widgets created there.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.CheckVariable;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.SetVariable;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class VariableSection extends AbstractVariableSection implements SelectionListener {

	/**
	 * Its text and image are switched by refresh between the check and set forms; its tooltip
	 * carries the actual value after execution.
	 */
	private CLabel labExpectedValue;
	private Text expectedValue;

	private static final String LABELTEXT_CHECK = "Expected Value: ";
	private static final String LABELTEXT_SET = "Input Value: ";

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage page) {
		super.createControls(parent, page);
		// The base createControls must run first because it creates newClient, which parents these
		// widgets.
		labExpectedValue = getWidgetFactory().createCLabel(newClient, LABELTEXT_CHECK);
		labExpectedValue.setImage(PLACEHOLDER);
		expectedValue = getWidgetFactory().createText(newClient, null, SWT.RIGHT);

		expectedValue.addKeyListener(this);
		expectedValue.addFocusListener(this);

		// Layout must come before the first relayoutInputField call, which only edits the FormData
		// set here.
		layoutComponents();
		addModifyListeners();
		
	}

	@Override
	protected void layoutComponents() {
		FormData labPassingData = new FormData();
		// Centers the direction label vertically on the combo, and likewise the value label on the
		// text field below.
		labPassingData.top = new FormAttachment(passing, 0, SWT.CENTER);
		labPassingData.left = new FormAttachment(0, 5);
		labPassing.setLayoutData(labPassingData);

		FormData passingData = new FormData();
		passingData.top = new FormAttachment(0, 10);
		passingData.left = new FormAttachment(labPassing, 43);
		passingData.right = new FormAttachment(100, -5);
		passing.setLayoutData(passingData);

		FormData labExpectedData = new FormData();
		labExpectedData.top = new FormAttachment(expectedValue, 0, SWT.CENTER);
		labExpectedData.left = new FormAttachment(0, 5);
		labExpectedValue.setLayoutData(labExpectedData);

		FormData expectedData = new FormData();
		// The value field sits 10 pixels under the combo and starts at the combo's left edge until
		// refresh reattaches it to the label.
		expectedData.top = new FormAttachment(passing, 10);
		expectedData.left = new FormAttachment(passing, 0, SWT.LEFT);
		expectedData.right = new FormAttachment(100, -5);
		expectedValue.setLayoutData(expectedData);
	}

	private void removeModifyListeners() {
		expectedValue.removeModifyListener(this);
	}

	private void addModifyListeners() {
		expectedValue.addModifyListener(this);

	}

	/**
	 * Lower-cases a hex value and pads its digits with leading zeros to 2, 4
	 * or 8 digits. Values without "0x" prefix are returned unchanged.
	 */
	private String trimHexValue(String value) {
		String result = value.toLowerCase();
		// Only the lower-cased text is tested, so an "0X" prefix is accepted too; the returned
		// value then has a lower-case prefix.
		if (result.startsWith("0x")) {
			String tmp = result.replace("0x", "");
			StringBuilder sb = new StringBuilder(result);
			int len = tmp.length();
			// Lengths of exactly 2, 4, or 8 digits, and anything over 8, are left as is. For
			// example "0xABC" has 3 digits and becomes "0x0abc", and "0x12345" becomes
			// "0x00012345".
			if (len < 2) {
				for (int i = 0; i < 2 - len; i++) {
					sb.insert(2, "0");
				}
			} else if (len > 2 && len < 4) {
				for (int i = 0; i < 4 - len; i++) {
					sb.insert(2, "0");
				}
			} else if (len > 4 && len < 8) {
				// The bound uses the unpadded tmp length, so the loop runs exactly 8 minus len
				// times.
				for (int i = 0; i < 8 - tmp.length(); i++) {
					sb.insert(2, "0");
				}
			}
			return sb.toString();
		}
		return value;
	}

	@Override
	protected boolean checkControls() {
		boolean valid = super.checkControls();
		// Disposed widgets make the section unusable even when the base checks pass.
		if (passing.isDisposed() || labExpectedValue.isDisposed() || expectedValue.isDisposed()) {
			return false;
		}
		if (valid) {
			return true;
		}
		return false;

	}

	private void setValueDecoration(String expectedValueText, boolean isFailure) {
		Image img = REDCROSS;
		// Before execution there is no result to show, so the tooltip is cleared and the neutral
		// image is used; afterwards the image is a red cross on failure and a green hook
		// otherwise.
		if (!ScenarioEditorController.getInstance().getCurrentScenario().isExecuted()){
			expectedValueText = null;
			img =PLACEHOLDER ;
		} else {
			if (!isFailure) {
				img = GREENHOOK;
			}
		}
		
		// Only check variables carry a pass or fail result, so any other kind always shows the
		// neutral image.
		if (!(variable instanceof CheckVariable)) {
			img =PLACEHOLDER ;
		}
		expectedValue.setToolTipText(expectedValueText);
		labExpectedValue.setToolTipText(expectedValueText);
		labExpectedValue.setImage(img);
		
	}

	@Override
	public void refresh() {
		super.refresh();
		if (!checkControls()) {
			return;
		}
		// Remove the listeners
		removeModifyListeners();
		// Time-step elements are editable and show the value field; a plain variable falls through
		// to the read-only branch below.
		if (variable instanceof TimeStepChildElement) {
			section.setText(((Variable) variable).getName());
			String value = ((Variable) variable).getValue(); 
			expectedValue.setVisible(true);
			labExpectedValue.setVisible(true);
			expectedValue.setText(value);
			// The combo choices follow the variable's declared direction.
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
	
			if (variable instanceof CheckVariable) {// only CHECK
				labExpectedValue.setText(LABELTEXT_CHECK);
				setPassing(Variable.Passing.OUT);
				String currentValue = ((CheckVariable) variable).getActualValue();
				// Each kind reattaches the field to the label with its own gap: 5 pixels for a
				// check and 24 for a set. The layout calls below apply the change.
				relayoutInputField(5);
				Evaluable.Result check = ((CheckVariable) variable).getPassed();
				// A result of FAILED gives the red cross; any other result gives the green hook
				// once the scenario has run.
				setValueDecoration("Actual Value = " + currentValue, check == Evaluable.Result.FAILED);
			} else if (variable instanceof SetVariable) {// only SET not CHECK
				labExpectedValue.setText(LABELTEXT_SET);
				expectedValue.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
				setValueDecoration(null, false);
				setPassing(Variable.Passing.IN);
				relayoutInputField(28 - 4);
			}
			// setting as default
			passing.setEnabled(true);
			expectedValue.setEnabled(true);
			newClient.layout();
			section.layout();
			newClient.redraw();
		} else if (variable instanceof Variable) {
			section.setText(((Variable) variable).getName());
			passing.setItems(comboItemsIO);
			setPassing(((Variable) variable).getPassing());
			passing.setEnabled(false);
			labExpectedValue.setVisible(false);
			expectedValue.setVisible(false);
		}
		addModifyListeners();
	}

	@Override
	protected void updateData() {
		// The flag is cleared before writing so a repeated call without new edits does nothing.
		if (isDirty) {
			isDirty = false;
			// Hex input is normalized before storing, for example "0x1" is stored as "0x01".
			String value = trimHexValue(expectedValue.getText());
			if (variable instanceof CheckVariable) {
				((CheckVariable) variable).setExpectedValue(value);
			} else if (variable instanceof SetVariable) {
				((SetVariable) variable).setValue(value);
			}
			ScenarioEditorController.getInstance().setDirty(true);
		}
	}

	private void relayoutInputField(int number) {
		if (expectedValue != null) {
			Object obj = expectedValue.getLayoutData();
			// Only the left attachment is replaced; the change shows on the next layout of the
			// parent.
			if (obj instanceof FormData) {
				((FormData) obj).left = new FormAttachment(labExpectedValue, number);
			}
		}
	}

	@Override
	public void dispose() {
		// Disposes its own widgets and newClient before the base class cleans up.
		if (labExpectedValue != null)
			labExpectedValue.dispose();
		if (expectedValue != null)
			expectedValue.dispose();
		if (newClient != null)
			newClient.dispose();
		super.dispose();

	}

}
