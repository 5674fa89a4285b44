/*
 * Edits the name and address of a hex check or hex set variable in a property section built on
 * AbstractVariableSection. createControls adds labelled name and address fields to the inherited
 * client and arranges them around the inherited passing control. Key, focus and modify events from
 * both fields go to this section's inherited handlers. updateData writes the fields back when the
 * section is dirty. refresh reloads the fields with modify listeners detached.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.CheckVariable;
import com.obbebex.tessy.sce.api.HexCheck;
import com.obbebex.tessy.sce.api.HexElement;
import com.obbebex.tessy.sce.api.HexSet;
import com.obbebex.tessy.sce.api.SetVariable;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class HexVariableSection extends AbstractVariableSection {
	private CLabel labName;
	private Text name;
	private CLabel labAddress;
	private Text address;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		// newClient and PLACEHOLDER are inherited, so super.createControls must have run before
		// these widgets are created.
		labName = getWidgetFactory().createCLabel(newClient, "Name:");
		labName.setImage(PLACEHOLDER);
		name = getWidgetFactory().createText(newClient, null, SWT.LEFT);
		name.addKeyListener(this);
		name.addFocusListener(this);

		labAddress = getWidgetFactory().createCLabel(newClient, "Address:");
		labAddress.setImage(PLACEHOLDER);
		address = getWidgetFactory().createText(newClient, null, SWT.LEFT);
		address.addKeyListener(this);
		address.addFocusListener(this);

		// Layout runs only after every widget exists, because the FormAttachments below refer to
		// the labels and fields by reference.
		layoutComponents();
		addModifyListeners();
	}

	@Override
	protected void layoutComponents() {
		FormData labNameData = new FormData();
		labNameData.top = new FormAttachment(0, 8);
		labNameData.left = new FormAttachment(0, 5);
		labNameData.right = new FormAttachment(0, 85);
		labName.setLayoutData(labNameData);

		FormData nameData = new FormData();
		nameData.top = new FormAttachment(0, 9);
		nameData.left = new FormAttachment(labName, 5);
		nameData.right = new FormAttachment(100, -10);
		name.setLayoutData(nameData);

		FormData labPassingData = new FormData();
		labPassingData.top = new FormAttachment(labName, 5);
		labPassingData.left = new FormAttachment(0, 5);
		labPassingData.right = new FormAttachment(0, 85);
		labPassing.setLayoutData(labPassingData);

		FormData passingData = new FormData();
		passingData.top = new FormAttachment(name, 16);
		passingData.left = new FormAttachment(labPassing, 5);
		passingData.right = new FormAttachment(100, -10);
		passing.setLayoutData(passingData);

		FormData labAddressData = new FormData();
		labAddressData.top = new FormAttachment(labPassing, 7);
		labAddressData.left = new FormAttachment(0, 5);
		labAddressData.right = new FormAttachment(0, 85);
		labAddress.setLayoutData(labAddressData);

		FormData addressData = new FormData();
		addressData.top = new FormAttachment(passing, 16);
		addressData.left = new FormAttachment(labAddress, 5);
		addressData.right = new FormAttachment(100, -10);
		address.setLayoutData(addressData);
	}


	private void removeModifyListeners() {
		name.removeModifyListener(this);
		address.removeModifyListener(this);
	}

	private void addModifyListeners() {
		name.addModifyListener(this);
		address.addModifyListener(this);
	}

	/**
	 * Returns false once any of the three fields is disposed, so refresh stops before touching
	 * dead widgets.
	 */
	@Override
	protected boolean checkControls() {
		if (passing.isDisposed() || name.isDisposed() || address.isDisposed())
			return false;
		return true;
	}

	@Override
	protected void updateData() {
		// Acts only when isDirty is set and clears it first; a variable that is neither HexCheck
		// nor HexSet still marks the scenario dirty without any change written.
		if (isDirty) {
			isDirty = false;

			if (variable instanceof HexCheck) {
				HexCheck variable = (HexCheck) this.variable;
				variable.setAddress(address.getText());
				variable.setName(name.getText());
			} else if (variable instanceof HexSet) {
				HexSet variable = (HexSet) this.variable;
				variable.setAddress(address.getText());
				variable.setName(name.getText());
			}

			ScenarioEditorController.getInstance().setDirty(true);
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		if (!checkControls())
			return;
		// Modify listeners are detached while the fields are filled, so programmatic setText calls
		// are not taken for user edits; they are re-added even when the variable is not a
		// time-step element.
		removeModifyListeners();
		if (variable instanceof TimeStepChildElement) {
			section.setText(((Variable) variable).getName());
			section.layout();
			name.setText(((Variable) variable).getName());
			address.setText(((HexElement) variable).getAddress());
			// Passing is fixed by the variable's kind: OUT for a check variable and IN for a set
			// variable.
			if (variable instanceof CheckVariable) {
				setPassing(Variable.Passing.OUT);
			} else if (variable instanceof SetVariable) {
				setPassing(Variable.Passing.IN);
			}
			passing.setEnabled(true);
			newClient.layout();
			newClient.redraw();
		}
		addModifyListeners();
	}

	@Override
	public void dispose() {
		// Null checks cover disposal before createControls has built the widgets; this class's own
		// widgets go first, then the superclass's.
		if (name != null)
			name.dispose();
		if (address != null)
			address.dispose();
		if (labAddress != null)
			labAddress.dispose();
		if (labName != null)
			labName.dispose();
		super.dispose();
	}
}
