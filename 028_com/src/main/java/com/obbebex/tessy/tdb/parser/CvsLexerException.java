/*
 * Empty checked exception with no message; callers must catch or declare it.
 */
package com.obbebex.tessy.tdb.parser;

public class CvsLexerException extends Exception
{

}
