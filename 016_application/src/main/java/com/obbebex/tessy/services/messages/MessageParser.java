package com.obbebex.tessy.services.messages;

/**
 * Reads the text of a received message; returns null for a message it does not recognise.
 */
public interface MessageParser {

	/**
	 * DefaultMessageParser also returns null for a null message.
	 */
	TessyMessageObject parse(String message);
}
