package com.obbebex.tessy.scenarioeditor.base;

/**
 * this class can be redefined to provide adapters for objects
 * 
 */
public class AdapterFactory {

	/**
	 * returns an adapter of the given type for the given object
	 * 
	 * @return null per default
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Callers must handle null, which means no adapter is available.
		return null;
	}

}
