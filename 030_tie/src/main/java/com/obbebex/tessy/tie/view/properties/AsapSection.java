/*
 * Read-only property section that shows the ASAP information of the selected interface object: a
 * description, plus unit, format, minimum and maximum values. createControls builds the form once,
 * with a Description section and a two-column Info grid. After that, each input change arrives
 * through the base class's inputChanged, which fills the shared ifObject first. doInputChanged
 * then reads ASAPInfo from that object and copies its strings into the text fields.
 */
package com.obbebex.tessy.tie.view.properties;

import com.obbebex.tessy.idb.api.asap.ASAPInfo;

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

	public AsapSection() {
		super();
	}
	
	/**
	 * Creates controls and layout data.
	 * @param parent Parent widget.
	 * @param page Property sheet page.
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage page){
		super.createControls(parent, page);

		
		Form root;
		Composite client, section;
		Label label;
		
		//layout and main toolkit
		root = getWidgetFactory().createForm(parent);
		client = root.getBody();
		// The form becomes the section's root control and is kept in the inherited self field.
		this.self = root;
		client.setLayout(getGridLayout(0));
		
		//description
		section = createSection(client, "Description", 0);
		section.setLayout(new GridLayout());
		txtDescription = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtDescription.setBackground(BG_NOT_EDITABLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		txtDescription.setLayoutData(gd);
		
		//info
		section = createSection(client, "Info", 0);
		// FILL_BOTH lets the Info section take the remaining space in the client grid, unlike the
		// Description section above it.
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns pair each label with the text field created right after it, so the order in
		// which widgets are created decides the rows.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 20;
		section.setLayout(layout);
		//unit
		label = getWidgetFactory().createLabel(section, "Unit:");
		gd = new GridData();
		label.setLayoutData(gd);
		txtUnit = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtUnit.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtUnit.setLayoutData(gd);
		//format
		label = getWidgetFactory().createLabel(section, "Format:");
		gd = new GridData();
		label.setLayoutData(gd);
		txtFormat = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtFormat.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtFormat.setLayoutData(gd);
		//min
		label = getWidgetFactory().createLabel(section, "Min:");
		gd = new GridData();
		label.setLayoutData(gd);
		txtMin = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtMin.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtMin.setLayoutData(gd);
		//max
		label = getWidgetFactory().createLabel(section, "Max:");
		gd = new GridData();
		label.setLayoutData(gd);
		txtMax = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtMax.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtMax.setLayoutData(gd);
	}

	@Override
	protected void doInputChanged() {
		//try to get asap info
		ASAPInfo info = ifObject.getASAPInfo();
		// Without ASAP info every field is blank. With info, a missing unit, format, min or max
		// shows a dash, and only a missing description stays blank.
		if(info == null){
			txtDescription.setText("");
			txtUnit.setText("");
			txtFormat.setText("");
			txtMin.setText("");
			txtMax.setText("");
		} else {
			//asap info
			txtDescription.setText(info.getDescription() == null ? "" : info.getDescription());
			txtUnit.setText(info.getUnit() == null ? "-" : info.getUnit());
			txtFormat.setText(info.getFormat() == null ? "-" : info.getFormat());
			txtMin.setText(info.getMinValue() == null ? "-" : info.getMinValue());
			txtMax.setText(info.getMaxValue() == null ? "-" : info.getMaxValue());
		}
	}

	/**
	 * Returns true to ask for scrollbars on this section.
	 */
	protected boolean showScrollbars(){
		return true;
	}
}
