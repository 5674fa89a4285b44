package com.obbebex.tessy.tie.view.properties;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.types.IFArray;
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
	private Text txtVector;
	private Label lblScope;
	private Label lblModifier;
	private Label lblPragmas;
	private Label lblAttributes;
	private Label lblVector;

	public GeneralSection() {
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
		
		//layout and main toolkit
		root = getWidgetFactory().createForm(parent);
		client = root.getBody();
		// The form is the section's root control and is kept in the inherited self field.
		this.self = root;
		client.setLayout(getGridLayout(0));
		
		//name
		section = createSection(client, "Name", 0);
		section.setLayout(new GridLayout());
		txtName = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtName.setBackground(BG_NOT_EDITABLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		txtName.setLayoutData(gd);
		
		//passing
		section = createSection(client, "Passing", 0);
		section.setLayout(new GridLayout());
		txtPassing = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtPassing.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtPassing.setLayoutData(gd);
		
		//type info
		section = createSection(client, "Type Info", 0);
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns pair each label with the text field created right after it, so the order of
		// creation sets the rows.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 20;
		section.setLayout(layout);
		//type
		getWidgetFactory().createLabel(section, "Type:");
		txtType = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtType.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtType.setLayoutData(gd);
		//size
		getWidgetFactory().createLabel(section, "Size:");
		txtSize = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtSize.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtSize.setLayoutData(gd);
		//scope
		lblScope = getWidgetFactory().createLabel(section, "Scope:");
		gd = new GridData();
		lblScope.setLayoutData(gd);
		txtScope = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtScope.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtScope.setLayoutData(gd);
		//modifier
		lblModifier = getWidgetFactory().createLabel(section, "Modifier:");
		gd = new GridData();
		lblModifier.setLayoutData(gd);
		txtModifier = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtModifier.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtModifier.setLayoutData(gd);
		//pragmas
		lblPragmas = getWidgetFactory().createLabel(section, "Pragmas:");
		gd = new GridData();
		lblPragmas.setLayoutData(gd);
		txtPragmas = getWidgetFactory().createText(section, "", SWT.MULTI | SWT.READ_ONLY );
		txtPragmas.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtPragmas.setLayoutData(gd);
		//attributes
		lblAttributes = getWidgetFactory().createLabel(section, "Attributes:");
		gd = new GridData();
		lblAttributes.setLayoutData(gd);
		txtAttributes = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtAttributes.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtAttributes.setLayoutData(gd);
		//call vector
		lblVector = getWidgetFactory().createLabel(section, "Call Vector:");
		gd = new GridData();
		lblVector.setLayoutData(gd);
		// The Call Vector row starts hidden. doInputChanged shows it only when the object reports
		// a valid stub vector.
		lblVector.setVisible(false);
		txtVector = getWidgetFactory().createText(section, "", SWT.READ_ONLY );
		txtVector.setBackground(BG_NOT_EDITABLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtVector.setLayoutData(gd);
		txtVector.setVisible(false);
	}

	@Override
	protected void doInputChanged() {
		//general info
		String sName = ifObject.getName();
		sName = sName == null ? "" : sName;
		String sType = ifObject.getTypeName();
		sType = sType == null ? "" : sType;
		String sSize = ifObject.getSizeString();
		sSize = sSize == null ? "" : sSize;
		String sScope = ifObject.getScopeString();
		sScope = sScope == null ? "" : sScope;
		String sModifier = ifObject.getTypeModifier();
		sModifier = sModifier == null ? "" : sModifier;
		String[] sPragmas = ifObject.getPragmas();
		sPragmas = sPragmas == null ? new String[0] : sPragmas;
		String sPragma = "";
		if(sPragmas.length != 0){
			sPragma += sPragmas[0];
		}
		for(int i = 1; i < sPragmas.length; i++){
			sPragma += '\n'+sPragmas[i];
		}
		String sAttributes = ifObject.getExtendedAttributes();
		sAttributes = sAttributes == null ? "" : sAttributes;
		
		//passing
		String sPassing = "";
		// Global types get no passing text, so their Passing field shows a dash.
		if(ifObject.getScope() != IFScope.GLOBALTYPE){
			IFPointer var = null;
			if(ifObject instanceof IFPointer){
				var = ((IFPointer)ifObject);
			}
			// An array used as a pointer is handled through its pointer, just like a direct
			// pointer. Any other object leaves var null and shows only its own passing.
			if(ifObject instanceof IFArray && ((IFArray)ifObject).useAsPointer()){
				var = ((IFArray)ifObject).getPointer();
			}
			IFObject targetVar = var == null ? null : var.getTarget(); 
			IFPass varTargetPassing = targetVar == null ? null : targetVar.getPassing();
			IFPass defaultVarPassing = ifObject.getInitialPassing();
			IFPass defaultRealVarPassing = targetVar == null? null : targetVar.getInitialPassing();
			
			// The text is the object's own passing, then the target's passing after an arrow:
			// passing P with target passing T gives "P -> T".
			sPassing = ifObject.getPassing()==null? "" : ifObject.getPassing().toString();
			if(varTargetPassing != null){
				sPassing += " -> "+varTargetPassing.toString();
			}
			
			//add default passing if is not same as real
			if(defaultVarPassing != ifObject.getPassing() || defaultRealVarPassing != varTargetPassing){
				sPassing += " (Default "+defaultVarPassing;
				if(defaultRealVarPassing != null){
					sPassing += " -> "+defaultRealVarPassing.toString();
				}
				sPassing += ")";
			}
		}
		
		//basic infos
		txtName.setText(sName.isEmpty()?"-":sName);
		txtPassing.setText(sPassing.isEmpty()?"-":sPassing);
		txtType.setText(sType.isEmpty()?"-":sType);
		txtSize.setText(sSize.isEmpty()?"-":sSize);
		txtScope.setText(sScope.isEmpty()?"-":sScope);
		txtModifier.setText(sModifier.isEmpty()?"-":sModifier);
		txtPragmas.setText(sPragma.isEmpty()?"-":sPragma);
		txtAttributes.setText(sAttributes.isEmpty()?"-":sAttributes);
		
		//vector
		if(ifObject.validStubVector()){
			int count = ifObject.getAdvancedStubVariableVectorSize();
			String countString;
			if(count == 0){
				countString = "none"; 
			} else {
				countString = Integer.toString(count); 
			}
			txtVector.setText(countString);
			lblVector.setVisible(true);
			txtVector.setVisible(true);
		} else {
			lblVector.setVisible(false);
			txtVector.setVisible(false);
		}
	}

	/**
	 * Returns true to ask for scrollbars on this section.
	 */
	protected boolean showScrollbars(){
		return true;
	}
}
