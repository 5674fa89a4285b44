package com.obbebex.dt.models;

/**
 * Row name, reference value, comparison value (prologs, epilogs, stubs, properties, repeat count).
 */
public class PrologEpilogDataSet extends DiffDataSet {

    private static final long serialVersionUID = 1L;

    /**
     * Column 1 (reference) is compared with column 2 (comparison); column 0, the row name, never
     * is.
     */
    private static final int[][] COMPARED = { { 1, 2 } };

    public PrologEpilogDataSet() {
        // Three columns: row name, reference value, comparison value.
        super(3);
    }

    @Override
    protected int[][] comparedColumns() {
        return COMPARED;
    }
}
