package com.zalnezo.tpt.testdata;

import com.zalnezo.tpt.base.typesandconsts.Const;

/**
 * A reusable container for one sample point of a chunk: its time and its value. Filled by
 * {@link Chunk#getSamplePoint(int, SamplePoint)}, which writes into the value in place.
 */
public class SamplePoint {

    /**
     * The caller sets the time. The same value container is refilled on every call, so a value
     * that must outlive the next fill has to be copied.
     */
    private long time;

    private final Const value;

    /** Creates a container whose value has the base type of the given chunk. */
    public SamplePoint(Chunk chunk) {
        this.value = chunk.createNewConstContainer();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Const getValue() {
        return value;
    }
}
