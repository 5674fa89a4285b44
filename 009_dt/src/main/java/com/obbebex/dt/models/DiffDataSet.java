package com.obbebex.dt.models;

import java.util.Vector;

/**
 * One table row of a diff view: the cells of the reference side and of the comparison side, of
 * which the cells at the given column pairs are compared.
 */
public abstract class DiffDataSet extends Vector<TableEntry> {

    private static final long serialVersionUID = 1L;

    /** The row holds no two values to compare (a side is blank). */
    public static final int STATE_BLANK = 0;

    /** All compared cells are equal. */
    public static final int STATE_EQUAL = 1;

    /** At least one compared pair differs; its cells are marked. */
    public static final int STATE_DIFF = 2;

    private int state = STATE_BLANK;

    protected DiffDataSet(int size) {
        // Vector(int) sets only the capacity; the row starts without cells.
        super(size);
    }

    /** Pairs of column indexes {reference, comparison} that are compared. */
    protected abstract int[][] comparedColumns();

    /** Compares the column pairs, marks differing cells and returns the row's state. */
    public int evaluateState() {
        boolean compared = false;
        boolean equal = true;
        for (int[] pair : comparedColumns()) {
            // Pairs past the row's cells are skipped, so a short row compares only what it has.
            if (pair[1] >= size()) {
                continue;
            }
            TableEntry ref = get(pair[0]);
            TableEntry comp = get(pair[1]);
            // A pair with a blank side is skipped, and its cells keep their earlier diff marks.
            if (ref.isBlank() || comp.isBlank()) {
                continue;
            }
            compared = true;
            // Cells are compared by their text.
            boolean same = ref.toString().equals(comp.toString());
            ref.setDiff(!same);
            comp.setDiff(!same);
            equal &= same;
        }
        // Blank when no pair was compared, even if other cells are filled.
        state = !compared ? STATE_BLANK : equal ? STATE_EQUAL : STATE_DIFF;
        return state;
    }

    /** The state of the last evaluation. */
    public int getState() {
        return state;
    }
}
