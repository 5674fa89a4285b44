package com.zalnezo.tpt.testdata;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.Const;

/** Factory to create Chunks. */
public abstract class ChunkFactory {
    
    /** creates an {@link Chunk.IBOOLEAN} instance. */
    public static Chunk.IBOOLEAN createIBOOLEAN() {
        // Each irregular factory method returns a fresh, unshared instance, so callers own the
        // chunk they receive.
        return new ChunkImpl.IBOOLEAN();
    }
    
    /** creates an {@link Chunk.IUINT8} instance. */
    public static Chunk.IUINT8 createIUINT8() {
        return new ChunkImpl.IUINT8();
    }
    
    /** creates an {@link Chunk.IUINT16} instance. */
    public static Chunk.IUINT16 createIUINT16() {
        return new ChunkImpl.IUINT16();
    }
    
    /** creates an {@link Chunk.IUINT32} instance. */
    public static Chunk.IUINT32 createIUINT32() {
        return new ChunkImpl.IUINT32();
    }
    
    /** creates an {@link Chunk.IINT8} instance. */
    public static Chunk.IINT8 createIINT8() {
        return new ChunkImpl.IINT8();
    }
    
    /** creates an {@link Chunk.IINT16} instance. */
    public static Chunk.IINT16 createIINT16() {
        return new ChunkImpl.IINT16();
    }
    
    /** creates an {@link Chunk.IINT32} instance. */
    public static Chunk.IINT32 createIINT32() {
        return new ChunkImpl.IINT32();
    }
    
    /** creates an {@link Chunk.IINT64} instance. */
    public static Chunk.IINT64 createIINT64() {
        return new ChunkImpl.IINT64();
    }
    
    /** creates an {@link Chunk.IDOUBLE} instance. */
    public static Chunk.IDOUBLE createIDOUBLE() {
        return new ChunkImpl.IDOUBLE();
    }
    
    /** creates an {@link Chunk.IFLOAT} instance. */
    public static Chunk.IFLOAT createIFLOAT() {
        return new ChunkImpl.IFLOAT();
    }
    
    // --- regular
    
    public static Chunk.RBOOLEAN createRBOOLEAN() {
        // The regular factory methods mirror the irregular ones. A new chunk still needs its start
        // time and step size set before values are added without a timestamp.
        return new ChunkImpl.RBOOLEAN();
    }
    
    /**
     * UINT8 values travel as short, because byte cannot hold the unsigned range up to 255.
     */
    public static Chunk.RUINT8 createRUINT8() {
        return new ChunkImpl.RUINT8();
    }
    
    /**
     * UINT16 values travel as int, because short cannot hold the unsigned range up to 65535.
     */
    public static Chunk.RUINT16 createRUINT16() {
        return new ChunkImpl.RUINT16();
    }
    
    /** creates an {@link Chunk.RUINT32} instance. */
    public static Chunk.RUINT32 createRUINT32() {
        return new ChunkImpl.RUINT32();
    }
    
    /** creates an {@link Chunk.RINT8} instance. */
    public static Chunk.RINT8 createRINT8() {
        return new ChunkImpl.RINT8();
    }
    
    /** creates an {@link Chunk.RINT16} instance. */
    public static Chunk.RINT16 createRINT16() {
        return new ChunkImpl.RINT16();
    }
    
    /** creates an {@link Chunk.RINT32} instance. */
    public static Chunk.RINT32 createRINT32() {
        return new ChunkImpl.RINT32();
    }
    
    /** creates an {@link Chunk.RINT64} instance. */
    public static Chunk.RINT64 createRINT64() {
        return new ChunkImpl.RINT64();
    }
    
    /** creates an {@link Chunk.RDOUBLE} instance. */
    public static Chunk.RDOUBLE createRDOUBLE() {
        return new ChunkImpl.RDOUBLE();
    }
    
    /** creates an {@link Chunk.RFLOAT} instance. */
    public static Chunk.RFLOAT createRFLOAT() {
        return new ChunkImpl.RFLOAT();
    }
    
    //  ====================================================================
    // Generic chunk creation with given base type
    
    /** creates an {@link Chunk.Irregular} instance according
     * to base type bt. */
    public static Chunk.Irregular createIrregular(BaseType bt) {
        // A null bt makes this switch throw NullPointerException. Any BaseType without a case here
        // reaches the default branch and IllegalArgumentException.
        switch (bt) {
            case UINT8:
                return new ChunkImpl.IUINT8();
            case INT8:
                return new ChunkImpl.IINT8();
            case UINT16:
                return new ChunkImpl.IUINT16();
            case INT16:
                return new ChunkImpl.IINT16();
            case UINT32:
                return new ChunkImpl.IUINT32();
            case INT32:
                return new ChunkImpl.IINT32();
            case INT64:
                return new ChunkImpl.IINT64();
            case FLOAT:
                return new ChunkImpl.IFLOAT();
            case DOUBLE:
                return new ChunkImpl.IDOUBLE();
            case BOOLEAN:
                return new ChunkImpl.IBOOLEAN(); 
            default:
                throw new IllegalArgumentException("base type "+bt+" not supported.");
        }
    }
    
    /** creates an {@link Chunk.Regular} instance according
     * to base type bt. */
    public static Chunk.Regular createRegular(BaseType bt) {
        // Keep these cases in step with createIrregular so every supported type has both a regular
        // and an irregular form. A null bt throws NullPointerException.
        switch (bt) {
            case UINT8:
                return new ChunkImpl.RUINT8();
            case INT8:
                return new ChunkImpl.RINT8();
            case UINT16:
                return new ChunkImpl.RUINT16();
            case INT16:
                return new ChunkImpl.RINT16();
            case UINT32:
                return new ChunkImpl.RUINT32();
            case INT32:
                return new ChunkImpl.RINT32();
            case INT64:
                return new ChunkImpl.RINT64();
            case FLOAT:
                return new ChunkImpl.RFLOAT();
            case DOUBLE:
                return new ChunkImpl.RDOUBLE();
            case BOOLEAN:
                return new ChunkImpl.RBOOLEAN();
            default:
                throw new IllegalArgumentException("base type "+bt+" not supported.");
        }
    }
    
    /** creates an {@link Chunk.Regular} instance according
     * to base type bt, with the given start time and step size. */
    public static Chunk.Regular createRegular(BaseType bt, long starttime, long stepsize) {
        // The start time is set before the step size, and either setter may throw
        // IllegalStateException or IllegalArgumentException as documented on Chunk.Regular.
        Chunk.Regular chunk = createRegular(bt);
        chunk.setStartTime(starttime);
        chunk.setStepSize(stepsize);
        return chunk;
    }
    
    
    /** Creates a regular chunk holding the given value as its single sample point
     * from startTime to endTime. The step size is endTime - startTime.
     * @param value the value to fill the chunk with.
     * @param startTime time (ns)
     * @param endTime stop time (ns) */
    public static Chunk.Regular createRegularConst(Const value, long startTime, long endTime) {
        // The step size is endTime - startTime, so a single add spans the whole range. For
        // example, startTime 100 and endTime 600 give one sample point covering [100, 600) with
        // step 500. If endTime equals startTime the step is 0, and whether that is accepted is up
        // to setStepSize.
        Chunk.Regular chunk = createRegular(value.getType(), startTime, endTime-startTime);
        chunk.add(value);
        return chunk;
    }

}
