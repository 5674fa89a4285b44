package com.obbebex.tessy.model.persistence.api;

/**
 * Lifecycle operations shared by every DAO.
 */
public interface ICoreDAO {

	/**
	 * Puts the DAO in the database
	 */
	public void persist();
	
	
	/**
	 * Removes the DAO from the database
	 */
	public void remove();
	
	
	/**
	 * Merges the DAO with the current database session
	 */
	public void merge();
	
	
	/**
	 * @return lock object
	 */
	public Object getLockObject();
}
