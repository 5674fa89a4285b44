package com.obbebex.ite.model.user.api;

/**
 * A user of the program.
 */
public interface User {

	/**
	 * The name of the user; LocalUser objects with equal names are equal.
	 */
	String getName();
}
