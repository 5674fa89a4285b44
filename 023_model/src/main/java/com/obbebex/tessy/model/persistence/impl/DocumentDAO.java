package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.persistence.api.IDocumentDAO;
import com.obbebex.tessy.model.persistence.api.IProjectDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * This class implements the {@link IDocumentDAO} interface.
 * <p>
 * This entity has unidirectional many-to-one association to Project and
 * unidirectional one-to-one association to EnvironmentProvider.
 * </p>
 * 
 * @see EnvironmentProviderDAO
 * @see ProjectDAO
 */
@Entity
public class DocumentDAO extends DocumentPartDAO implements IDocumentDAO
{
	/**
	 * The {@link ProjectDAO}.
	 */
	@ManyToOne
	@JoinColumn(name = "PROJECT_ID", nullable = true)
	private ProjectDAO fProject;
	/**
	 * The ICoverageSelection id of this document.
	 */
	@Column(name = "COVERAGESELECTION_ID")
	private long fCoverageSelectionId;

	/**
	 * Hidden constructor called by eclipselink.
	 */
	DocumentDAO()
	{}

	/**
	 * Constructor called by {@link ProjectDAO}.
	 * 
	 * @param project
	 * @param id
	 * @param name
	 */
	DocumentDAO(ProjectDAO project, long id, String name)
	{
		// A document has no parent part; it is attached to a project instead.
		super(null, id, name);
		fProject = project;
		// Persisted again after the super constructor already persisted it, so that the project
		// link is also part of the managed state.
		PersistenceHelper.getInstance().persist(this);
	}

	@Override
	public IProjectDAO getProject()
	{
		return fProject;
	}

	@Override
	public long getCoverageSelectionId()
	{
		return fCoverageSelectionId;
	}

	@Override
	public void setCoverageSelectionId(long id)
	{
		// Setting the same id does nothing, which avoids an unneeded merge.
		if (id == fCoverageSelectionId)
		{
			return;
		}
		fCoverageSelectionId = id;
		PersistenceHelper.getInstance().merge(this);
	}
}
