/*
 * Holds one mutable float as a 32-bit-wide constant whose base type is FLOAT. The constructor
 * rejects infinite values with an OutOfLimitsException tagged "FLOAT". The value can be read as
 * plain or suffixed text, as four bytes of its IEEE 754 bit pattern, as a widened double, or as a
 * constant of another base type.
 */
package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent a <code>float</code> value and/or a <code>float</code> constant.
 */
public class CFloat extends Const.Width32 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private float value;


    /* ------------------------------------------------------------------ */
    /* --  CONSTRUCTOR ------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    /**
     * Initializes this object to the given <code>float</code> value. If the value is infinite, an
     * exception is thrown.
     *
     * @param value
     *            the <code>float</code> value
     */
    public CFloat(float value) throws OutOfLimitsException {
        // Only positive and negative infinity are rejected; NaN passes and is stored unchanged.
        if (Float.isInfinite(value)) {
            throw new OutOfLimitsException(value, "FLOAT");
        } else {
            this.value = value;
        }
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.FLOAT;
    }
    public float getValue() {
        return this.value;
    }
    public void setValue(float value) {
        this.value = value;
    }


    /* ------------------------------------------------------------------ */
    /* --  TRANSFORMING ------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    /* GENERIC METHODS FOR CONST */
    @Override
    public String toString() {
        return Float.toString(this.value);
    }
    @Override
    public String toTypedString() {
        // Appends an "f" suffix, so 1.5f becomes "1.5f".
        return Float.toString(this.value) + "f";
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // floatToIntBits yields the 32-bit IEEE 754 pattern with NaN made canonical, and
        // Const.to4Bytes splits that int into bytes.
        return Const.to4Bytes(Float.floatToIntBits(this.value));
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        // Widening keeps the float's exact binary value, so 0.1f comes back as 0.10000000149011612
        // rather than 0.1.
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
        if (!(obj instanceof CFloat)) return false;
        // Uses ==, so 0.0f equals -0.0f, while two separate NaN instances are unequal.
        if (((CFloat) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Truncates toward zero, so values from 3.0f up to just under 4.0f all hash to 3.
        return (int)this.value;
    }
}
