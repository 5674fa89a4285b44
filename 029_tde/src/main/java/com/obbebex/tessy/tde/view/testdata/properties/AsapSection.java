/*
 * Shows the ASAP details of the selected interface object as read-only text in a tabbed property
 * page. createControls builds a "Description" block with one text field and an "Info" block of
 * label and field rows for unit, format, min and max. On each selection change
 * TestdataSection.inputChanged stores the interface object in ifObject and then calls
 * doInputChanged, which copies the ASAPInfo strings into those fields. The fields are only created
 * in createControls, so that method must run before any input change.
 */
package com.obbebex.tessy.tde.view.testdata.properties;

import com.obbebex.tessy.idb.api.asap.ASAPInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * The ASAP section which displays detailed information about asap2 attributes for the {@link IFObject}.
 */
public class AsapSection extends TestdataSection {

	/**
	 * Each field is created read-only in createControls and is written only by doInputChanged, so
	 * the user cannot edit what is shown.
	 */
	private Text txtDescription;
	private Text txtUnit;
	private Text txtFormat;
	private Text txtMin;
	private Text txtMax;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.views.properties.tabbed.AbstractPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 * org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		// The form's body, not the form itself, is the parent of both sections below.
		Form form = getWidgetFactory().createForm(parent);
		Composite body = form.getBody();
		self = form;
		body.setLayout(getGridLayout(0));

		Composite section = createSection(body, "Description", 0);

		// Use 1 column, no horizontal space.
		section.setLayout(new GridLayout());

		txtDescription = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtDescription.setBackground(BG_NOT_EDITABLE);
		txtDescription.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		section = createSection(body, "Info", 0);

		// Specific layout.
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns of unequal width, so each label and its text field share one row, with 20
		// pixels between them.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 20;
		section.setLayout(layout);

		// Labels and fields must be added in this pairwise order, because the two-column grid
		// fills its cells row by row.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obbebex.tessy.views.properties.sections.AbstractObjectSection#doInputChanged()
	 */
	@Override
	protected void doInputChanged() {
		// Without ASAP info every field is cleared, so text from the previously selected object
		// does not stay on screen.
		ASAPInfo info = ifObject.getASAPInfo();
		if (info == null) {
			txtDescription.setText("");
			txtUnit.setText("");
			txtFormat.setText("");
			txtMin.setText("");
			txtMax.setText("");
		} else {
			// A missing description shows as empty text, but a missing unit, format, min or max
			// shows as "-". For example, a unit of null and a min of "0" display as "-" and "0".
			txtDescription.setText(info.getDescription() == null ? "" : info.getDescription());
			txtUnit.setText(info.getUnit() == null ? "-" : info.getUnit());
			txtFormat.setText(info.getFormat() == null ? "-" : info.getFormat());
			txtMin.setText(info.getMinValue() == null ? "-" : info.getMinValue());
			txtMax.setText(info.getMaxValue() == null ? "-" : info.getMaxValue());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obbebex.tessy.views.properties.sections.AbstractObjectSection#showScrollbars()
	 */
	@Override
	protected boolean showScrollbars() {
		// Asks the base section to show scrollbars for this page.
		return true;
	}
}
