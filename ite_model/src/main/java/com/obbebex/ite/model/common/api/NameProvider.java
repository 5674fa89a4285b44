package com.obbebex.ite.model.common.api;

/**
 * An object that has a display name.
 */
public interface NameProvider {

	/**
	 * The plain name; DynamicNameService can give a different displayed name.
	 */
	String getName();
}
