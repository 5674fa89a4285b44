package com.zalnezo.tpt.testdata;

import com.zalnezo.tpt.base.typesandconsts.Const;

/**
 * A forward-only cursor. Call next() and check that it returned true before reading getValue() or
 * getTime().
 */
public interface SamplePointIterator {

    /** Move to the next value.
     * @return <code>true</code> if a new value was set, otherwise <code>false</code>. */
    public boolean next();

    /** Returns the value of the current sample point. */
    public Const getValue();

    /** Returns the begin time of the current sample point. */
    public long getTime();

}
