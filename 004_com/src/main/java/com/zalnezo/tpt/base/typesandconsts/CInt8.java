package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent a signed 8-bit value and/or a signed 8-bit constant.
 */
public class CInt8 extends Const.Width8 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private byte value;


    /* ------------------------------------------------------------------ */
    /* --  CONSTRUCTOR ------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    /**
     * Initializes this object to the given signed 8-bit value given as long. If the value does
     * not fit into a signed 8-bit value, an exception is thrown.
     *
     * @param value
     *            the signed 8-bit value
     */
    public CInt8(long value) throws OutOfLimitsException {
        // Routing through setValue applies the same range check as later updates.
        this.setValue(value);
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.INT8;
    }

    public byte getValue() {
        return this.value;
    }
    public void setValue(long value) throws OutOfLimitsException {
        // The range check runs before the narrowing cast, so 128 throws instead of wrapping to
        // -128.
        if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            this.value = (byte)value;
        } else {
            throw new OutOfLimitsException(value, "INT8");
        }
    }


    /* ------------------------------------------------------------------ */
    /* --  TRANSFORMING ------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    /* GENERIC METHODS FOR CONST */
    @Override
    public String toString() {
        // The byte widens to long with its sign, so -1 prints as "-1".
        return Long.toString(this.value);
    }
    @Override
    public String toTypedString() {
        // Hex form uses 2 digits, one per nibble of 8 bits; true selects the signed form.
        return Const.toHexString(this.value, 2, true);
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // The single byte is the signed 8-bit value.
        return Const.to1Bytes(this.value);
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        return this.value;
    }

    /* CONST BASETYPE CAST PROVIDER */
    @Override
    public Const castTo(BaseType newType) {
        // Passes the signed value, so -1 casts as -1 and not as 255.
        return Const.create(this.getValue(), newType);
    }


    /* ------------------------------------------------------------------ */
    /* --  HASH AND EQUALS --------------------------------------------- */
    /* ------------------------------------------------------------------ */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CInt8)) return false;
        if (((CInt8) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // A byte widens with its sign and is unique per value, so the hash never collides between
        // distinct INT8 values.
        return this.value;
    }
}
