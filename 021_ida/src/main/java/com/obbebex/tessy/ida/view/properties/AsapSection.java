/*
 * Property sheet section that shows the ASAP data of the selected item in read-only text fields.
 * createControls builds a Description section with one field and an Info section that pairs Unit,
 * Format, Min and Max labels with their fields. Whenever the selection changes the base class
 * calls doInputChanged, which fills the fields from the cached object's ASAP info.
 */
package com.obbebex.tessy.ida.view.properties;

import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.types.IFObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class AsapSection extends InterfaceSection {

	private Text txtDescription;
	private Text txtUnit;
	private Text txtFormat;
	private Text txtMin;
	private Text txtMax;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage page) {
		super.createControls(parent, page);

		Form form = getWidgetFactory().createForm(parent);
		Composite body = form.getBody();
		// The form is stored in the inherited self field; its body, not the form, hosts the
		// sections.
		self = form;
		body.setLayout(getGridLayout(0));

		// section description
		Composite section = createSection(body, "Description", 0);
		section.setLayout(new GridLayout());
		txtDescription = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtDescription.setBackground(BG_NOT_EDITABLE);
		txtDescription.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// section info
		section = createSection(body, "Info", 0);
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns pair each label with its text field in creation order, so a label must be
		// created right before its field.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 20;
		section.setLayout(layout);
		Label label = getWidgetFactory().createLabel(section, "Unit:");
		label.setLayoutData(new GridData());
		txtUnit = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtUnit.setBackground(BG_NOT_EDITABLE);
		txtUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = getWidgetFactory().createLabel(section, "Format:");
		label.setLayoutData(new GridData());
		txtFormat = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtFormat.setBackground(BG_NOT_EDITABLE);
		txtFormat.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = getWidgetFactory().createLabel(section, "Min:");
		label.setLayoutData(new GridData());
		txtMin = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtMin.setBackground(BG_NOT_EDITABLE);
		txtMin.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = getWidgetFactory().createLabel(section, "Max:");
		label.setLayoutData(new GridData());
		txtMax = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtMax.setBackground(BG_NOT_EDITABLE);
		txtMax.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	@Override
	protected void doInputChanged() {
		// Only IFObject items carry ASAP info; any other object, or none, leaves info null.
		ASAPInfo info = null;
		if (fIDBObject instanceof IFObject) {
			info = ((IFObject) fIDBObject).getASAPInfo();
		}
		// With no info every field is emptied; with info, a missing value shows "-" except the
		// description, which stays empty.
		if (info == null) {
			txtDescription.setText("");
			txtUnit.setText("");
			txtFormat.setText("");
			txtMin.setText("");
			txtMax.setText("");
		} else {
			txtDescription.setText(info.getDescription() == null ? "" : info.getDescription());
			txtUnit.setText(info.getUnit() == null ? "-" : info.getUnit());
			txtFormat.setText(info.getFormat() == null ? "-" : info.getFormat());
			txtMin.setText(info.getMinValue() == null ? "-" : info.getMinValue());
			txtMax.setText(info.getMaxValue() == null ? "-" : info.getMaxValue());
		}
	}

	protected boolean showScrollbars() {
		return true;
	}

}
