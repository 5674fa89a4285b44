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

import java.util.ArrayList;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;
import javax.swing.undo.UndoableEdit;
import com.obbebex.swing.jedit.tokenmarker.TokenMarker;
import com.obbebex.swing.util.UndoHandler;

public class SyntaxDocument
extends PlainDocument {
    protected TokenMarker tokenMarker;
    /** fork: records the edits, so they can be undone and the document knows it was changed. */
    private final UndoHandler undoHandler = new UndoHandler();
    /** fork: the names offered for completion, or null. */
    private TokenizedTST variableNameTree;

    public SyntaxDocument() {
        this.addUndoableEditListener(this.undoHandler);
    }

    /** fork: a document of the given type name. */
    public SyntaxDocument(String type) {
        this();
        this.putProperty("type", type);
    }

    /** fork */
    public UndoHandler getUndoHandler() {
        return this.undoHandler;
    }

    /** fork: true when an edit was made since the last clearModified. */
    public boolean getModified() {
        return this.undoHandler.canUndo();
    }

    /** fork */
    public void clearModified() {
        this.undoHandler.discardAllEdits();
    }

    /** fork: replaces every occurrence of the text by the replacement. */
    public void replaceAll(String text, String replacement) throws BadLocationException {
        String content = this.getText(0, this.getLength());
        if (content.contains(text)) {
            this.remove(0, this.getLength());
            this.insertString(0, content.replace(text, replacement), null);
        }
    }

    /** fork */
    public boolean hasVariableNamesList() {
        return this.variableNameTree != null;
    }

    /** fork */
    public TokenizedTST getVariableNameTree() {
        return this.variableNameTree;
    }

    /** fork: the names offered for completion; with namespaces, "a.b" and "a->b" are offered part by part. */
    public void setVariableNamesList(ArrayList names, boolean namespaceBased) {
        this.variableNameTree = new TokenizedTST(names, namespaceBased);
    }

    public TokenMarker getTokenMarker() {
        return this.tokenMarker;
    }

    public void setTokenMarker(TokenMarker tm) {
        this.tokenMarker = tm;
        if (tm == null) {
            return;
        }
        this.tokenMarker.insertLines(0, this.getDefaultRootElement().getElementCount());
        this.tokenizeLines();
    }

    public void tokenizeLines() {
        this.tokenizeLines(0, this.getDefaultRootElement().getElementCount());
    }

    public void tokenizeLines(int start, int len) {
        if (this.tokenMarker == null || !this.tokenMarker.supportsMultilineTokens()) {
            return;
        }
        Segment lineSegment = new Segment();
        Element map = this.getDefaultRootElement();
        len += start;
        try {
            for (int i = start; i < len; ++i) {
                Element lineElement = map.getElement(i);
                int lineStart = lineElement.getStartOffset();
                this.getText(lineStart, lineElement.getEndOffset() - lineStart - 1, lineSegment);
                this.tokenMarker.markTokens(lineSegment, i);
            }
        }
        catch (BadLocationException bl) {
            bl.printStackTrace();
        }
    }

    public void beginCompoundEdit() {
    }

    public void endCompoundEdit() {
    }

    public void addUndoableEdit(UndoableEdit edit) {
    }

    protected void fireInsertUpdate(DocumentEvent evt) {
        DocumentEvent.ElementChange ch;
        if (this.tokenMarker != null && (ch = evt.getChange(this.getDefaultRootElement())) != null) {
            this.tokenMarker.insertLines(ch.getIndex() + 1, ch.getChildrenAdded().length - ch.getChildrenRemoved().length);
        }
        super.fireInsertUpdate(evt);
    }

    protected void fireRemoveUpdate(DocumentEvent evt) {
        DocumentEvent.ElementChange ch;
        if (this.tokenMarker != null && (ch = evt.getChange(this.getDefaultRootElement())) != null) {
            this.tokenMarker.deleteLines(ch.getIndex() + 1, ch.getChildrenRemoved().length - ch.getChildrenAdded().length);
        }
        super.fireRemoveUpdate(evt);
    }
}

