package com.obbebex.uce.tree;

/**
 * Node representing a prolog.
 */
public class PrologNode extends PrologEpilogNode
{
    public PrologNode()
    {
        // Prolog nodes pass false, so that getIndex uses the bits in 0xff00ff and indices 0 to 6.
        super("Prolog", false);
    }
}
