package com.obbebex.uce.tree;

/**
 * Interface to be implemented by any nodes used as sections of a test object.
 */
public interface SectionNode
{
    /** Function section type. */
    public final static int FUNCTIONS = 1;
    /** Declaration/definition type. */
    public final static int DECLARATIONS = 2;
    /** Prolog/epilog type. */
    public final static int PROLOG = 3;
    
    /** The label of the function section node. */
    public final static String FUNCTIONS_STRING = "Stub Functions";
    /** The label of the declarations/definitions section node. */
    public final static String DECLARATIONS_STRING = "Declarations/Definitions";
    /** The label of the prolog/epilog section node. */
    public final static String PROLOG_STRING = "Testobject";

    /**
     * @return The section this node represents.
     * @see #FUNCTIONS
     * @see #DECLARATIONS
     * @see #PROLOG
     */
    public abstract int getSection();
}
