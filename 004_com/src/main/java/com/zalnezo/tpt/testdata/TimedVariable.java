package com.zalnezo.tpt.testdata;

import com.zalnezo.tpt.base.typesandconsts.BaseType;

/**
 * A named {@link Signal}: one variable of a test record, with the channel id and attribute that the
 * TPTBIN format stores for it.
 */
public class TimedVariable extends Signal implements Cloneable {

    private final String name;

    /** Channel id from a TPTBIN header, or null if the variable was not read from one. */
    private Long id;

    /** Attribute bit TPT_OUTPUT_OR_LOCAL of a TPTBIN channel. */
    private boolean tptOutputOrLocal;

    /** Creates a variable without chunks whose chunks must be of type t. */
    public TimedVariable(String name, BaseType t) {
        super(t);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = Long.valueOf(id);
    }

    public boolean isTptOutputOrLocal() {
        return tptOutputOrLocal;
    }

    public void setTptOutputOrLocal(boolean tptOutputOrLocal) {
        this.tptOutputOrLocal = tptOutputOrLocal;
    }

    /**
     * Returns a copy with copies of all chunks, so that changes to the chunks of one do not reach
     * the other. Listeners are not copied.
     */
    @Override
    public TimedVariable clone() {
        // The copy has the same name and data type, so it accepts the same chunks.
        TimedVariable to = new TimedVariable(name, getDataType());
        to.id = id;
        to.tptOutputOrLocal = tptOutputOrLocal;
        for (Chunk c : getChunks()) {
            // Chunks are cloned, not shared.
            to.addChunk(c.clone());
        }
        return to;
    }

    @Override
    public String toString() {
        return name;
    }
}
