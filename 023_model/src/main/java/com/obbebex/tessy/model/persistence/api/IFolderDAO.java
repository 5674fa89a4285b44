package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing a folder. These can be created inside documents and folders.
 */
public interface IFolderDAO extends ITestResultDAO,
									IHierarchicalAttributeDAO,
									IEnvironmentProviderDAO,
									IFolderContainerDAO,
									ICoverageSelectionProviderDAO {
}
