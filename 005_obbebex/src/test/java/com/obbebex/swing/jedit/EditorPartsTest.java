/*
 * Tests the editor's syntax parts together: a C token marker whose keyword map is swapped at run
 * time, a SyntaxDocument whose modified flag follows its undo handler, and namespace-aware
 * completion over variable names.
 */
package com.obbebex.swing.jedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.text.Segment;

import org.junit.Test;

import com.obbebex.swing.jedit.tokenmarker.CTokenMarker;
import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

public class EditorPartsTest {

    /** Marks one line and returns each token's text with its id. */
    private static String marked(TokenMarker marker, String text) {
        marker.insertLines(0, 1);
        Segment line = new Segment(text.toCharArray(), 0, text.length());
        StringBuilder out = new StringBuilder();
        int offset = 0;
        // Tokens form a linked list that ends in a Token.END token; each length is added to offset
        // to cut the token's text out, e.g. "int counter;" gives [int] at 0 and [ counter;] at 3.
        for (Token t = marker.markTokens(line, 0); t.id != Token.END; t = t.next) {
            out.append('[').append(text, offset, offset + t.length).append(']').append(t.id);
            offset += t.length;
        }
        return out.toString();
    }

    @Test
    public void variableNamesAreHighlightedOnceSetAsKeywords() {
        CTokenMarker marker = new CTokenMarker();
        // Id 0 is Token.NULL: before any names are added, counter is no keyword and stays in one
        // plain run with the space and semicolon.
        assertEquals("[int]" + Token.KEYWORD3 + "[ counter;]0", marked(marker, "int counter;"));
        KeywordMap keywords = marker.getDefaultKeywords();
        keywords.add("counter", Token.LABEL);
        marker.setKeywords(keywords);
        // setKeywords only swaps the map that the marker's own map falls back on, so the same
        // marker instance now splits out counter as LABEL.
        assertEquals("[int]" + Token.KEYWORD3 + "[ ]0[counter]" + Token.LABEL + "[;]0", marked(marker, "int counter;"));
        // the default map is new each time: the name did not leak into it
        assertEquals("[counter;]0", marked(new CTokenMarker(false, marker.getDefaultKeywords()), "counter;"));
    }

    @Test
    public void documentNormalisesLineEndsAndTracksEdits() throws Exception {
        SyntaxDocument doc = new SyntaxDocument("3");
        doc.setTokenMarker(new CTokenMarker());
        assertFalse(doc.getModified());
        doc.insertString(0, "a = 1;\r\nb = 2;\r\n", null);
        assertTrue(doc.getModified());
        doc.replaceAll("\r\n", "\n");
        assertEquals("a = 1;\nb = 2;\n", doc.getText(0, doc.getLength()));
        doc.getUndoHandler().discardAllEdits();
        assertFalse(doc.getModified());
        assertFalse(doc.hasVariableNamesList());
    }

    @Test
    public void completionOffersStructMembers() {
        SyntaxDocument doc = new SyntaxDocument("3");
        // With namespaceBased true, "s.alpha" and "p->next" are offered part by part, so the
        // prefix "s." lists only the member names, and a plain name such as total is offered
        // whole.
        doc.setVariableNamesList(new ArrayList(Arrays.asList("s.alpha", "s.beta", "p->next", "total")), true);
        TokenizedTST names = doc.getVariableNameTree();
        names.setCompletionPrefix("s.");
        assertEquals(2, names.getSize());
        assertEquals(Arrays.asList("alpha", "beta"), Arrays.asList(names.getElementAt(0), names.getElementAt(1)));
        names.setCompletionPrefix("p->n");
        assertEquals(1, names.getSize());
        assertEquals("next", names.getElementAt(0));
        names.setCompletionPrefix("t");
        assertEquals("total", names.getElementAt(0));
    }
}
