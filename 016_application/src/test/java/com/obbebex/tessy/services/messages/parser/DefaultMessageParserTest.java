/*
 * Checks DefaultMessageParser on both message forms it accepts and on input it must reject,
 * including null.
 */
package com.obbebex.tessy.services.messages.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obbebex.tessy.services.messages.TessyMessageObject;

import org.eclipse.core.resources.IMarker;
import org.junit.Test;

public class DefaultMessageParserTest {

	private final DefaultMessageParser parser = new DefaultMessageParser();

	@Test
	public void readsColonAndParenthesisForms() {
		// Column 5 is taken by the optional second number, and the trailing newline by the final
		// whitespace, which DOTALL lets the match reach.
		TessyMessageObject gcc = parser.parse("src/is_sorted.c:12:5: error: 'x' undeclared\n");
		assertEquals("src/is_sorted.c", gcc.getFile());
		assertEquals(12, gcc.getLine());
		assertEquals(IMarker.SEVERITY_ERROR, gcc.getSeverity());
		assertEquals("'x' undeclared", gcc.getText());

		// The drive letter's colon is not followed by digits, so the lazy file group runs on to
		// the parenthesised line number.
		TessyMessageObject windows = parser.parse("C:\\src\\main.c(7) : Warning: unused variable");
		assertEquals("C:\\src\\main.c", windows.getFile());
		assertEquals(7, windows.getLine());
		assertEquals(IMarker.SEVERITY_WARNING, windows.getSeverity());
	}

	@Test
	public void otherMessagesAreNotRecognised() {
		assertNull(parser.parse("Message Receiver ready at UDP Port 4711"));
		assertNull(parser.parse(null));
	}
}
