package com.obbebex.ite.model.user.impl;

import com.obbebex.ite.model.user.api.User;
import com.obbebex.ite.model.user.api.UserService;

/**
 * With local login the current user is the one logged in to the computer ("user.name").
 */
public class UserServiceImpl implements UserService {

	@Override
	public User getCurrentUser() {
		// A new object on each call; equal names make equal users, so compare with equals, not
		// identity.
		return new LocalUser(System.getProperty("user.name"));
	}

	/**
	 * A user known by name; users of the same name are equal.
	 */
	public static final class LocalUser implements User {

		private final String name;

		/**
		 * Name must not be null, since equals and hashCode call its methods.
		 */
		public LocalUser(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof LocalUser && name.equals(((LocalUser) other).name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
