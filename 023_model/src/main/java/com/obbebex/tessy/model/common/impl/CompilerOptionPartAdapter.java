package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.common.api.CompilerOptionPart;

/**
 * Common state of a define or include: the object that supplies it, and whether it is active,
 * inherited from a parent, or an inherited entry overwritten by the supplier.
 */
public abstract class CompilerOptionPartAdapter implements CompilerOptionPart
{
	private final Object	fProvider;
	/**
	 * Starts false until a subclass sets it; an include sets it true.
	 */
	private boolean			fActive;
	private boolean			fInherited;
	private boolean			fOverwritten;

	CompilerOptionPartAdapter(Object provider)
	{
		this.fProvider = provider;
	}

	@Override
	public Object getCompilerOptionsProvider()
	{
		return fProvider;
	}

	@Override
	public boolean isActive()
	{
		return fActive;
	}

	@Override
	public boolean isInherited()
	{
		return fInherited;
	}

	@Override
	public boolean isOverwritten()
	{
		return fOverwritten;
	}

	void setActive(boolean active)
	{
		this.fActive = active;
	}

	/**
	 * Inherited and overwritten can only be set, never cleared.
	 */
	void setInherited()
	{
		this.fInherited = true;
	}

	void setOverwritten()
	{
		this.fOverwritten = true;
	}
}
