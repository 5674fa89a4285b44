package com.obbebex.tessy.tdb.impl;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that stores a limited set of TDBTestobjectImpl instances.
 */
/* package */ class TDBTestObjectIdCache extends LinkedHashMap<Long, WeakReference<TDBTestobjectImpl>> {
	
	/**
	 * The size of the cache.
	 */
	public static final int CACHE_SIZE = 4;

	
	/**
	 * Stored by the constructor, never read in this class.
	 */
	final TDBFactoryImpl.TDBTestObjectCacheForTestObject owner;

	
	/* package */ TDBTestObjectIdCache(final TDBFactoryImpl.TDBTestObjectCacheForTestObject owner, final int initialCapacity) {
		super(initialCapacity);
		this.owner = owner;
	}

	
	/**
	 * Evicts the eldest entry once more than CACHE_SIZE entries are held, so at most 4 remain.
	 * Order is insertion order, not access order.
	 */
	@Override
	protected boolean removeEldestEntry(final Map.Entry<Long, WeakReference<TDBTestobjectImpl>> eldest) {
		if (size() > CACHE_SIZE) {
			return true;
		}
		return super.removeEldestEntry(eldest);
	}
	
	
}
