package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.TestType;

import java.util.Collection;
import java.util.Set;

/**
 * DAO representing a Project. A Project is the main container and packs all data together. <br/>
 * A project object is associated with an ITE project.
 * 
 */
public interface IProjectDAO extends IBaseDAO, 
									 IAttributeProviderDAO,
									 IContainerDAO,
									 ICoverageSelectionProviderDAO {

	/**
	 * @return collection of all documents associated with the project
	 */
	public Collection<IDocumentDAO> getDocuments();
	
	
	/**
	 * Creates a document in this project; the overload that takes a foreignId links it to a model
	 * element.
	 */
	public IDocumentDAO createDocument(String name);
	
	
	public IDocumentDAO createDocument(long foreignId, String name);
	
	
	/**
	 * @param document
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean removeDocument(IDocumentDAO document);
	
	
	/**
	 * @return set of all coverage selections associated with the project
	 */
	public Set<ICoverageSelectionDAO> getAllCoverageSelections();
	
	
	/**
	 * @param user_defined
	 * @param name
	 * @param type
	 * @param types
	 * @return new <code>CoverageSelectionDAO</code>
	 */
	public ICoverageSelectionDAO createCoverageSelection(boolean user_defined, String name, TestType type, Collection<CoverageType> types);
	
	
	/**
	 * @param cs
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean removeCoverageSelection(ICoverageSelectionDAO cs);
}
