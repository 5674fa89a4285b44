package com.obbebex.tessy.model.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLHelperTest {

	/**
	 * A negative value is written as sixteen hex digits, such as a hex integer attribute of -1,
	 * which the attribute dialog reads back the same way.
	 */
	@Test
	public void negativeValueWrittenInHexIsReadBack() {
		// The sixteen digits of -1 lie above Long.MAX_VALUE when read unsigned; the round trip
		// must still give -1.
		assertEquals(-1L, XMLHelper.parseHexLong(XMLHelper.toHexString(-1L)));
	}
}
