package com.obbebex.tessy.model.persistence.api;

import java.util.Collection;

/**
 * DAO representing an element that can contain other DAO's
 *
 */
public interface IContainerDAO {
	
	/**
	 * Children are typed as Object, so the kind of DAO accepted is left to each implementation.
	 */
	public void addChild(Object dao);
	
	
	public void addChildren(Collection<?> children);	
	
	
	public void removeChild(Object dao);
	
	
	/**
	 * Removes each of the given children from this container.
	 */
	public void removeChildren(Collection<?> children);
	
	
	/**
	 * removes all children
	 */
	public void removeAllChildren();
	
	
	/**
	 * @return collection of current children
	 */
	public Collection<? extends IBaseDAO> getChildren();
	
	
	/**
	 * @return <code>true</code> if the container has child nodes (DAO's), <code>false</code> otherwise
	 */
	public boolean hasChildren();
	
	
	/**
	 * @param id
	 * @return only direct children search, null if no such DAO exists
	 */
	public IBaseDAO getChildById(long id);
	
	
	/**
	 * @param foreignId
	 * @return only direct children search, null if no such DAO exists
	 */
	public IBaseDAO getChildByForeignId(long foreignId);
}
