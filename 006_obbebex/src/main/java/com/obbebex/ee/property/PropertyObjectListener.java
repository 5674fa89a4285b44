package com.obbebex.ee.property;

/**
 * This interface should be implemented by listeners who wish to recive information about changes
 * in the database. 
 */
public interface PropertyObjectListener {

	/**
	 *  This method will be called with the change information.
	 *	@param event this is the change.
	 */
	void propertyObjectChange(PropertyObjectChangeEvent event);
}
