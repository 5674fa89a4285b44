/*
 * Keeps an object's children in a Container, which keeps names and ids unique and indexes both.
 * This class only forwards calls to it.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.ITEObjectContainerXMLEntity;
import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Container;

import java.util.List;

public class ITEObjectContainerXMLEntityImpl implements ITEObjectContainerXMLEntity {
	
	
	private Container<ITEObjectXMLEntity> fDelegate;
	
	public ITEObjectContainerXMLEntityImpl() {
		fDelegate = new Container<ITEObjectXMLEntity>();
	}

	public List<? extends ITEObjectXMLEntity> getChildren() {
		return fDelegate.asList();
	}

	/**
	 * put throws RuntimeException on a duplicate name or id, and the object is then not added.
	 */
	public <T extends ITEObjectXMLEntity> T add(T newObject) {
		fDelegate.put(newObject);
		return newObject;
	}
	
	/**
	 * The cast is unchecked, so asking for the wrong type fails with ClassCastException where the
	 * caller uses the result. An unknown name or id gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ITEObjectXMLEntity> T get(String name) {
		return (T) fDelegate.get(name);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends ITEObjectXMLEntity> T get(long id) {
		return (T) fDelegate.get(id);
	}
	
	public boolean contains(String name) {
		return fDelegate.contains(name);
	}
	

	/**
	 * Remove the child with the given name.
	 * 
	 * @param name the name of the child to be removed
	 */
	public void remove(String name) {
		// An unknown name is ignored.
		fDelegate.remove(name);
	}

}
