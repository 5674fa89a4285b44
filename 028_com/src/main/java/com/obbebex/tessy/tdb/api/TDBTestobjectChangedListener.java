/*
 * Callback that receives the TDBTestobject that changed.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBTestobjectChangedListener {

	public void testobjectChanged(TDBTestobject testobject);

}
