/*
 * Callback that receives the TDBTestdataProvider that changed.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBTestdataProviderChangedListener {

	public void testdataProviderChanged(TDBTestdataProvider tdbTestdataProvider);

}
