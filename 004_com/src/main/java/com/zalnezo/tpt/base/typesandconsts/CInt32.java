package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent a signed 32-bit value and/or a signed 32-bit constant.
 */
public class CInt32 extends Const.Width32 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private int value;


    /* ------------------------------------------------------------------ */
    /* --  CONSTRUCTOR ------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    /**
     * Initializes this object to the given signed 32-bit value given as long. If the value does
     * not fit into a signed 32-bit value, an exception is thrown.
     *
     * @param value
     *            the signed 32-bit value
     */
    public CInt32(long value) throws OutOfLimitsException {
        // Routing through setValue applies the same range check as later updates.
        this.setValue(value);
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.INT32;
    }

    public int getValue() {
        return this.value;
    }
    public void setValue(long value) throws OutOfLimitsException {
        // The range check runs before the narrowing cast, so 2147483648L throws instead of
        // wrapping to Integer.MIN_VALUE.
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            this.value = (int)value;
        } else {
            throw new OutOfLimitsException(value, "INT32");
        }
    }


    /* ------------------------------------------------------------------ */
    /* --  TRANSFORMING ------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    /* GENERIC METHODS FOR CONST */
    @Override
    public String toString() {
        // The int widens to long with its sign, so -1 prints as "-1".
        return Long.toString(this.value);
    }
    @Override
    public String toTypedString() {
        // Hex form uses 8 digits, one per nibble of 32 bits; true selects the signed form.
        return Const.toHexString(this.value, 8, true);
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // The four bytes follow the signed 32-bit value.
        return Const.to4Bytes(this.value);
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        // Every int is exactly representable as a double.
        return this.value;
    }

    /* CONST BASETYPE CAST PROVIDER */
    @Override
    public Const castTo(BaseType newType) {
        // Passes the signed value, so -1 casts as -1 and not as 4294967295.
        return Const.create(this.getValue(), newType);
    }


    /* ------------------------------------------------------------------ */
    /* --  HASH AND EQUALS --------------------------------------------- */
    /* ------------------------------------------------------------------ */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CInt32)) return false;
        if (((CInt32) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // The stored int is its own hash, unique per value.
        return this.value;
    }

}
