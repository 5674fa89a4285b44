package com.obbebex.uce.tree;

/**
 * Node representing an epilog.
 */
public class EpilogNode extends PrologEpilogNode
{
    public EpilogNode()
    {
        // Epilog nodes pass true, so that getIndex uses the epilog bits and indices 7 to 13.
        super("Epilog", true);
    }
}
