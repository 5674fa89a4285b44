package com.obbebex.swing.jedit.tokenmarker;

import javax.swing.text.Segment;

import org.syntax.jedit.tokenmarker.Token;

import com.obbebex.swing.jedit.KeywordMap;

/**
 * The jEdit syntax package's C token marker (net.sf.jedit-syntax 2.2.2) whose keywords can be
 * replaced. The package keeps them in a private field set once, so the marker is given a map that
 * looks names up in the keywords set last.
 */
public class CTokenMarker extends org.syntax.jedit.tokenmarker.CTokenMarker {

    private final Keywords keywords;

    public CTokenMarker() {
        // Wraps the jEdit package's C keyword map, which is left unchanged.
        this(true, new Keywords(getKeywords()));
    }

    public CTokenMarker(boolean cpp, KeywordMap keywords) {
        this(cpp, new Keywords(keywords));
    }

    private CTokenMarker(boolean cpp, Keywords keywords) {
        // The wrapper handed to super is the one kept here, so changing its fallback changes what
        // the inherited marking finds.
        super(cpp, keywords);
        this.keywords = keywords;
    }

    /** A new map of the C keywords, to which callers add names. */
    public KeywordMap getDefaultKeywords() {
        // Each call gives a new wrapper, so names added to it reach no other marker.
        return new Keywords(getKeywords());
    }

    /** The keywords highlighted from now on. */
    public void setKeywords(KeywordMap keywords) {
        // Only the fallback is replaced. Names added to the wrapper itself still come first.
        this.keywords.fallback = keywords;
    }

    /** The names added to it, then those of the map it falls back on. */
    private static class Keywords extends KeywordMap {
        private org.syntax.jedit.KeywordMap fallback;

        Keywords(org.syntax.jedit.KeywordMap fallback) {
            // The wrapper's own entries are case-sensitive and start empty.
            super(false);
            this.fallback = fallback;
        }

        public byte lookup(Segment text, int offset, int length) {
            byte id = super.lookup(text, offset, length);
            // Token.NULL means the name was not found.
            return id != Token.NULL ? id : this.fallback.lookup(text, offset, length);
        }
    }
}
