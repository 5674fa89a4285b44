package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent an unsigned 8-bit value and/or an unsigned 8-bit constant.
 */
public class CUInt8 extends Const.Width8 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private byte value;


    /* ------------------------------------------------------------------ */
    /* --  CTORS ------------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    /**
     * Interprets the given short as unsigned 8-bit with upper 8 bits 0 and returns
     * a byte value containing the lower 8 bits of the short.
     */
    public static byte pack(short value) {
        // Keeps the low 8 bits: 0xFF packs to (byte)-1, 0x80 to -128.
        return (byte)value;
    }

    /**
     * Interprets the given byte as unsigned 8-bit and returns it as a
     * non-negative short value.
     */
    public static short unpack(byte packedValue) {
        if (packedValue < 0) {
            // Adding 2^8 restores the unsigned value: -1 becomes 255, -128 becomes 128.
            return (short)(0x100 + packedValue);
        }
        else {
            return packedValue;
        }
    }

    /**
     * Initializes this object to the given unsigned 8-bit value given as long. If the value does
     * not fit into an unsigned 8-bit value, an exception is thrown.
     *
     * @param value
     *            the unsigned 8-bit value
     */
    public CUInt8(long value) throws OutOfLimitsException {
        // Routing through setValue applies the same range check as later updates.
        this.setValue(value);
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.UINT8;
    }

    /**
     * Returns a short because values above 127 do not fit in a byte.
     */
    public short getValue() {
        return unpack(this.value);
    }
    public void setValue(long value) throws OutOfLimitsException {
        // Only 0 to 255 are stored; the check guarantees pack receives a short whose upper 8 bits
        // are 0.
        if (value >= 0 && value <= 0xFF) {
            this.value = pack((short)value);
        } else {
            throw new OutOfLimitsException(value, "UINT8");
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
        // Hex form uses 2 digits; false selects the unsigned form, so 255 is not shown as -1.
        return Const.toHexString(this.getValue(), 2, false);
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // Bytes come from the unpacked value, so 255 and a packed -1 yield the same single byte.
        return Const.to1Bytes(this.getValue());
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        // Uses the unpacked value, so 255 gives 255.0 and never a negative number.
        return this.getValue();
    }

    /* CONST BASETYPE CAST PROVIDER */
    @Override
    public Const castTo(BaseType newType) {
        // Passes the unpacked short, so the target sees 0 to 255 and never a negative number.
        return Const.create(this.getValue(), newType);
    }


    /* ------------------------------------------------------------------ */
    /* --  HASH AND EQUALS --------------------------------------------- */
    /* ------------------------------------------------------------------ */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CUInt8)) return false;
        // Comparing the packed bytes is equivalent to comparing unsigned values, since packing is
        // one-to-one on 0 to 255.
        if (((CUInt8) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the packed byte, so 255 hashes as -1; equal values still share a hash.
        return this.value;
    }

}
