package com.obbebex.ee.model;

import com.obbebex.ee.property.Property;

/**
 * This interface makes possible to filter out unnecessary attributes of the system objects during runtime. Implementation
 * of this interface has to be added to the property table model {@link PropertyTableModel}.
 * 
 * 
 */
public interface PropertyFilter {
	/**
	 * Method has to return <code>true</code> if property doesnt have to be shown and <code>false</code> if it must be
	 * shown in property table.
	 * 
	 * @param property
	 * @return
	 */
	public boolean isFilteredOut(Property property);
}
