/*
 * Builds the tree model shown by the test data view: a root holding an Inputs section and an
 * Outputs section, each wrapping the test object's input and output TDB objects in order. Two
 * preferences shape the result. Empty sections can be hidden, and a component test drops its
 * Parameter and Return sections. A fixed default model with two empty sections is also kept, for
 * use when no test object is given.
 */
package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;

public class ViewModelBuilder {

	/**
	 * Looked up once, when the class is first loaded; every later preference read goes through
	 * this instance.
	 */
	private static final PreferenceService preferences  = Services.require(PreferenceService.class);
	
	
	
	public static final String ROOT = "Root";
	public static final String INPUTS = "Inputs";
	public static final String OUTPUTS = "Outputs";
	public static final String GLOBALS = "Globals";
	public static final String PARAMETER = "Parameter";
	public static final String RETURN = "Return";
	public static final String DYNAMICS = "Dynamics";
	
	public static boolean SHOW_ALL_UNION_MEMBERS = true;
	/**
	 * Read once, at class load, so later changes to the preference are not picked up while the
	 * class stays loaded.
	 */
	public static boolean SHOW_ALL_COMPONENTS = preferences.getBoolean("interface.showUnusedStructNames");
	
	
	/**
	 * A single static instance, built once; every caller of getDefaultModel shares it and sees any
	 * change another caller makes to it.
	 */
	private static TreeParent fDefaultModel = new TreeParent( IFPass.IRRELEVANT, ROOT );
	static
	{
		fDefaultModel.addChild( new TreeParent(IFPass.IN, INPUTS)  );
		fDefaultModel.addChild( new TreeParent(IFPass.OUT, OUTPUTS)  );
	}
	
	
	public static TreeParent getDefaultModel() {
		return fDefaultModel;
	}
	
	
	public static TreeParent getModel( TDBTestobject testobject ) {
		
		TreeParent root = new TreeParent( IFPass.IRRELEVANT, ROOT );
		TreeParent inputs = new TreeParent(IFPass.IN, INPUTS);
		TreeParent outputs = new TreeParent(IFPass.OUT, OUTPUTS);
		
		// In a component test, sections named Parameter or Return are left out of both sections.
		boolean componenttest = testobject.getTestObject().getModule().getTestType() == TestType.COMPONENT;
		
		for( TDBObject o : testobject.getInputs() ) {
			
			// The preference is read again for each object; a section whose children are null or
			// empty is skipped.
			if( preferences.getBoolean( "interface.hideEmptySections" ) ) {
				TDBObjectList children = o.getChildren();
				if(children == null || children.isEmpty() ) {
					continue;
				}
			}
			
			if(componenttest) {
				String name = o.getName();
				if(PARAMETER.equals(name) || RETURN.equals(name) ) {
					continue;
				}
			}
			// Children are added in the order that getInputs returns them; no sorting happens
			// here.
			inputs.addChild( new TreeParent(inputs, o));
		}
		
		for( TDBObject o : testobject.getOutputs() ) {
			
			if( preferences.getBoolean( "interface.hideEmptySections" ) ) {
				TDBObjectList children = o.getChildren();
				if(children == null || children.isEmpty() ) {
					continue;
				}
			}
			
			if(componenttest) {
				String name = o.getName();
				if(PARAMETER.equals(name) || RETURN.equals(name) ) {
					continue;
				}
			}
			outputs.addChild( new TreeParent(outputs, o));
		}
		
		
		root.addChild( inputs );
		root.addChild( outputs );
		
		return root;
	}
}
