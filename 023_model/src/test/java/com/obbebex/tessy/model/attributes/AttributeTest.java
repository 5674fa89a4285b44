package com.obbebex.tessy.model.attributes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The attribute types as they are written out (name=type:flags:value, as in configuration.ini)
 * and read back.
 */
public class AttributeTest {

	@Test
	public void everyTypeReadsBackFromItsExternalForm() {
		for (Attribute.Type type : Attribute.Type.values()) {
			assertEquals(type, Attribute.Type.parseType(type.toExternalForm()));
		}
	}
}
