/*
 * Checks NameValidator.isValid, which returns a message for a refused name and null for an
 * accepted one.
 */
package com.obbebex.tessy.views.documenttree.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NameValidatorTest {

	private final NameValidator validator = new NameValidator();

	@Test
	public void emptyOrBlankNameIsRefusedWithItsMessage() {
		assertEquals("The name must not be empty.", validator.isValid(""));
		// A name of whitespace only counts as empty.
		assertEquals("The name must not be empty.", validator.isValid("   "));
	}

	@Test
	public void aNameIsAccepted() {
		assertNull(validator.isValid("module1"));
	}
}
