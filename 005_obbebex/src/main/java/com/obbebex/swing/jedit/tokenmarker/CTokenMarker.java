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
package com.obbebex.swing.jedit.tokenmarker;

import javax.swing.text.Segment;
import com.obbebex.swing.jedit.KeywordMap;
import com.obbebex.swing.jedit.tokenmarker.TokenMarker;

public class CTokenMarker
extends TokenMarker {
    private static KeywordMap cKeywords;
    private boolean cpp;
    private KeywordMap keywords;
    private int lastOffset;
    private int lastKeyword;

    public CTokenMarker() {
        this(true, CTokenMarker.getKeywords());
    }

    public CTokenMarker(boolean cpp, KeywordMap keywords) {
        this.cpp = cpp;
        this.keywords = keywords;
    }

    public byte markTokensImpl(byte token, Segment line, int lineIndex) {
        int offset;
        char[] array = line.array;
        this.lastOffset = offset = line.offset;
        this.lastKeyword = offset;
        int length = line.count + offset;
        boolean backslash = false;
        block21: for (int i = offset; i < length; ++i) {
            int i1 = i + 1;
            char c = array[i];
            if (c == '\\') {
                backslash = !backslash;
                continue;
            }
            switch (token) {
                case 0: {
                    switch (c) {
                        case '#': {
                            if (backslash) {
                                backslash = false;
                                break;
                            }
                            if (!this.cpp) continue block21;
                            if (this.doKeyword(line, i, c)) break;
                            this.addToken(i - this.lastOffset, token);
                            this.addToken(length - i, (byte)7);
                            this.lastOffset = this.lastKeyword = length;
                            break block21;
                        }
                        case '\"': {
                            this.doKeyword(line, i, c);
                            if (backslash) {
                                backslash = false;
                                break;
                            }
                            this.addToken(i - this.lastOffset, token);
                            token = (byte)3;
                            this.lastOffset = this.lastKeyword = i;
                            break;
                        }
                        case '\'': {
                            this.doKeyword(line, i, c);
                            if (backslash) {
                                backslash = false;
                                break;
                            }
                            this.addToken(i - this.lastOffset, token);
                            token = (byte)4;
                            this.lastOffset = this.lastKeyword = i;
                            break;
                        }
                        case ':': {
                            if (this.lastKeyword == offset) {
                                if (this.doKeyword(line, i, c)) break;
                                backslash = false;
                                this.addToken(i1 - this.lastOffset, (byte)5);
                                this.lastOffset = this.lastKeyword = i1;
                                break;
                            }
                            if (!this.doKeyword(line, i, c)) continue block21;
                            break;
                        }
                        case '/': {
                            backslash = false;
                            this.doKeyword(line, i, c);
                            if (length - i <= 1) continue block21;
                            switch (array[i1]) {
                                case '*': {
                                    this.addToken(i - this.lastOffset, token);
                                    this.lastOffset = this.lastKeyword = i;
                                    if (length - i > 2 && array[i + 2] == '*') {
                                        token = (byte)2;
                                        break;
                                    }
                                    token = 1;
                                    break;
                                }
                                case '/': {
                                    this.addToken(i - this.lastOffset, token);
                                    this.addToken(length - i, (byte)1);
                                    this.lastOffset = this.lastKeyword = length;
                                    break block21;
                                }
                            }
                            continue block21;
                        }
                        default: {
                            backslash = false;
                            if (Character.isLetterOrDigit(c) || c == '_') continue block21;
                            this.doKeyword(line, i, c);
                            break;
                        }
                    }
                    continue block21;
                }
                case 1: 
                case 2: {
                    backslash = false;
                    if (c != '*' || length - i <= 1 || array[i1] != '/') continue block21;
                    this.addToken(++i + 1 - this.lastOffset, token);
                    token = 0;
                    this.lastOffset = this.lastKeyword = i + 1;
                    continue block21;
                }
                case 3: {
                    if (backslash) {
                        backslash = false;
                        continue block21;
                    }
                    if (c != '\"') continue block21;
                    this.addToken(i1 - this.lastOffset, token);
                    token = 0;
                    this.lastOffset = this.lastKeyword = i1;
                    continue block21;
                }
                case 4: {
                    if (backslash) {
                        backslash = false;
                        continue block21;
                    }
                    if (c != '\'') continue block21;
                    this.addToken(i1 - this.lastOffset, (byte)3);
                    token = 0;
                    this.lastOffset = this.lastKeyword = i1;
                    continue block21;
                }
                default: {
                    throw new InternalError("Invalid state: " + token);
                }
            }
        }
        if (token == 0) {
            this.doKeyword(line, length, '\u0000');
        }
        switch (token) {
            case 3: 
            case 4: {
                this.addToken(length - this.lastOffset, (byte)10);
                token = 0;
                break;
            }
            case 7: {
                this.addToken(length - this.lastOffset, token);
                if (!backslash) {
                    token = 0;
                }
            }
            default: {
                this.addToken(length - this.lastOffset, token);
            }
        }
        return token;
    }

    public static KeywordMap getKeywords() {
        if (cKeywords == null) {
            cKeywords = CTokenMarker.newKeywords();
        }
        return cKeywords;
    }

    /** fork: a new map of the C keywords. */
    private static KeywordMap newKeywords() {
        KeywordMap keywords = new KeywordMap(false);
        keywords.add("char", (byte)8);
        keywords.add("double", (byte)8);
        keywords.add("enum", (byte)8);
        keywords.add("float", (byte)8);
        keywords.add("int", (byte)8);
        keywords.add("long", (byte)8);
        keywords.add("short", (byte)8);
        keywords.add("signed", (byte)8);
        keywords.add("struct", (byte)8);
        keywords.add("typedef", (byte)8);
        keywords.add("union", (byte)8);
        keywords.add("unsigned", (byte)8);
        keywords.add("void", (byte)8);
        keywords.add("auto", (byte)6);
        keywords.add("const", (byte)6);
        keywords.add("extern", (byte)6);
        keywords.add("register", (byte)6);
        keywords.add("static", (byte)6);
        keywords.add("volatile", (byte)6);
        keywords.add("break", (byte)6);
        keywords.add("case", (byte)6);
        keywords.add("continue", (byte)6);
        keywords.add("default", (byte)6);
        keywords.add("do", (byte)6);
        keywords.add("else", (byte)6);
        keywords.add("for", (byte)6);
        keywords.add("goto", (byte)6);
        keywords.add("if", (byte)6);
        keywords.add("return", (byte)6);
        keywords.add("sizeof", (byte)6);
        keywords.add("switch", (byte)6);
        keywords.add("while", (byte)6);
        keywords.add("asm", (byte)7);
        keywords.add("asmlinkage", (byte)7);
        keywords.add("far", (byte)7);
        keywords.add("huge", (byte)7);
        keywords.add("inline", (byte)7);
        keywords.add("near", (byte)7);
        keywords.add("pascal", (byte)7);
        keywords.add("true", (byte)4);
        keywords.add("false", (byte)4);
        keywords.add("NULL", (byte)4);
        return keywords;
    }

    /** fork: a new map of the C keywords, to which callers add names. */
    public KeywordMap getDefaultKeywords() {
        return CTokenMarker.newKeywords();
    }

    /** fork */
    public void setKeywords(KeywordMap keywords) {
        this.keywords = keywords;
    }

    private boolean doKeyword(Segment line, int i, char c) {
        int i1 = i + 1;
        int len = i - this.lastKeyword;
        byte id = this.keywords.lookup(line, this.lastKeyword, len);
        if (id != 0) {
            if (this.lastKeyword != this.lastOffset) {
                this.addToken(this.lastKeyword - this.lastOffset, (byte)0);
            }
            this.addToken(len, id);
            this.lastOffset = i;
        }
        this.lastKeyword = i1;
        return false;
    }
}

