package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBProvider;

/**
 * abstract class implementation of {@link com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider}.
 * 
 *
 */
public abstract class TDBAbstractPrologEpilogProviderImpl extends TDBProviderImpl implements TDBPrologEpilogProvider {

	/**
	 * Passes the test item and representation unchanged to the base provider.
	 */
	public TDBAbstractPrologEpilogProviderImpl(TestItem<?> testitem,
			TDBProvider.Representation representation) {
		super(testitem, representation);
	}
	
	/**
	 * Set code lines in prolog or epilog
	 * 
	 * @param code the code lines
	 * @param isProlog true for the prolog, false for the epilog
	 */
	abstract void setupCode(String[]code, final boolean isProlog);
}
