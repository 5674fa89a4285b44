/*
 * Runs org.eclipse.compare's RangeDifferencer on two comparators and copies each result, in the
 * same order, into this package's RangeDifference type.
 */
package com.obbebex.dt.utils.compare;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

/**
 * The differing ranges of two texts, found by org.eclipse.compare's RangeDifferencer.
 */
public class RangeDifferencer {

    public static RangeDifference[] findDifferences(IRangeComparator left, IRangeComparator right) {
        org.eclipse.compare.rangedifferencer.RangeDifference[] found =
                org.eclipse.compare.rangedifferencer.RangeDifferencer.findDifferences(left, right);
        // Equal texts give no differences and an empty array.
        RangeDifference[] result = new RangeDifference[found.length];
        for (int i = 0; i < found.length; i++) {
            result[i] = new RangeDifference(found[i]);
        }
        return result;
    }
}
