/*
 * Checked exception carrying no message or fields of its own.
 */
package com.obbebex.tessy.tdb.database;

public class DatabaseDataLexerException
    extends Exception
{
}
