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

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class TextUtilities {
    public static int findMatchingBracket(Document doc, int offset) throws BadLocationException {
        boolean direction;
        char cprime;
        if (doc.getLength() == 0) {
            return -1;
        }
        char c = doc.getText(offset, 1).charAt(0);
        switch (c) {
            case '(': {
                cprime = ')';
                direction = false;
                break;
            }
            case ')': {
                cprime = '(';
                direction = true;
                break;
            }
            case '[': {
                cprime = ']';
                direction = false;
                break;
            }
            case ']': {
                cprime = '[';
                direction = true;
                break;
            }
            case '{': {
                cprime = '}';
                direction = false;
                break;
            }
            case '}': {
                cprime = '{';
                direction = true;
                break;
            }
            default: {
                return -1;
            }
        }
        if (direction) {
            int count = 1;
            String text = doc.getText(0, offset);
            for (int i = offset - 1; i >= 0; --i) {
                char x = text.charAt(i);
                if (x == c) {
                    ++count;
                    continue;
                }
                if (x != cprime || --count != 0) continue;
                return i;
            }
        } else {
            int count = 1;
            int len = doc.getLength() - ++offset;
            String text = doc.getText(offset, len);
            for (int i = 0; i < len; ++i) {
                char x = text.charAt(i);
                if (x == c) {
                    ++count;
                    continue;
                }
                if (x != cprime || --count != 0) continue;
                return i + offset;
            }
        }
        return -1;
    }

    public static int findWordStart(String line, int pos, String noWordSep) {
        char ch = line.charAt(pos - 1);
        if (noWordSep == null) {
            noWordSep = "";
        }
        boolean selectNoLetter = !Character.isLetterOrDigit(ch) && noWordSep.indexOf(ch) == -1;
        int wordStart = 0;
        for (int i = pos - 1; i >= 0; --i) {
            ch = line.charAt(i);
            if (!(selectNoLetter ^ (!Character.isLetterOrDigit(ch) && noWordSep.indexOf(ch) == -1))) continue;
            wordStart = i + 1;
            break;
        }
        return wordStart;
    }

    public static int findWordEnd(String line, int pos, String noWordSep) {
        char ch = line.charAt(pos);
        if (noWordSep == null) {
            noWordSep = "";
        }
        boolean selectNoLetter = !Character.isLetterOrDigit(ch) && noWordSep.indexOf(ch) == -1;
        int wordEnd = line.length();
        for (int i = pos; i < line.length(); ++i) {
            ch = line.charAt(i);
            if (!(selectNoLetter ^ (!Character.isLetterOrDigit(ch) && noWordSep.indexOf(ch) == -1))) continue;
            wordEnd = i;
            break;
        }
        return wordEnd;
    }
}

