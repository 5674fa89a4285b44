package com.zalnezo.tpt.testdata;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.Const;

/** 
 * Represents a part of a {@link Signal}. Various different implementations
 * provide the ability to store different base types and to store regular
 * and arbitrary point sets.
 * <p>Interfaces <code>Chunk.XY</code> expose type and storage specific
 * methods. Several may be applicable for the same instance. For example,
 * an instance of <code>Chunk.FLOAT</code> may also be an instance of
 * <code>Chunk.Regular</code>. 
 * <p>The following nomenclature restricts the instance:
 * <ul>
 * <li> U=unsigned integer </li>
 * <li> R=regular, values may be added without a timestamp via
 *   {@link Chunk.Regular#add(Const) add(Const)}.</li>
 * <li> I=irregular, values are added with a timestamp.</li>
 * <li> BOOLEAN=boolean type </li>
 * </ul>
 * <p>The object's state can either be accessed using the {@link #getAsDouble(long) getAsDouble} 
 * and {@link #getAsString(long) getAsString} methods (which are available on all subclasses), or via 
 * the {@link #getAsConst(long) getAsConst} method and the specific type interfaces. 
 * The {@link #setBulkEventMode(boolean)} method is of special interest when a vast number 
 * of data points needs to be handled.
 * <p><b>See also:</b> <br/>
 * For sets of chunks you might want to have a look at {@link Signal}. */
public interface Chunk extends Cloneable {
    
    /** An interpolation mode for a chunk. */
    public enum InterpolationMode {
        /** Use last value (no interpolation happens). */
        LastValue(),
        /** Use linear interpolation to calculate values. */
        Linear();
        
        /**
         * Encodes the mode as its ordinal, so LastValue maps to 0 and Linear to 1. Reordering or
         * inserting constants changes these numbers, and fromInt relies on the same ordering.
         */
        public static int toInt(InterpolationMode m) {
            return m.ordinal();
        }
        
        /** Returns {@link #Linear} for its ordinal, otherwise {@link #LastValue}. */
        public static final InterpolationMode fromInt(int m)
        {
            // Any int other than Linear's ordinal falls back to LastValue, including negative or
            // out-of-range values. fromInt(toInt(m)) therefore round-trips for both constants,
            // while fromInt(7) yields LastValue.
            if(m == Linear.ordinal())
                return Linear;
            else
                return LastValue;
        }
    };
    
    
    /** Base interface for regular chunks. 
     * <p>See {@link Chunk} for details. */
    public interface Regular extends Chunk{
        
        /** Sets the startTime. 
         * @throws IllegalStateException if the start time cannot be set in the current state. */
        void setStartTime(long startTime) throws IllegalStateException;
        
        /** Returns the step size between samples in nanoseconds.
         * @throws IllegalStateException if the step size is not available in the current state. */
        long getStepSize() throws IllegalStateException;
        
        /** Sets the step size between samples in nanoseconds. 
         * @throws IllegalStateException if the step size cannot be changed in the current state.
         * @throws IllegalArgumentException if the step size is not valid. */
        void setStepSize(long stepSize) throws IllegalStateException, IllegalArgumentException;
        
        /** adds a value constant, without having to specify the absolute time. 
         * The time of the new sample point is determined by the start time and {@link #getStepSize()}.
         * @throws ClassCastException If the BaseType differs between specific chunk and param
         * @throws IllegalStateException If the value cannot be added in the current state. */
        void add(Const value) throws ClassCastException, IllegalStateException;
    }
    
    /** Base interface for irregular chunks */
    public interface Irregular extends Chunk {
    }
    
    /* ====================================================
     *  Specific base type interfaces follow.
     * 
     */
    
    /** Specific interface for regular boolean chunks. */
    public interface RBOOLEAN extends BOOLEAN, Regular {
        /** can be used in regular boolean chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(boolean value);
    }
    /** Specific interface for irregular boolean chunks. */
    public interface IBOOLEAN extends BOOLEAN, Chunk.Irregular {} 
    /** Base boolean interface */
    public interface BOOLEAN extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand.
         * @throws IllegalStateException if there is no constant value */
        boolean getConstant() throws IllegalStateException;
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, boolean value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        boolean get(long time);
    }
    
    /** Specific interface for regular int8 chunks. */
    public interface RINT8 extends INT8, Regular {
        /** can be used in regular int8 chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(byte value);
    }
    
    /** Specific interface for irregular int8 chunks. */
    public interface IINT8 extends INT8, Chunk.Irregular {} 
    /** Base INT8 interface */
    public interface INT8 extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        byte getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, byte value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        byte get(long time);
    }
    
    /** Specific interface for regular uint8 chunks. */
    public interface RUINT8 extends UINT8, Regular {
        /** can be used in regular uint8 chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(short value);
    }
    
    /** Specific interface for irregular uint8 chunks. */
    public interface IUINT8 extends UINT8, Chunk.Irregular {} 
    /** Base UINT8 interface */
    public interface UINT8 extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        short getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, short value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        short get(long time);
    }
    
    /** Specific interface for regular int16 chunks. */
    public interface RINT16 extends INT16, Regular {
        /** can be used in regular int16 chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(short value);
    }
    
    /** Specific interface for irregular int16 chunks. */
    public interface IINT16 extends INT16, Chunk.Irregular {} 
    /** Base INT16 interface */
    public interface INT16 extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        short getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, short value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        short get(long time);
    }
    
    /** Specific interface for regular uint16 chunks. */
    public interface RUINT16 extends UINT16, Regular {
        /** can be used in regular uint16 chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(int value);
    }
    
    /** Specific interface for irregular uint16 chunks. */
    public interface IUINT16 extends UINT16, Chunk.Irregular {} 
    /** Base UINT16 interface */
    public interface UINT16 extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        int getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, int value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        int get(long time);
    }
    
    /** Specific interface for regular int32 chunks. */
    public interface RINT32 extends INT32, Regular {
        /** can be used in regular int32 chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(int value);
    }
    
    /** Specific interface for irregular int32 chunks. */
    public interface IINT32 extends INT32, Chunk.Irregular {} 
    /** Base INT32 interface */
    public interface INT32 extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        int getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, int value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        int get(long time);
    }
    
    /** Specific interface for regular uint32 chunks. */
    public interface RUINT32 extends UINT32, Regular {
        /** can be used in regular uint32 chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(long value);
    }
    
    /** Specific interface for irregular uint32 chunks. */
    public interface IUINT32 extends UINT32, Chunk.Irregular {} 
    /** Base UINT32 interface */
    public interface UINT32 extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        long getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, long value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        long get(long time);
    }
    
    /** Specific interface for regular int64 chunks. */
    public interface RINT64 extends INT64, Regular {
        /** can be used in regular int64 chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(long value);
    }
    
    /** Specific interface for irregular int64 chunks. */
    public interface IINT64 extends INT64, Chunk.Irregular {} 
    /** Base INT64 interface */
    public interface INT64 extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        long getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, long value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        long get(long time);
    }
    
    /** Specific interface for regular float chunks. */
    public interface RFLOAT extends FLOAT, Regular {
        /** can be used in regular float chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(float value);
    }
    
    /** Specific interface for irregular float chunks. */
    public interface IFLOAT extends FLOAT, Chunk.Irregular {} 
    /** Base float interface */
    public interface FLOAT extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        float getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, float value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        float get(long time);
    }
    
    /** Specific interface for regular double chunks. */
    public interface RDOUBLE extends DOUBLE, Regular {
        /** can be used in regular double chunks to add new values
         * without having to specify the absolute start time. see parent's method
         * documentation for details. */
        void add(double value);
    }
    
    /** Specific interface for irregular double chunks. */
    public interface IDOUBLE extends DOUBLE, Chunk.Irregular {} 
    /** Base double interface */
    public interface DOUBLE extends Chunk {
        /** @return the constant value of this chunk.
         * Use {@link Chunk#getConstantAsConstOrNull()} or {@link Chunk#isConstant()} to check beforehand. */
        double getConstant();
        /** Can be used in irregular Chunks to add a new value */
        void add(long time, double value) throws ClassCastException, IllegalStateException;
        /** Returns the sample point value at the given time. */
        double get(long time);
    }
    
    
    
    
    /*=======================================================
     *  END of specific base type interfaces.
     * 
     */
    
    /** Resets this chunk. */
    public void reset();
    
    /** Converts this chunk into a regular chunk using the given step size. */
    public Regular convertToRegular(long stepSize);
    
    /** Converts this chunk into an irregular chunk. */
    public Irregular convertToIrregular();
    
    /** Returns the value at the given time as a {@link Const} container.
     * @param time time of the requested value. The actual value will 
     * be that sample point, for which holds startTimeof(samplepoint) <= time < endTimeof(samplepoint).
     * @return a Const container.
     * @throws IndexOutOfBoundsException if no value is defined at the given time. */
    public Const getAsConst(long time) throws IndexOutOfBoundsException;

    /** Same as {@link #getAsConst(long)}, but will mutate param. if param is not
     * of needed type, an exception is thrown.
     * @throws ClassCastException if given Const is of wrong BaseType.
     * @throws IndexOutOfBoundsException if no value is defined at the given time. */
    public void getAsConst(long time, Const container) throws ClassCastException, IndexOutOfBoundsException;

    /**
     * Creates a new container fitting the type of this chunk. 
     * Especially useful to be used together with {@link #getAsConst(long, Const)}.
     * @return a new container. */
    public Const createNewConstContainer();
    
    /** Same as {@link #getAsConst(long)}, but will return a String.
     * @throws IndexOutOfBoundsException if no value is defined at the given time. */
    public String getAsString(long time) throws IndexOutOfBoundsException;
    
    /** Same as {@link #getAsConst(long)}, but will return the value converted to double.
     * @param time time of the requested value. The actual value will 
     * be that sample point, for which holds startTimeof(samplepoint) <= time < endTimeof(samplepoint).
     * @return the value converted to double.
     * @throws IndexOutOfBoundsException if no value is defined at the given time. */
    public double getAsDouble(long time) throws IndexOutOfBoundsException;
    
    /** returns the base type used by this chunk. This type restricts the methods
     * which can be used on this object. See {@link Chunk} class comment. 
     * @return the according base type enum */
    public BaseType getDataType();
    
    /** return timestamp at which this chunk starts in nanoseconds.
     * see {@link #contains(long)} method doc for details! */
    public long getStartTime();
    
    /**
     * Returns the timestamp at which this chunk ends in nanoseconds.
     * see {@link #contains(long)} method doc for details! 
     * @see #asTime(int)
     */
    public long getEndTime();
    
    /**
     * This object's step size (in nanoseconds), if applicable. 
     * @see #isRegular() 
     */
    public long getSuggestedStepSize();

    /** Amount of sample points in this chunk. 
     * @return amount of samplepoints. */
    public int getSamplePointSize();
    
    /** Writes the sample point with the given index into the given container.
     * @throws ArrayIndexOutOfBoundsException if the index is not valid. */
    public void getSamplePoint(int index, SamplePoint samplePoint) throws ArrayIndexOutOfBoundsException;
    
    /** Returns an iterator over the sample points of this chunk. */
    public SamplePointIterator iterator();
    
    /**
     * Returns the index of the sample point for the given timestamp. 
     * @param time 
     * @see #asTime(int)
     * @see #contains(long)
     * @see #asRatioForLinearInterpolation(long, int, int)
     */
    public int asSamplePointIndex(long time);
    
    /**
     * Returns the ratio of the position of timestamp t between the two sample points 
     * spi0 and spi1, used for linear interpolation.
     *
     * @param t
     * @param spi0 First sample point index
     * @param spi1 Second sample point index
     * @throws IndexOutOfBoundsException
     */
    public double asRatioForLinearInterpolation(long t, int spi0, int spi1) throws IndexOutOfBoundsException;
    
    /**
     * Get Times for sample point i.
     * @param i
     * @return time as long. 
     * @throws IndexOutOfBoundsException if i is not a valid sample point index.
     */
    public long asTime(int i) throws IndexOutOfBoundsException;
    
    /** Returns true if this chunk has constant values. */
    public boolean isConstant();

    /** Returns the contained constant value if all values in this chunk are constant,
     * otherwise <code>null</code>. Same as {@link #getConstantAsConstOrNull()}, but using the param as container */
    public Const getConstantAsConstOrNull(Const container);
    
    /** Returns the contained constant value if all values in this chunk are constant,
     * otherwise <code>null</code>. Same as {@link #getConstantAsConstOrNull(Const)}. */
    public Const getConstantAsConstOrNull();
    
    /** Adds a value at the given time.
     * @throws ClassCastException if given Const is of wrong BaseType.
     * @throws IndexOutOfBoundsException if the value cannot be added at the given time. */
    public void add(long time, Const value) throws ClassCastException, IndexOutOfBoundsException;
    
    /** Removes the sample point at the given time.
     * @return <code>true</code> if a sample point was removed. */
    public boolean removeAtTime(long time);
    
    /** Removes the sample point with the given index.
     * @throws IndexOutOfBoundsException if the index is not valid. */
    public void removeAtIndex(int index) throws IndexOutOfBoundsException;
    
    /** register an event listener. It will be fired whenever something relevant changes.<br/>
     * In order to deactivate events, see {@link #setBulkEventMode(boolean)}. */
    public void addSignalListener(SignalListener l);
    
    /** deregister an event listener. See {@link #addSignalListener(SignalListener)} */
    public void removeSignalListener(SignalListener l);
    
    /**
     * @return A clone of this object.
     */
    public Chunk clone();
    
    /** Specifies if this chunk has a regular step size.  
     * @see Regular
     */
    public boolean isRegular();
    
    /** Enables or disables bulk event mode, which is useful when many changes 
     * are made at once.
     * @see #addSignalListener(SignalListener)
     * @param bulkEventMode 
     */
    public void setBulkEventMode(boolean bulkEventMode);
    
    /** returns the type of interpolation used for the values of this chunk.
     * See {@link InterpolationMode} for details. */
    public InterpolationMode getInterpolationMode();
    
    /** sets the type of interpolation used for the values of this chunk.
     * See {@link InterpolationMode} for details. */
    public void setInterpolationMode(InterpolationMode ipm);
    
    /** returns the comment of this signals chunk. */
    public String getComment();
    
    /** sets the comment of this signals chunk. */
    public void setComment(String comment);
    
    /** returns the result of this signals chunk. */
    public Result getResult();
    
    /** sets the result of this signals chunk. */
    public void setResult(Result res);
    
    /** checks whether a given timestamp is defined by this chunk. */
    public boolean contains(long t);
    
    /** checks whether a given time range intersects this chunk */
    public boolean intersects(long start, long end);
    
    /** checks whether a given chunk intersects another chunk
     * <p> Cases: see {@link #intersects(long, long)} */
    public boolean intersects(Chunk c);
    
    /** checks whether a given time range is completely being defined by this chunk */
    public boolean contains(long start, long end);
    
    /** checks whether a given chunk is completely being defined by this chunk */
    public boolean contains(Chunk c);
}
