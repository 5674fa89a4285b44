package com.obbebex.swing.jedit;

/**
 * Keyword table of the syntax highlighting: the jEdit Syntax Package's KeywordMap
 * (net.sf.jedit-syntax 2.2.2) under the package the editor classes use.
 */
public class KeywordMap extends org.syntax.jedit.KeywordMap {

    /**
     * The flag is passed through unchanged.
     */
    public KeywordMap(boolean ignoreCase) {
        super(ignoreCase);
    }
}
