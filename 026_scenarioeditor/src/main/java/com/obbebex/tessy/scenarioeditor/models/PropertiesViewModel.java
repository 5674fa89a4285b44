/*
 * Declares an empty public class, which has no fields, constructors or methods.
 */
package com.obbebex.tessy.scenarioeditor.models;

public class PropertiesViewModel {
	
}
