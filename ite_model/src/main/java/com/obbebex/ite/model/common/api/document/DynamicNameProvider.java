package com.obbebex.ite.model.common.api.document;

import com.obbebex.ite.model.common.api.NameProvider;

/**
 * Computes the displayed name of the objects it supports.
 */
public interface DynamicNameProvider {

	boolean isSupported(NameProvider object);

	/**
	 * Pairs with isSupported: a name is given for the objects that isSupported accepts.
	 */
	String getName(NameProvider object);
}
