package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent a signed 64-bit value and/or a signed 64-bit constant.
 */
public class CInt64 extends Const.Width64 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private long value;


    /* ------------------------------------------------------------------ */
    /* --  CONSTRUCTOR ------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    /**
     * Initializes this object to the given signed 64-bit value given as long.
     *
     * @param value
     *            the signed 64-bit value
     */
    public CInt64(long value) {
        // No range check is needed, since every long is a valid INT64, so no OutOfLimitsException
        // is declared.
        this.setValue(value);
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.INT64;
    }

    public long getValue() {
        return this.value;
    }
    public void setValue(long value) {
        this.value = value;
    }


    /* ------------------------------------------------------------------ */
    /* --  TRANSFORMING ------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    /* GENERIC METHODS FOR CONST */
    @Override
    public String toString() {
        return Long.toString(this.value);
    }
    @Override
    public String toTypedString() {
        // Hex form uses 16 digits, one per nibble of 64 bits; true selects the signed form.
        return Const.toHexString(this.value, 16, true);
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // The eight bytes follow the signed 64-bit value.
        return Const.to8Bytes(this.value);
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        // Values above 2^53 in magnitude may round, since a double has a 53-bit significand.
        return this.value;
    }

    /* CONST BASETYPE CAST PROVIDER */
    @Override
    public Const castTo(BaseType newType) {
        return Const.create(this.getValue(), newType);
    }


    /* ------------------------------------------------------------------ */
    /* --  HASH AND EQUALS --------------------------------------------- */
    /* ------------------------------------------------------------------ */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CInt64)) return false;
        if (((CInt64) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so values differing only in the high bits collide; equal
        // values still share a hash.
        return (int)this.value;
    }
}
