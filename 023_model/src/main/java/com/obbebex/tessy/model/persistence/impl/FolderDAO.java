package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.persistence.api.IFolderDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * This class implements the {@link IFolderDAO} interface.
 * 
 */
@Entity
public class FolderDAO extends DocumentPartDAO implements IFolderDAO
{
	/**
	 * The ICoverageSelection id of this folder.
	 */
	@Column(name = "COVERAGESELECTION_ID")
	private long fCoverageSelectionId;

	/**
	 * Constructor called by eclipselink.
	 */
	public FolderDAO()
	{
		// Public no-argument constructor used by EclipseLink; no provider or test result is
		// created, so the fields are filled only by loading.
		super();
	}

	/**
	 * Constructor called by {@link DocumentPartDAO}.
	 * 
	 * @param parent
	 * @param id
	 * @param name
	 */
	public FolderDAO(DocumentPartDAO parent, long id, String name)
	{
		super(parent, id, name);
		// Persisted again after the base constructor, so that the subclass state is registered as
		// a FolderDAO.
		PersistenceHelper.getInstance().persist(this);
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
