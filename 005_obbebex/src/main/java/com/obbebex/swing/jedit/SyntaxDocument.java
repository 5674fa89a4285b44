package com.obbebex.swing.jedit;

import java.util.ArrayList;

import javax.swing.text.BadLocationException;

import com.obbebex.swing.jedit.tokenmarker.CTokenMarker;
import com.obbebex.swing.util.UndoHandler;

/**
 * The jEdit syntax package's document (net.sf.jedit-syntax 2.2.2) with what the editor adds: its
 * edits recorded, so they can be undone and the document knows it was changed, and the variable
 * names offered for completion.
 */
public class SyntaxDocument extends org.syntax.jedit.SyntaxDocument {
    private final UndoHandler undoHandler = new UndoHandler();
    /** The names offered for completion, or null. */
    private TokenizedTST variableNameTree;

    public SyntaxDocument() {
        // The listener is added in the constructor, so every edit is recorded, from the first
        // insert on.
        this.addUndoableEditListener(this.undoHandler);
    }

    /** A document of the given type name. */
    public SyntaxDocument(String type) {
        this();
        this.putProperty("type", type);
    }

    public UndoHandler getUndoHandler() {
        return this.undoHandler;
    }

    /** True when an edit was made since the edits were last discarded. */
    public boolean getModified() {
        // Undoing every edit, or discarding the edits, clears the flag.
        return this.undoHandler.canUndo();
    }

    /** Replaces every occurrence of the text by the replacement. */
    public void replaceAll(String text, String replacement) throws BadLocationException {
        String content = this.getText(0, this.getLength());
        // When the text is absent, nothing is changed and no edit is recorded.
        if (content.contains(text)) {
            // The whole text is removed and inserted again, which records two edits.
            this.remove(0, this.getLength());
            this.insertString(0, content.replace(text, replacement), null);
        }
    }

    public boolean hasVariableNamesList() {
        return this.variableNameTree != null;
    }

    public TokenizedTST getVariableNameTree() {
        return this.variableNameTree;
    }

    /** The names offered for completion; with namespaces, "a.b" and "a->b" are offered part by part. */
    public void setVariableNamesList(ArrayList names, boolean namespaceBased) {
        // Each call builds a new tree that replaces the previous one.
        this.variableNameTree = new TokenizedTST(names, namespaceBased);
    }

    /** The token marker: the text areas give their documents this package's C or Practice marker. */
    public CTokenMarker getTokenMarker() {
        // A marker that is not a CTokenMarker fails the cast. A null marker passes it.
        return (CTokenMarker) super.getTokenMarker();
    }
}
