/*
 * Holds one compiled regex that matches a whole C identifier: a letter or underscore, then any
 * letters, digits or underscores.
 */
package com.obbebex.tessy.ui.commons.helper;

import java.util.regex.Pattern;

public class Patterns {

	public static final Pattern C_VARIABLE_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z_0-9]*$");	
}
