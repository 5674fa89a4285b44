/*
 * Registers and unregisters service consumers, and offers committing a test object and a refresh.
 */
package com.obbebex.tessy.cte.api.service;

import com.obbebex.tessy.tdb.api.TDBTestobject;

public interface CteExtensionService
{
	public void add(final CteServiceConsumer addCteExtension);
	public void remove(final CteServiceConsumer removeCteExtension);
	public void commit(TDBTestobject testObject);	
	public void refresh();
}
