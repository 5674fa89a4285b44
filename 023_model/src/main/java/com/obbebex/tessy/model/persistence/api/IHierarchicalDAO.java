package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing an element with a parent
 *
 */

public interface IHierarchicalDAO extends IContainerDAO {
	/**
	 * The parent is typed as Object, so callers must cast it to the DAO type they expect.
	 */
	public Object getParent();
	
	public void setParent(Object dao);
}
