package com.zalnezo.tpt.testdata;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.Const;
import com.zalnezo.tpt.base.typesandconsts.Time;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/** A signal. A signal consists of multiple chunks which are ordered
 * by time. */
public class Signal implements Serializable {

    /** An enum representing the kind of chunks of a signal.
     * See {@link Signal#getSignalType()}*/
    public enum Type {
        /**
         * Classification is by instanceof Chunk.Regular. Any chunk that is not Regular counts as
         * Irregular.
         */
        Regular,   // signal is made completely of regular chunks
        Irregular, // signal is made completely of irregular chunks
        Mixed,     // signal is made of a mix of regular and irregular chunks
        Empty      // signal has no chunks
    }

    /** Contains chunks in a list. Sorted by start time when {@link #dirty} is set. */
    private List<Chunk> chunks;

    /** Listeners registered at this signal. */
    private transient List<SignalListener> listeners;

    /**
     * A single forwarding listener is shared by every chunk added to this signal. Chunk events
     * pass through it to this signal's listeners, and the listener is removed from each chunk
     * again in removeAllChunks.
     */
    private transient SignalListener listenToChunks;

    /** All Chunks should have the same type, or type will be null, if
     * there are no Chunks in the chunks list.
     * @see #getDataType() */
    private BaseType type;

    /** Whether the chunks have to be sorted again before they are returned. */
    private boolean dirty;

    /** Creates a new signal with no chunks and no defined {@link BaseType}. */
    public Signal() {
        // A null type lets the first added chunk fix the signal's type on the next call to
        // getDataType.
        this(null);
    }

    /** constructs a signal. the base type of the signal's chunks
     * will be t. This implies, that {@link #addChunk(Chunk)} will throw
     * an exception if a given chunk is not of base type t. */
    public Signal(BaseType t) {
        // dirty starts out true, so the first call to getChunks sorts the list even if it is
        // empty.
        type = t;
        chunks = new ArrayList<Chunk>();
        dirty = true;
        listeners = new LinkedList<SignalListener>();
        listenToChunks = createSignalListener();
    }

    /** gets the signal's start time.  */
    public long getStartTime() {
        // An empty signal reports 0 as its start and end time, which cannot be told apart from a
        // signal that really starts at 0.
        if (getChunks().isEmpty())
            return 0;
        return getChunks().get(0).getStartTime();
    }

    /** gets the signal's end time. */
    public long getEndTime() {
        if (getChunks().isEmpty())
            return 0;
        // This uses the end time of the last chunk in start order. If an earlier chunk reaches
        // further, its end time is not the one returned.
        return getChunks().get(getChunks().size() - 1).getEndTime();
    }

    /** Returns the signal's time stamp regularity. see {@link Type} class
     * documentation for details. */
    public Type getSignalType() {
        if (getChunks().isEmpty())
            return Type.Empty;
        // t stays null until the first chunk has been seen. As soon as a chunk's kind differs from
        // t, the result is Mixed without looking at the rest.
        Type t = null;
        for (final Chunk c : getChunks()) {
            if (c instanceof Chunk.Regular) {
                if (t != null && t != Type.Regular) {
                    return Type.Mixed;
                } else
                    t = Type.Regular;
            } else { // c instanceof Chunk.Irregular
                if (t != null && t != Type.Irregular) {
                    return Type.Mixed;
                } else
                    t = Type.Irregular;
            }
        }
        return t;
    }

    /** Writes the value at the given time into the given container.
     * @param time timestamp which shall be used for the sample point access. The actual value will 
     * be that sample point, for which holds startTimeof(samplepoint) <= time < endTimeof(samplepoint).
     * @param container Const container to write to. 
     * @throws IndexOutOfBoundsException if SamplePoint at time is undefined.
     * @throws ClassCastException if given Const is of wrong BaseType */
    public void getAsConst(long time, Const container) throws IndexOutOfBoundsException {
        // Both getAsConst variants, getAsString and getAsDouble look up the chunk first and throw
        // the same IndexOutOfBoundsException when no chunk covers the time.
        Chunk c = getChunkContaining(time);
        if (c == null)
            throw new IndexOutOfBoundsException("no value defined for signal " + this
                                                                      + " at t="
                                                                      + Time.timeToString(time));
        c.getAsConst(time, container);
    }

    /** Returns the signal's value represented by a {@link Const} instance at
     * given time.
     * @throws IndexOutOfBoundsException if no Chunk at the given Time was available. */
    public Const getAsConst(long time) throws IndexOutOfBoundsException {
        Chunk c = getChunkContaining(time);
        if (c == null)
            throw new IndexOutOfBoundsException("no value defined for signal " + this
                                                                      + " at t="
                                                                      + Time.timeToString(time));
        return c.getAsConst(time);
    }

    /** See {@link Chunk#getAsString(long)}
     * @throws IndexOutOfBoundsException if no value is defined at the given time. */
    public String getAsString(long time) throws IndexOutOfBoundsException {
        Chunk c = getChunkContaining(time);
        if (c == null)
            throw new IndexOutOfBoundsException("no value defined for signal " + this
                                                                      + " at t="
                                                                      + Time.timeToString(time));
        return c.getAsString(time);
    }

    /** See {@link Chunk#getAsDouble(long)}.
     * @throws IndexOutOfBoundsException if no value is defined at the given time. */
    public double getAsDouble(long time) throws IndexOutOfBoundsException {
        Chunk c = getChunkContaining(time);
        if (c == null)
            throw new IndexOutOfBoundsException("no value defined for signal " + this
                                                                      + " at t="
                                                                      + Time.timeToString(time));
        return c.getAsDouble(time);
    }

    /** Returns the BaseType of this signal, taken from its first chunk if not
     * set. Will return null if no type is set and {@link #getChunks()} is empty. */
    public BaseType getDataType() {
        // The type is cached the first time a chunk exists. After removeAllChunks the cached type
        // stays, so later chunks must still match it.
        if (type == null) {
            if (getChunks().isEmpty()) {
                type = null;
            } else {
                type = getChunks().get(0).getDataType();
            }
        }
        return type;
    }

    /** Checks whether a given timestamp is contained in one of the signals chunks.
     * See {@link Chunk#contains(long)} for details */
    public boolean contains(long t) {
        if (getChunkContaining(t) != null) {
            return true;
        } else
            return false;
    }

    /**
     * checks whether a given time range is completely being defined by this
     * signal
     */
    public boolean contains(long start, long end) {
        // The loop walks the chunks in start order and moves start forward across adjacent chunks.
        // For example, chunks [0,10) and [10,20) cover the range (5,15) because start moves 5 ->
        // 10 and then 20 >= 15. A gap or an overlap break where s > start gives false.
        assert start <= end;
        for (final Chunk c : getChunks()) {
            final long s = c.getStartTime();
            final long e = c.getEndTime();
            // Because the chunks are sorted, a chunk starting after the uncovered point means
            // nothing later can fill it.
            if (s > start)
                return false;
            if (e <= start)
                continue;
            if (e >= end)
                return true;
            start = e;
        }
        return false;
    }

    /** checks whether a given chunk is completely being defined by this signal */
    public boolean contains(Chunk c) {
        return contains(c.getStartTime(), c.getEndTime());
    }

    /** checks whether a given time range intersects a signal */
    public boolean intersects(long start, long end) {
        for (Chunk c : getChunks()) {
            long s = c.getStartTime();
            long e = c.getEndTime();
            // An early exit that depends on the chunks being sorted by start time. Here end <= s
            // means no later chunk can overlap either. A chunk spanning s to e intersects when s <
            // end and start < e.
            if (end <= s)
                return false; // only sorted chunks
            if (start < e)
                return true;
        }
        return false;
    }

    /** checks whether a given chunk intersects a signal */
    public boolean intersects(Chunk c) {
        return intersects(c.getStartTime(), c.getEndTime());
    }

    /** returns all chunks intersecting c, ordered by time */
    public List<Chunk> getChunksIntersecting(Chunk c) {
        return getChunksIntersecting(c.getStartTime(), c.getEndTime());
    }

    /** returns all chunks intersecting [start, end], ordered by time */
    public List<Chunk> getChunksIntersecting(long start, long end) {
        // Unlike intersects(long, long), this checks every chunk without breaking early and leaves
        // the interval semantics to each Chunk.intersects.
        List<Chunk> res = new LinkedList<Chunk>();
        for (Chunk c : getChunks()) {
            if (c.intersects(start, end)) {
                res.add(c);
            }
        }
        return res;
    }

    /** returns unmodifiable list of this signal's chunks. 
     * Will be ordered by their start time. */
    public synchronized final List<Chunk> getChunks() {
        // The list is sorted lazily, only after an add, a removal or a CONTENT event has set
        // dirty. The method is synchronized so two callers cannot sort at the same time.
        if (dirty) {
            dirty = false;
            // make sure chunks are ordered again
            Collections.sort(chunks, new Comparator<Chunk>() {
                @Override
                public int compare(Chunk o1, Chunk o2) {
                    // The comparison uses start time only. Collections.sort is stable, so chunks
                    // with equal start times keep the order in which they were added.
                    return new Long(o1.getStartTime()).compareTo(o2.getStartTime());
                }
            });
        }
        // The wrapper is read-only but still reflects later changes to the list, so callers must
        // not keep it while chunks are being added.
        return Collections.unmodifiableList(chunks);
    }

    /** adds a chunk, making sure this signal does not contain unordered chunks */
    public synchronized void addChunk(Chunk c) throws ClassCastException {
        // A signal without a type accepts the first chunk of any type. After that, every chunk
        // must match exactly.
        BaseType bt = getDataType();
        if (bt == null || bt == c.getDataType()) {
            chunks.add(c);
            // The forwarding listener is registered before the listeners are notified, so chunk
            // events are relayed from the moment CHUNK_ADDED fires.
            c.addSignalListener(listenToChunks);
            dirty = true;
            for (SignalListener l : listeners) {
                l.reactToChange(new SignalEvent(c, this, SignalEvent.Type.CHUNK_ADDED));
            }
        } else {
            throw new ClassCastException("Chunk with type " + c.getDataType()
                                         + " is not compatible to signal of type " + bt);
        }
    }

    /** adds a collection of chunks */
    public synchronized void addChunks(Collection<Chunk> chunks) throws ClassCastException {
        for (Chunk c : chunks) {
            addChunk(c);
        }
    }

    /** removes all chunks, notifying the listeners for each removed chunk */
    public void removeAllChunks() {
        // copy needed because chunks is cleared before notifying
        List<Chunk> toRemove = new LinkedList<Chunk>(chunks);
        // The list is cleared first, so listeners that react to CHUNK_REMOVED already see an empty
        // signal.
        chunks.clear();
        dirty = true;
        for (Chunk c : toRemove) {
            // Detaching the forwarding listener stops events from removed chunks from reaching
            // this signal's listeners.
            c.removeSignalListener(listenToChunks);
            for (SignalListener l : listeners) {
                l.reactToChange(new SignalEvent(c,
                                                this,
                                                SignalEvent.Type.CHUNK_REMOVED));
            }
        }
    }

    /** register an event listener. It will be fired whenever this signal
     * or one of its chunks changes.<br/>
     * In order to deactivate events, see {@link Chunk#setBulkEventMode(boolean)}. */
    public void addSignalListener(SignalListener l) {
        // Nothing prevents duplicates. A listener added twice receives every event twice, and a
        // single removal deletes only one copy.
        listeners.add(l);
    }

    /** deregister an event listener. See {@link #addSignalListener(SignalListener)} */
    public void removeSignalListener(SignalListener l) {
        listeners.remove(l);
    }

    /** gets the chunk containing timestamp t */
    public Chunk getChunkContaining(long t) {
        for (Chunk bc : getChunks()) {
            // A chunk covers the half-open range [start, end), so a time equal to its end time
            // belongs to the next chunk. Because the chunks are sorted, the search stops at the
            // first chunk starting after t.
            if (bc.getStartTime() <= t && t < bc.getEndTime()) {
                return bc;
            } else if (bc.getStartTime() > t)
                break;
        }
        return null;
    }

    /**
     * creates a signal listener which forwards all events received to all
     * currently registered listeners.
     */
    private SignalListener createSignalListener() {
        return new SignalListener() {
            @Override
            public void reactToChange(SignalEvent evt) {
                // Only CONTENT events can change a chunk's start time, so only they mark the order
                // for re-sorting. Events of every type are still forwarded.
                if (evt.getType() == SignalEvent.Type.CONTENT)
                    dirty = true;
                for (SignalListener l : listeners) {
                    l.reactToChange(evt);
                }
            }
        };
    }

    /**
     * listeners and listenToChunks are transient and therefore null after deserialisation. They
     * must be rebuilt here, before any chunk event or call to addChunk.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // after deserialisation, the following fields have not yet been
        // restored:
        dirty = true;
        // The forwarding listener has to exist before it is re-attached to each restored chunk
        // below. The listeners registered before serialisation are gone, and the list starts
        // empty.
        listenToChunks = createSignalListener();
        listeners = new LinkedList<SignalListener>();
        for (Chunk chunk : chunks) {
            chunk.addSignalListener(listenToChunks);
        }
    }

}
