package com.obbebex.tessy.tdb.parser;

import com.obbebex.tessy.tdb.impl.TDBTestobjectImpl;

import java.io.File;

/**
 * Imports the classification tree data file (&lt;test object&gt;.cte) of a converted test
 * object. No description of that file's format survives, so every file is refused with a
 * {@link CTELexerException}; the caller then converts without it.
 */
public class CTELexer {

    /**
     * Refuses every file before reading it, so neither argument is used and no lexer is ever
     * built.
     */
    public CTELexer(TDBTestobjectImpl testobject, File cte_file) throws CTELexerException {
        throw new CTELexerException();
    }
}
