package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing an abstract part of a document.
 * @see IDocumentDAO
 *
 */
public interface IDocumentPartDAO extends IBaseDAO,
									      IFolderContainerDAO,
									      IHierarchicalAttributeDAO,
									      IEnvironmentProviderDAO {

}
