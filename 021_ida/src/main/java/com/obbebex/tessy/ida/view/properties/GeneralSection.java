package com.obbebex.tessy.ida.view.properties;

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

public class GeneralSection extends InterfaceSection {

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

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage page) {
		super.createControls(parent, page);
		
		Form form = getWidgetFactory().createForm(parent);
		Composite body = form.getBody();
		self = form;
		body.setLayout(getGridLayout(0));
		
		//section name
		Composite section = createSection(body, "Name", 0);
		section.setLayout(new GridLayout());
		txtName = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtName.setBackground(BG_NOT_EDITABLE);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//section passing
		section = createSection(body, "Passing", 0);
		section.setLayout(new GridLayout());
		txtPassing = getWidgetFactory().createText(section, "", SWT.READ_ONLY);
		txtPassing.setBackground(BG_NOT_EDITABLE);
		txtPassing.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//section type info
		section = createSection(body, "Type Info", 0);
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 20;
		section.setLayout(layout);
		// Labels and text fields alternate in the two-column grid, so each label is created right
		// before its field.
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

	@Override
	protected void doInputChanged() {
		// All values start null so that with no object every field falls back to "-".
		String name = null;
		String type = null;
		String size = null;
		String passing = null;
		String attributes = null;
		String scope = null;
		String modifier = null;
		String pragma_text = null;

		if (fIDBObject != null) {
			name = fIDBObject.getName();
			scope = fIDBObject.getScopeString();
			modifier = fIDBObject.getTypeModifier();
			attributes = fIDBObject.getExtendedAttributes() == null ? "" : fIDBObject.getExtendedAttributes();
			String[] pragmas = fIDBObject.getPragmas() == null ? new String[0] : fIDBObject.getPragmas();
			pragma_text = "";
			if (pragmas.length != 0)
				pragma_text += pragmas[0];
			for (int i = 1; i < pragmas.length; i++) {
				pragma_text += '\n' + pragmas[i];
			}
			if (fIDBObject instanceof IFObject) {
				IFObject ifObject = (IFObject) fIDBObject;
				type = ifObject.getTypeName();
				size = fIDBObject.getSizeString();
				IFObject target = null;
				// Only a pointer has a target; for other objects the target and both target
				// passings stay null.
				IFPointer pointer = (IFPointer) (fIDBObject instanceof IFPointer ? fIDBObject : null);
				if (pointer != null) {
					target = pointer.getTarget();
				}
				IFPass targetPassing = target == null ? null : target.getPassing();
				IFPass initialPassing = ifObject.getInitialPassing();
				IFPass initialTargetPassing = target == null ? null : target.getInitialPassing();
				// For a pointer with passing p, target passing t and defaults p and d, where d
				// differs from t, the text becomes "p -> t (Default p -> d)"; without a change
				// from the defaults it is just "p -> t".
				passing = ifObject.getPassing() == null ? "" : ifObject.getPassing().toString();
				if (targetPassing != null) {
					passing += " -> " + targetPassing.toString();
				}
				// The Default suffix appears only when the object's or its target's passing
				// differs from its initial passing.
				if (initialPassing != ifObject.getPassing() || initialTargetPassing != targetPassing) {
					passing += " (Default " + initialPassing;
					if (initialTargetPassing != null) {
						passing += " -> " + initialTargetPassing.toString();
					}
					passing += ")";
				}
			}
		}
		txtName.setText(name == null || name.isEmpty() ? "-" : name);
		txtPassing.setText(passing == null || passing.isEmpty() ? "-" : passing);
		txtType.setText(type == null || type.isEmpty() ? "-" : type);
		txtSize.setText(size == null || size.isEmpty() ? "-" : size);
		txtScope.setText(scope == null || scope.isEmpty() ? "-" : scope);
		txtModifier.setText(modifier == null || modifier.isEmpty() ? "-" : modifier);
		txtPragmas.setText(pragma_text == null || pragma_text.isEmpty() ? "-" : pragma_text);
		txtAttributes.setText(attributes == null || attributes.isEmpty() ? "-" : attributes);
	}

	protected boolean showScrollbars() {
		return true;
	}

}
