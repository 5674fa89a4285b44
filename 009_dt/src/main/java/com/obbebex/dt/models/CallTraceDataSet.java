package com.obbebex.dt.models;

/**
 * One call of the call trace: four reference cells, then the four comparison cells, compared
 * column by column.
 */
public class CallTraceDataSet extends DiffDataSet {

    private static final long serialVersionUID = 1L;

    /**
     * Cell i of the reference side is compared with cell i+4 of the comparison side.
     */
    private static final int[][] COMPARED = { { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };

    public CallTraceDataSet() {
        // Initial capacity of 8; the row holds no cells until they are added.
        super(8);
    }

    @Override
    protected int[][] comparedColumns() {
        return COMPARED;
    }
}
