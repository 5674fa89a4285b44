package com.zalnezo.tpt.testdata;

import java.util.EventObject;

/**  event fired on changes in a chunk or a signal
 * @see SignalListener
 * @see Type */
public class SignalEvent extends EventObject {

    /** the kind of change */
    public enum Type {
        /** fired when the contents (values) of a chunk change. */
        CONTENT,
        /** Fired when the chunks comment changes. */
        COMMENT,
        /** Fired when the chunk's result changes. */
        RESULT,
        /**
         * Fired when a chunk was added. Contained chunk can be acquired via
         * {@link SignalEvent#getChunk()}
         */
        CHUNK_ADDED,
        /**
         * Fired when a chunk was removed. Contained chunk can be acquired via
         * {@link SignalEvent#getChunk()}
         */
        CHUNK_REMOVED
    }

    /**
     * The chunk is not stored here. It is kept as the EventObject source and cast back in
     * getChunk.
     */
    private Type kind;

    private Signal signal;

    /**
     * creates a new event. Use {@link #getChunk()} and {@link #getSignal()}
     * to get the affected objects later
     */
    public SignalEvent(Chunk chunk, Signal signal, Type kind) {
        // EventObject rejects a null source with IllegalArgumentException, so every event must
        // name a chunk.
        super(chunk);
        this.signal = signal;
        this.kind = kind;
    }

    /** returns the signal associated to this event. */
    public Signal getSignal() {
        return signal;
    }

    /** returns the kind of event. See this class' enum documentation */
    public Type getType() {
        return kind;
    }

    /** returns the chunk this event refers to. */
    public Chunk getChunk() {
        // Source is always set from a Chunk in the constructor, so this cast cannot fail.
        return (Chunk) source;
    }

}
