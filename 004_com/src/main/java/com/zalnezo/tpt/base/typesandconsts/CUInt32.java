package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent an unsigned 32-bit value and/or an unsigned 32-bit constant.
 */
public class CUInt32 extends Const.Width32 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private int value;


    /* ------------------------------------------------------------------ */
    /* --  CTORS ------------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    /**
     * Interprets the given long as unsigned 32-bit with upper 32 bits 0 and returns
     * an int value containing the lower 32 bits of the long.
     */
    public static int pack(long value) {
        // Keeps the low 32 bits: 0xFFFFFFFFL packs to -1, 0x80000000L to Integer.MIN_VALUE.
        return (int)value;
    }

    /**
     * Interprets the given int as unsigned 32-bit and returns it as a
     * non-negative long value.
     */
    public static long unpack(int packedValue) {
        if (packedValue < 0) {
            // Adding 2^32 restores the unsigned value: -1 becomes 4294967295.
            return 0x0000000100000000L + packedValue;
        }
        else {
            return packedValue;
        }
    }

    /**
     * Initializes this object to the given unsigned 32-bit value given as long. If the value
     * does not fit into an unsigned 32-bit value, an exception is thrown.
     *
     * @param value
     *            the unsigned 32-bit value
     */
    public CUInt32(long value) throws OutOfLimitsException {
        // Routing through setValue applies the same range check as later updates.
        this.setValue(value);
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.UINT32;
    }

    /**
     * Returns a long because values above Integer.MAX_VALUE do not fit in an int.
     */
    public long getValue() {
        return unpack(this.value);
    }
    public void setValue(long value) throws OutOfLimitsException {
        // Only 0 to 4294967295 are stored; the check guarantees pack receives a long whose upper
        // 32 bits are 0.
        if (value >= 0 && value <= 0xFFFFFFFFL) {
            this.value = pack(value);
        } else {
            throw new OutOfLimitsException(value, "UINT32");
        }
    }


    /* ------------------------------------------------------------------ */
    /* --  TRANSFORMING ------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    /* GENERIC METHODS FOR CONST */
    @Override
    public String toString() {
        return Long.toString(this.getValue());
    }
    @Override
    public String toTypedString() {
        // Hex form uses 8 digits; false selects the unsigned form, so 4294967295 is not shown as
        // -1.
        return Const.toHexString(this.getValue(), 8, false);
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // Bytes come from the unpacked long, so 4294967295 and a packed -1 yield the same four
        // bytes.
        return Const.to4Bytes(this.getValue());
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        // Uses the unpacked value; every value up to 2^32 - 1 is exact as a double.
        return this.getValue();
    }

    /* CONST BASETYPE CAST PROVIDER */
    @Override
    public Const castTo(BaseType newType) {
        // Passes the unpacked long, so the target sees 0 to 4294967295 and never a negative
        // number.
        return Const.create(this.getValue(), newType);
    }


    /* ------------------------------------------------------------------ */
    /* --  HASH AND EQUALS --------------------------------------------- */
    /* ------------------------------------------------------------------ */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CUInt32)) return false;
        // Comparing the packed ints is equivalent to comparing unsigned values, since packing is
        // one-to-one on 0 to 2^32 - 1.
        if (((CUInt32) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the packed int, so 4294967295 hashes as -1; equal values still share a hash.
        return this.value;
    }

}
