package com.obbebex.tessy.views.plot.dnd;

/**
 * The Class DragDropIDs. Contains ids and separators for Strings in DnD
 * operations.
 * 
 * <pre>
 * The DnD string has this format
 * 
 * first token: define the type of the sender (array or scalar)
 * following tokens: object ids, split by the separators
 * </pre>
 */
public class DragDropIDs {
    /**
     * A drag string starts with one of these type tokens, for example "Scalar.Internal#12#15" for
     * two scalars dragged out of the plot table.
     */
    public static final String SCALAR = "Scalar";
    public static final String SCALAR_INTERNAL = "Scalar.Internal";
    public static final String ARRAY = "Array";
    public static final String ARRAY_INTERNAL = "Array.Internal";
    /**
     * Used as a regex by String.split; "#" and ":" have no special meaning there, but a
     * replacement must be escaped.
     */
    public static final String SEPARATOR = "#";
    public static final String PASSING_SEPARATOR = ":";
}
