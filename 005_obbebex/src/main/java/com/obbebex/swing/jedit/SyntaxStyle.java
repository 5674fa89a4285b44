package com.obbebex.swing.jedit;

import java.awt.Color;

/**
 * Colour, italic and bold of one token type: the jEdit Syntax Package's SyntaxStyle
 * (net.sf.jedit-syntax 2.2.2) under the package the editor classes use.
 */
public class SyntaxStyle extends org.syntax.jedit.SyntaxStyle {

    /**
     * The arguments are passed through unchanged.
     */
    public SyntaxStyle(Color color, boolean italic, boolean bold) {
        super(color, italic, bold);
    }
}
