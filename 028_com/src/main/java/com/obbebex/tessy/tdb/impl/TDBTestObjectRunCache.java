package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that stores a limited set of TDBTestObject instances.
 */
/* package */ class TDBTestObjectRunCache extends LinkedHashMap<TestRun, TDBTestobject> {
	
	/**
	 * The size of the cache.
	 */
	public static final int CACHE_SIZE = 4;

	/**
	 * Stored by the constructor, never read in this class.
	 */
	final TDBFactoryImpl.TDBTestObjectCacheForTestRun owner;

	/* package */ TDBTestObjectRunCache(final TDBFactoryImpl.TDBTestObjectCacheForTestRun owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Keeps at most CACHE_SIZE entries by dropping the one inserted first after each put that
	 * exceeds it.
	 */
	@Override
	protected boolean removeEldestEntry(final Map.Entry<TestRun, TDBTestobject> eldest) {
		if (size() > CACHE_SIZE) {
			return true;
		}
		return super.removeEldestEntry(eldest);
	}
}
