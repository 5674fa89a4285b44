package com.obbebex.tessy.idb.api;

/**
 * Common read-only view of database entries that have an id, a name and a scope.
 */
public interface IDBObject {

	public int getId();

	public String getName();

	public String getDeclaration();

	public String getDeclaration(String value);

	public IFScope getScope();

	public boolean isSynthetic();

	public String getTypeModifier();

	public String[] getPragmas();

	public String getExtendedAttributes();

	public String getScopeString();

	public String getTypeString();

	public String getSizeString();

}
