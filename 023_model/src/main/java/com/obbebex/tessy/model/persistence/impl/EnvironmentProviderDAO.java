package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.IEnvironmentProviderDAO;
import com.obbebex.tessy.model.persistence.api.ISourceFileDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * This class implements the {@link IEnvironmentProviderDAO} interface.
 * <p>
 * This entity has an unidirectional one-to-one association to
 * SourceFileProvider.
 * </p>
 * 
 * @see DocumentPartDAO
 * @see DocumentDAO
 * @see SourceFileProviderDAO
 */
@Entity
public class EnvironmentProviderDAO extends AttributeProviderDAO implements IEnvironmentProviderDAO
{
	/**
	 * The environment.
	 */
	@Column(name = "ENVIRONMENT_NAME")
	private String fEnvironmentName;
	/**
	 * The one-to-one association to {@link SourceFileProviderDAO}.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "SOURCE_PROVIDER_ID")
	private SourceFileProviderDAO fSourceProvider;

	/**
	 * Hidden constructor called by eclipselink.
	 */
	EnvironmentProviderDAO()
	{}

	/**
	 * Constructor called by {@link DocumentPartDAO}.
	 * 
	 * @param id
	 * @param name
	 */
	EnvironmentProviderDAO(long id, String name)
	{
		super(id, name);
		// Every environment provider owns its own source file provider, created together with it
		// and cascaded on persist, merge and remove.
		fSourceProvider = new SourceFileProviderDAO(true);
		// Persisted in the constructor, so the id passed to super is valid as soon as
		// DocumentPartDAO reads it.
		PersistenceHelper.getInstance().persist(this);
	}

	@Override
	public String getEnvironmentName()
	{
		return fEnvironmentName;
	}

	@Override
	public void setEnvironmentName(String name)
	{
		fEnvironmentName = name;
		// Every setter merges at once, so each change is pushed into the persistence context on
		// its own.
		PersistenceHelper.getInstance().merge(this);
	}

	@Override
	public ISourceFileDAO addSource(SourceFile source)
	{
		ISourceFileDAO result = fSourceProvider.addSource(source);
		// Merging this provider cascades to the source provider, which writes the changed source
		// list.
		PersistenceHelper.getInstance().merge(this);
		return result;
	}

	@Override
	public Collection<ISourceFileDAO> getSourceFiles()
	{
		return fSourceProvider.getSourceFiles();
	}

	@Override
	public void removeSource(SourceFile source)
	{
		fSourceProvider.removeSource(source);
		PersistenceHelper.getInstance().merge(this);
	}

	@Override
	public void updateSource(SourceFile source)
	{
		fSourceProvider.updateSource(source);
		PersistenceHelper.getInstance().merge(this);
	}

	@Override
	public IBaseDAO getParentDAO()
	{
		// this is the base persistent itself, hence no parent.
		return null;
	}
}
