/*
 * Declares access to the declarations and definitions text of a TessyObject. Each text has its own
 * value, an inherited value, flags for inherited and overwritten, and a setter; convert takes no
 * arguments and returns nothing.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.TessyObject;

public interface TDBDeclarationsDefinitionsProvider extends TDBProvider
{
	/**
	 * Get the Tessy object such as an TestObject or an TestCase
	 */
	public TessyObject<?> getTessyObject();

	public String getDeclarations();

	public String getInheritedDeclarations();

	public boolean isDeclarationsInherited();

	public boolean isDeclarationsOverwritten();

	public void setDeclarations(final String declarations);

	public String getDefinitions();

	public String getInheritedDefinitions();

	public boolean isDefinitionsInherited();

	public boolean isDefinitionsOverwritten();

	public void setDefinitions(final String definitions);

	public void convert();
}
