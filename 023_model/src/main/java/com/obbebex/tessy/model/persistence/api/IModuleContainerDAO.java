package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing an element that can contain modules
 *
 */
public interface IModuleContainerDAO {
	
	/**
	 * Creates a child module DAO
	 * @param name
	 */
	public IModuleDAO createModule(String name);
	
	
	/**
	 * Creates a child module DAO with the given ForeignId
	 * @param foreignId
	 * @param name
	 */
	public IModuleDAO createModule(long foreignId, String name);
}
