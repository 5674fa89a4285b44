/*
 * Holds the id of the linked coverage selection as a plain long.
 */
package com.obbebex.tessy.model.persistence.api;

public interface ICoverageSelectionProviderDAO {

	public long getCoverageSelectionId();
	
	
	public void setCoverageSelectionId(long id);
}
