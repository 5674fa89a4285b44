/*
 * Hands out a TDBProvider per owner and class and tracks modified state per class. reload and save
 * cover everything, and a save overload covers one class.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBUsercodeProvider {

	public TDBProvider getProvider(Object owner, Class<?> clazz);

	public void invalidateCache(Object object);

	public boolean getModified(Class<?> clazz, Object object);

	public boolean getModified(Class<?> clazz);

	public void setModified(Class<?> clazz, TDBProvider tdbProvider);

	public void removeModified(Class<?> clazz, TDBProvider tdbProvider);

	public Object getObject();

	public void reload();

	public void save();

	public void save(Class<?> clazz);

}
