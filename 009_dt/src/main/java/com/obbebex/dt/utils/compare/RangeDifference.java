package com.obbebex.dt.utils.compare;

/**
 * A differing range of the left and the right text, as org.eclipse.compare finds it.
 */
public class RangeDifference extends org.eclipse.compare.rangedifferencer.RangeDifference {

    RangeDifference(org.eclipse.compare.rangedifferencer.RangeDifference found) {
        // The superclass constructor takes the right side before the left, so the values are
        // copied unchanged.
        super(found.kind(), found.rightStart(), found.rightLength(), found.leftStart(), found.leftLength());
    }
}
