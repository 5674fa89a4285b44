package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent an unsigned 16-bit value and/or an unsigned 16-bit constant.
 */
public class CUInt16 extends Const.Width16 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private short value;


    /* ------------------------------------------------------------------ */
    /* --  CTORS ------------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    /**
     * Interprets the given int as unsigned 16-bit with upper 16 bits 0 and returns
     * a short value containing the lower 16 bits of the int.
     */
    public static short pack(int value) {
        // Keeps the low 16 bits: 0xFFFF packs to (short)-1, 0x8000 to -32768.
        return (short)value;
    }

    /**
     * Interprets the given short as unsigned 16-bit and returns it as
     * a non-negative int value.
     */
    public static int unpack(short packedValue) {
        if (packedValue < 0) {
            // Adding 2^16 restores the unsigned value: -1 becomes 65535, -32768 becomes 32768.
            return 0x10000 + packedValue;
        }
        else {
            return packedValue;
        }
    }

    /**
     * Initializes this object to the given unsigned 16-bit value given as long. If the value
     * does not fit into an unsigned 16-bit value, an exception is thrown.
     *
     * @param value
     *            the unsigned 16-bit value
     */
    public CUInt16(long value) throws OutOfLimitsException {
        // Routing through setValue applies the same range check as later updates.
        this.setValue(value);
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.UINT16;
    }

    /**
     * Returns an int because values above 32767 do not fit in a short.
     */
    public int getValue() {
        return unpack(this.value);
    }
    public void setValue(long value) throws OutOfLimitsException {
        // Only 0 to 65535 are stored; the check guarantees pack receives an int whose upper 16
        // bits are 0.
        if (value >= 0 && value <= 0xFFFF) {
            this.value = pack((int)value);
        } else {
            throw new OutOfLimitsException(value, "UINT16");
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
        // Hex form uses 4 digits; false selects the unsigned form, so 65535 is shown as all ones
        // and not as -1.
        return Const.toHexString(this.getValue(), 4, false);
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // Bytes come from the unpacked value, so 65535 and (short)-1 yield the same two bytes.
        return Const.to2Bytes(this.getValue());
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        // Uses the unpacked value, so 65535 gives 65535.0 and never a negative number.
        return this.getValue();
    }

    /* CONST BASETYPE CAST PROVIDER */
    @Override
    public Const castTo(BaseType newType) {
        // Passes the unpacked int, so the target sees 0 to 65535 and never a negative number.
        return Const.create(this.getValue(), newType);
    }


    /* ------------------------------------------------------------------ */
    /* --  HASH AND EQUALS --------------------------------------------- */
    /* ------------------------------------------------------------------ */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CUInt16)) return false;
        // Comparing the packed shorts is equivalent to comparing unsigned values, since packing is
        // one-to-one on 0 to 65535.
        if (((CUInt16) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the packed short, so 65535 hashes as -1; equal values still share a hash.
        return this.value;
    }

}
