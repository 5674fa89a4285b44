/*
 * The jEdit syntax highlighting package (net.sf.jedit-syntax 2.2.2), rebuilt from its published
 * jar under the package of this editor's fork; the fork's additions are marked "fork:".
 *
 * The jEdit 2.2.1 syntax highlighting package contains code that is
 * Copyright 1998-1999 Slava Pestov, Artur Biesiadowski, Clancy Malcolm,
 * Jonathan Revusky, Juha Lindfors and Mike Dillon.
 *
 * You may use and modify this package for any purpose. Redistribution is
 * permitted, in both source and binary form, provided that this notice
 * remains intact in all source distributions of this package.
 */
package com.obbebex.swing.jedit;

import java.awt.Color;
import javax.swing.JPopupMenu;
import com.obbebex.swing.jedit.DefaultInputHandler;
import com.obbebex.swing.jedit.InputHandler;
import com.obbebex.swing.jedit.SyntaxDocument;
import com.obbebex.swing.jedit.SyntaxStyle;
import com.obbebex.swing.jedit.SyntaxUtilities;

public class TextAreaDefaults {
    private static TextAreaDefaults DEFAULTS;
    public InputHandler inputHandler;
    public SyntaxDocument document;
    public boolean editable;
    public boolean caretVisible;
    public boolean caretBlinks;
    public boolean blockCaret;
    public int electricScroll;
    public int cols;
    public int rows;
    public SyntaxStyle[] styles;
    public Color caretColor;
    public Color selectionColor;
    public Color lineHighlightColor;
    public boolean lineHighlight;
    public Color bracketHighlightColor;
    public boolean bracketHighlight;
    public Color eolMarkerColor;
    public boolean eolMarkers;
    public boolean paintInvalid;
    public JPopupMenu popup;

    public static TextAreaDefaults getDefaults() {
        if (DEFAULTS == null) {
            DEFAULTS = new TextAreaDefaults();
            TextAreaDefaults.DEFAULTS.inputHandler = new DefaultInputHandler();
            TextAreaDefaults.DEFAULTS.inputHandler.addDefaultKeyBindings();
            TextAreaDefaults.DEFAULTS.document = new SyntaxDocument();
            TextAreaDefaults.DEFAULTS.editable = true;
            TextAreaDefaults.DEFAULTS.blockCaret = false;
            TextAreaDefaults.DEFAULTS.caretVisible = true;
            TextAreaDefaults.DEFAULTS.caretBlinks = true;
            TextAreaDefaults.DEFAULTS.electricScroll = 3;
            TextAreaDefaults.DEFAULTS.cols = 80;
            TextAreaDefaults.DEFAULTS.rows = 25;
            // fork: an empty scheme gives the built-in styles
            TextAreaDefaults.DEFAULTS.styles = SyntaxUtilities.getSpecificSyntaxStyles(new java.util.Properties());
            TextAreaDefaults.DEFAULTS.caretColor = Color.black;
            TextAreaDefaults.DEFAULTS.selectionColor = new Color(0xCCCCFF);
            TextAreaDefaults.DEFAULTS.lineHighlightColor = new Color(0xE0E0E0);
            TextAreaDefaults.DEFAULTS.lineHighlight = true;
            TextAreaDefaults.DEFAULTS.bracketHighlightColor = Color.black;
            TextAreaDefaults.DEFAULTS.bracketHighlight = true;
            TextAreaDefaults.DEFAULTS.eolMarkerColor = new Color(39321);
            TextAreaDefaults.DEFAULTS.eolMarkers = false;
            TextAreaDefaults.DEFAULTS.paintInvalid = false;
        }
        return DEFAULTS;
    }
}

