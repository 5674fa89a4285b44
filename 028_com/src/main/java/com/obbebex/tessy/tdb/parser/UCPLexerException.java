/*
 * Lexer exception with no message, fields or constructors of its own.
 */
package com.obbebex.tessy.tdb.parser;

public class UCPLexerException extends Exception {
}
