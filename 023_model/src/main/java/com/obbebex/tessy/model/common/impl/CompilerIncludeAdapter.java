/*
 * Holds one include path for an options provider and resolves its variables through the attributes
 * of whoever owns it. For a source file those are the attributes of the file's provider. Equality
 * and hashing use only the path, so two adapters with the same text count as one entry.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.common.api.CompilerInclude;

/**
 * A single include path as stored by its provider; expand and collapse resolve variables through
 * the provider's attributes (for a source file, through the file's provider).
 */
public class CompilerIncludeAdapter extends CompilerOptionPartAdapter implements CompilerInclude
{
	private final String fPath;

	CompilerIncludeAdapter(Object provider, String path)
	{
		super(provider);
		this.fPath = path;
		// New includes start out active; inherited and overwritten flags are left false.
		this.setActive(true);
	}

	@Override
	public String getPath()
	{
		return fPath;
	}

	@Override
	public String expand()
	{
		AttributeList attributes = getAttributes();
		// Without attributes the stored path is returned as it is.
		return attributes == null ? fPath : attributes.expand(fPath);
	}

	@Override
	public String collapse()
	{
		AttributeList attributes = getAttributes();
		// A path that already holds a "$" is left alone rather than collapsed again, as is one
		// without attributes.
		return attributes == null || fPath.contains("$") ? fPath : attributes.collapse(fPath, AttributeList.COLLAPSE_FLAGS_RELATIVE);
	}

	private AttributeList getAttributes()
	{
		Object provider = getCompilerOptionsProvider();
		// A source file carries no attributes of its own, so the lookup moves to its provider.
		if (provider instanceof SourceFileAdapter)
		{
			provider = ((SourceFileAdapter) provider).getSourceFileProvider();
		}
		return provider instanceof AttributeList ? (AttributeList) provider : null;
	}

	@Override
	public String toString()
	{
		return fPath;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof CompilerIncludeAdapter)
		{
			return fPath.equals(((CompilerIncludeAdapter) other).fPath);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return fPath.hashCode();
	}
}
