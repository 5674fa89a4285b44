/*
 * Precompiled regex matching a whole C-style identifier: a letter or underscore, then letters,
 * digits or underscores.
 */
package com.obbebex.tessy.application.helper;

import java.util.regex.Pattern;

public class Patterns {

	public static final Pattern C_VARIABLE_PATTERN = Pattern
			.compile("^[A-Za-z_][A-Za-z_0-9]*$");

}
