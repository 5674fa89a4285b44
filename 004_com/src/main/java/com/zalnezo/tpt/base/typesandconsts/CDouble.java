/*
 * Holds one mutable double as a 64-bit-wide constant whose base type is DOUBLE. The constructor
 * rejects infinite values with an OutOfLimitsException tagged "DOUBLE". The value can be read as
 * plain or suffixed text, as eight bytes of its IEEE 754 bit pattern, or as a constant of another
 * base type.
 */
package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent a <code>double</code> value and/or a <code>double</code> constant.
 */
public class CDouble extends Const.Width64 {


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */

    private double value;


    /* ------------------------------------------------------------------ */
    /* --  CONSTRUCTOR ------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    /**
     * Initializes this object to the given <code>double</code> value. If the value is infinite, an
     * exception is thrown.
     *
     * @param value
     *            the <code>double</code> value
     */
    public CDouble(double value) throws OutOfLimitsException {
        // Only positive and negative infinity are rejected; NaN is not infinite, so it is stored
        // as given.
        if (Double.isInfinite(value)) {
            throw new OutOfLimitsException(value, "DOUBLE");
        } else {
            this.value = value;
        }
    }


    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.DOUBLE;
    }

    public double getValue() {
        return this.value;
    }
    public void setValue(double value) {
        this.value = value;
    }


    /* ------------------------------------------------------------------ */
    /* --  TRANSFORMING ------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    /* GENERIC METHODS FOR CONST */
    @Override
    public String toString() {
        return Double.toString(this.value);
    }
    @Override
    public String toTypedString() {
        // Appends a "d" suffix, so 2.5 becomes "2.5d".
        return Double.toString(this.value) + "d";
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        // Converts the value to its 64-bit IEEE 754 pattern, then Const.to8Bytes splits that long
        // into bytes; doubleToLongBits maps every NaN to one canonical pattern.
        return Const.to8Bytes(Double.doubleToLongBits(this.value));
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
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
        if (!(obj instanceof CDouble)) return false;
        // Uses ==, so 0.0 and -0.0 compare equal, while two separate instances holding NaN do not.
        if (((CDouble) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Truncates toward zero, so 2.9 and 2.1 both hash to 2; NaN hashes to 0.
        return (int)this.value;
    }
}
