package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing an element that can contain folders and modules
 *
 */
public interface IFolderContainerDAO extends IModuleContainerDAO {

	/**
	 * Creates a child folder; the overload that takes an id sets that id on the new folder.
	 */
	public IFolderDAO createFolder(String name);
	
	
	public IFolderDAO createFolder(long id, String name);
}
