/*
 * Collects throwables in an in-memory list so callers can record errors, check whether any
 * occurred, read them back and clear them; a shared default instance is created on first request.
 */
package com.obbebex.tessy.impex;

import java.util.ArrayList;
import java.util.List;

public class StatusHelper {

	private static StatusHelper defaultHelper = null;
	private List<Throwable> list = null;

	public static StatusHelper getDefaultHelper() {
		if (defaultHelper == null)
			defaultHelper = new StatusHelper();

		return defaultHelper;
	}

	public StatusHelper() {
		list = new ArrayList<Throwable>();
	}

	public void add(Throwable t) {
		list.add(t);
	}

	/**
	 * @return List<Throwable>
	 */
	public List<Throwable> getThrowables() {
		// Returns the internal list itself, so changes a caller makes to it change this helper's
		// contents.
		return list;
	}

	public boolean hasThrowables() {
		if (list.size() != 0)
			return true;
		else
			return false;
	}

	public void clear() {
		list.clear();
	}

}
