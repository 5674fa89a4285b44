package com.obbebex.tessy.tde.view.testdata.properties;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * The general section which displays detailed information about common attributes for the {@link IFObject}.
 */
public class GeneralSection extends TestdataSection {

	/**
	 * Read-only fields, filled only by doInputChanged; createControls must have run first.
	 */
	private Text txtName;
	private Text txtPassing;
	private Text txtType;
	private Text txtSize;
	private Text txtScope;
	private Text txtModifier;
	private Text txtPragmas;
	private Text txtAttributes;

	private Label lblScope;
	private Label lblModifier;
	private Label lblPragmas;
	private Label lblAttributes;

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

		Form form = getWidgetFactory().createForm(parent);
		Composite body = form.getBody();
		self = form;
		body.setLayout(getGridLayout(0));

		// "Name" and "Passing" each get a single-column section holding one field that fills the
		// width.
		Composite section = createSection(body, "Name", 0);

		// Use 1 column, no horizontal space.
		section.setLayout(new GridLayout());

		txtName = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtName.setBackground(BG_NOT_EDITABLE);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		section = createSection(body, "Passing", 0);

		// Use 1 column, no horizontal space.
		section.setLayout(new GridLayout());

		txtPassing = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtPassing.setBackground(BG_NOT_EDITABLE);
		txtPassing.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		section = createSection(body, "Type Info", 0);

		// Specific layout.
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two unequal columns, so each label sits in the same row as its field, with 20 pixels
		// between them.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 20;
		section.setLayout(layout);

		getWidgetFactory().createLabel(section, "Type:");
		txtType = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtType.setBackground(BG_NOT_EDITABLE);
		txtType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getWidgetFactory().createLabel(section, "Size:");
		txtSize = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtSize.setBackground(BG_NOT_EDITABLE);
		txtSize.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		lblScope = getWidgetFactory().createLabel(section, "Scope:");
		lblScope.setLayoutData(new GridData());
		txtScope = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtScope.setBackground(BG_NOT_EDITABLE);
		txtScope.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		lblModifier = getWidgetFactory().createLabel(section, "Modifier:");
		lblModifier.setLayoutData(new GridData());
		txtModifier = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtModifier.setBackground(BG_NOT_EDITABLE);
		txtModifier.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		lblPragmas = getWidgetFactory().createLabel(section, "Pragmas:");
		lblPragmas.setLayoutData(new GridData());
		txtPragmas = getWidgetFactory().createText(section, "", SWT.READ_ONLY | SWT.MULTI);
		txtPragmas.setBackground(BG_NOT_EDITABLE);
		txtPragmas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		lblAttributes = getWidgetFactory().createLabel(section, "Attributes:");
		lblAttributes.setLayoutData(new GridData());
		txtAttributes = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtAttributes.setBackground(BG_NOT_EDITABLE);
		txtAttributes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obbebex.tessy.views.properties.sections.AbstractObjectSection#doInputChanged()
	 */
	@Override
	protected void doInputChanged() {
		// A null attribute becomes "" here, and the swap of empty text for "-" happens only at the
		// end. An attribute that is already an empty string therefore also shows as "-".
		String name = ifObject.getName() == null ? "" : ifObject.getName();

		String type = ifObject.getTypeName() == null ? "" : ifObject.getTypeName();
		String size = ifObject.getSizeString() == null ? "" : ifObject.getSizeString();

		String scope = ifObject.getScopeString() == null ? "" : ifObject.getScopeString();

		String modifier = ifObject.getTypeModifier() == null ? "" : ifObject.getTypeModifier();

		String[] pragmas = ifObject.getPragmas() == null ? new String[0] : ifObject.getPragmas();
		String pragmaText = "";
		if (pragmas.length != 0) {
			pragmaText += pragmas[0];
		}
		for (int i = 1; i < pragmas.length; i++) {
			pragmaText += '\n' + pragmas[i];
		}
		String attributes = ifObject.getExtendedAttributes() == null ? "" : ifObject.getExtendedAttributes();

		// Get passing information, dereference to target if this is a pointer value.
		IFPointer pointer = ifObject instanceof IFPointer ? (IFPointer) ifObject : null;
		IFObject target = pointer == null ? null : pointer.getTarget();
		IFPass targetPassing = target == null ? null : target.getPassing();
		IFPass initialPassing = ifObject.getInitialPassing();
		IFPass initialTargetPassing = target == null ? null : target.getInitialPassing();

		// The current passing comes first, then the target's passing after an arrow. For passing P
		// and target passing T the text is "P -> T". If the object's own passing is null, the text
		// starts with " -> T".
		String passing = ifObject.getPassing() == null ? "" : ifObject.getPassing().toString();
		if (targetPassing != null) {
			passing += " -> " + targetPassing.toString();
		}
		// A "(Default ...)" suffix is added when the object's passing or the target's passing
		// differs from its initial value. For example, current P with target T and initial Q with
		// target T gives "P -> T (Default Q -> T)". The comparison is by reference.
		if (initialPassing != ifObject.getPassing() || initialTargetPassing != targetPassing) {
			passing += " (Default " + initialPassing;
			if (initialTargetPassing != null) {
				passing += " -> " + initialTargetPassing.toString();
			}
			passing += ")";
		}

		// Any value that ends up empty is shown as "-", so no field is ever left blank.
		txtName.setText(name.isEmpty() ? "-" : name);
		txtPassing.setText(passing.isEmpty() ? "-" : passing);

		txtType.setText(type.isEmpty() ? "-" : type);
		txtSize.setText(size.isEmpty() ? "-" : size);

		txtScope.setText(scope.isEmpty() ? "-" : scope);
		txtModifier.setText(modifier.isEmpty() ? "-" : modifier);

		txtPragmas.setText(pragmaText.isEmpty() ? "-" : pragmaText);
		txtAttributes.setText(attributes.isEmpty() ? "-" : attributes);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obbebex.tessy.views.properties.sections.AbstractObjectSection#showScrollbars()
	 */
	@Override
	protected boolean showScrollbars() {
		// Asks the base section to show scrollbars, since the Type Info block holds many rows.
		return true;
	}
}
