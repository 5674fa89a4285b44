/*
 * A folder node that saves itself to folder.xml in its data folder and combines the execution
 * states of its children. commit saves this folder and then commits its parent, or the project
 * when it has no parent. updateExecutionState recomputes the state from the direct children and
 * then repeats on each folder ancestor, so a change below reaches the topmost folder.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.FolderXMLEntity;
import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.ModuleXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Bitmask;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FolderXMLEntityImpl extends ProjectObjectXMLEntityImpl implements FolderXMLEntity {

	FolderXMLEntityImpl(ITEObjectXMLEntity parent, Element elem) {
		super(parent, elem);
	}

	public FolderXMLEntityImpl(ITEObjectXMLEntity parent, long id, String name) {
		super(parent, id, name);
	}
	
	public void commit() {
		save();
		if(getParent() != null)
			getParent().commit();
		else
			getProject().commit();
	}
	
	protected void load() {
		// fLoaded is set before the file is read, so a repeated or nested call does not read it
		// again.
		if (fLoaded) {
			return;
		}
		fLoaded = true;
		File file = new File(getDataFolder(), "folder.xml");
		Document doc = Helper.readDocument(file);
		load(doc.getDocumentElement());
	}
	
	protected void save() {
		// The data folder is created first so the file can be written on the first save.
		File folder = new File(getDataFolder());
		if(!folder.exists())
			folder.mkdirs();	
		File file = new File(folder, "folder.xml");
		Document doc = Helper.getDocument();
		Element elem = toXML(doc);
		//store the environment name as an attribute for restore
		if(fEnvironment != null) {
			elem.setAttribute("environment", fEnvironment.getName());
		}
		// The delegate's element is added only when it returns one, so a folder with no properties
		// is saved without that child.
		if(fPropertyDelegate != null) {
			Element child = fPropertyDelegate.toXML(doc);
			if(child != null)
				elem.appendChild(child);
		}
		doc.appendChild(elem);
		Helper.writeDocument(doc, file);
	}
	
	/**
	 * Compute the current execution state from the combined state masks of the direct children.
	 */
	private void computeExecutionState() {
		// OR of all direct children's masks, for example one child with all passed and one not
		// executed gives both sets of bits.
		int state = 0;
		for(ITEObjectXMLEntity o : getChildren()) {
			state |= o.getStateMask();
		}
		long currentState = getStateMask();
		//clear the exec. state
		currentState &= ~ModuleXMLEntity.EXECUTION_STATE_MASK;
		//set the base state bit
		currentState = currentState | ModuleXMLEntity.EXECUTION_STATE_NOT_EXECUTED;
		
		Bitmask bitmask = new Bitmask(state);
		// canceled is true when the combined mask contains every not-executed bit, that is, when
		// at least one child has them.
		boolean canceled = false;		
		if(bitmask.isSet(ModuleXMLEntity.EXECUTION_STATE_NOT_EXECUTED)) {
			canceled = true;
		}
		// The checks run from the SOME states to the ALL states and the first match wins. An ALL
		// state becomes the matching SOME state when canceled is true: children with all passed
		// plus one not executed give SOME_PASSED.
		if(bitmask.isSet(ModuleXMLEntity.EXECUTION_STATE_SOME_PASSED_OR_FAILED)) {
			currentState = currentState | ModuleXMLEntity.EXECUTION_STATE_SOME_PASSED_OR_FAILED;			
		}
		else if(bitmask.isSet(ModuleXMLEntity.EXECUTION_STATE_SOME_PASSED)) {
			currentState = currentState | ModuleXMLEntity.EXECUTION_STATE_SOME_PASSED;
		}
		else if(bitmask.isSet(ModuleXMLEntity.EXECUTION_STATE_ALL_PASSED_OR_FAILED)) {
			if(!canceled)
				currentState = currentState | ModuleXMLEntity.EXECUTION_STATE_ALL_PASSED_OR_FAILED;
			else
				currentState = currentState | ModuleXMLEntity.EXECUTION_STATE_SOME_PASSED_OR_FAILED;
		}
		else if(bitmask.isSet(ModuleXMLEntity.EXECUTION_STATE_ALL_PASSED)) {
			if(!canceled)
				currentState = currentState | ModuleXMLEntity.EXECUTION_STATE_ALL_PASSED;
			else
				currentState = currentState | ModuleXMLEntity.EXECUTION_STATE_SOME_PASSED;
		}
		setStateMask(currentState);
	}		
	
	void updateExecutionState() {		
		computeExecutionState();
		// The recursion stops at a null parent or at one that is not a folder.
		if(getParent() instanceof FolderXMLEntityImpl) {
			((FolderXMLEntityImpl)getParent()).updateExecutionState();
		}
	}

}
