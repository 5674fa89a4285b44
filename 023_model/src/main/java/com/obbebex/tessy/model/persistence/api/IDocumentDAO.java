package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing a document. A document is an abstract 
 * container and represents a structural part in a project.
 *
 */
public interface IDocumentDAO extends ITestResultDAO,
									  IDocumentPartDAO, 
									  ICoverageSelectionProviderDAO {
	
	
	/**
	 * @return project
	 */
	public IProjectDAO getProject();
}
