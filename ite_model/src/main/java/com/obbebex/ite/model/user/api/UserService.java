package com.obbebex.ite.model.user.api;

/**
 * Knows who works with the program.
 */
public interface UserService {

	/**
	 * UserServiceImpl returns a new object on each call; compare users with equals.
	 */
	User getCurrentUser();
}
