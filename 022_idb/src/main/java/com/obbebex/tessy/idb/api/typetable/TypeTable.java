/*
 * Resolves type names and keyword strings from type maps, set up by initialize with a table
 * string.
 */
package com.obbebex.tessy.idb.api.typetable;

import com.obbebex.tessy.idb.api.IFType;

public interface TypeTable {

	public abstract boolean initialize(long typemap, String typetable);

	/// gets the name of the type
	public String getTypeName(IFType type, long subtypemap) throws Exception;

	public String getKeywords(long typemap);
}
