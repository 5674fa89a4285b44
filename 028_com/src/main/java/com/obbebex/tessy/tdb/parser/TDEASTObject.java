package com.obbebex.tessy.tdb.parser;

/**
 * Common contract for parser tree objects that grammar actions combine into lists and names.
 */
public interface TDEASTObject {

	/**
	 * Adds given parameter object in elements list and sets line and column of
	 * the new object
	 * 
	 * @param obj
	 *            given object that should be added
	 */
	void add(TDEASTObject obj);

	/**
	 * Adds object as first in elements list
	 * 
	 * @param obj
	 *            given object that should be added
	 */
	void addFirst(TDEASTObject obj);
	
	/**
	 * Adds the parameter elements to this object elements
	 * @param list The parameter list that should be added
	 */
	void addAll(TDEASTObject list);

	/**
	 * Sets the type of the object to IDENTIFIER. The operand and parameter
	 * objects are not modified.
	 * 
	 * @param obj
	 *            Parameter object
	 *            
	 * @see TDEASTNodeType#IDENTIFIER
	 */
	void setName(TDEASTObject obj);

	/**
	 * Sets text value of the element
	 * 
	 * @param name
	 *            Parameter name text
	 */
	void setName(String name);
	
	/**
	 * Marks the object as a module.
	 */
	void setModuleFlag();
}
