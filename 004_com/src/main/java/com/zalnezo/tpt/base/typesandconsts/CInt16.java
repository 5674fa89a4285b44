package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent a signed 16-bit value and/or a signed 16-bit constant.
 */
public class CInt16 extends Const.Width16 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private short value;


    /* ------------------------------------------------------------------ */
    /* --  CONSTRUCTOR ------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    /**
     * Initializes this object to the given signed 16-bit value given as long. If the value does
     * not fit into a signed 16-bit value, an exception is thrown.
     *
     * @param value
     *            the signed 16-bit value
     */
    public CInt16(long value) throws OutOfLimitsException {
        // Routing through setValue applies the same range check as later updates.
        this.setValue(value);
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.INT16;
    }

    public short getValue() {
        return this.value;
    }
    public void setValue(long value) throws OutOfLimitsException {
        // The range check runs before the narrowing cast, so the cast never wraps: 32768 throws
        // instead of becoming -32768.
        if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            this.value = (short)value;
        } else {
            throw new OutOfLimitsException(value, "INT16");
        }
    }


    /* ------------------------------------------------------------------ */
    /* --  TRANSFORMING ------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    /* GENERIC METHODS FOR CONST */
    @Override
    public String toString() {
        // The short widens to long with its sign, so -1 prints as "-1".
        return Long.toString(this.value);
    }
    @Override
    public String toTypedString() {
        // Hex form uses 4 digits, one per nibble of 16 bits; true selects the signed form.
        return Const.toHexString(this.value, 4, true);
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // The two bytes follow the signed 16-bit value.
        return Const.to2Bytes(this.value);
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        return this.value;
    }

    /* CONST BASETYPE CAST PROVIDER */
    @Override
    public Const castTo(BaseType newType) {
        // Passes the signed value, so -1 casts as -1 and not as 65535.
        return Const.create(this.getValue(), newType);
    }


    /* ------------------------------------------------------------------ */
    /* --  HASH AND EQUALS --------------------------------------------- */
    /* ------------------------------------------------------------------ */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CInt16)) return false;
        if (((CInt16) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // A short widens with its sign and is unique per value, so the hash never collides between
        // distinct INT16 values.
        return this.value;
    }

}
