package com.obbebex.dt.models;

/**
 * Variable name, reference input and expected value, comparison input and expected value.
 */
public class InputResultDataSet extends DiffDataSet {

    private static final long serialVersionUID = 1L;

    /**
     * Input against input and expected against expected; the name in column 0 is not compared.
     */
    private static final int[][] COMPARED = { { 1, 3 }, { 2, 4 } };

    public InputResultDataSet(int size) {
        // Initial capacity only; the row starts without cells.
        super(size);
    }

    @Override
    protected int[][] comparedColumns() {
        return COMPARED;
    }
}
