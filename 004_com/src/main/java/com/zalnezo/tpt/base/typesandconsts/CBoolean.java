/*
 * Holds one mutable boolean as an 8-bit-wide constant whose base type is BOOLEAN. The value can be
 * read as text, as a single byte, as the number 1.0 or 0.0, or as a constant of another base type
 * built from 1 or 0. Equality and the hash code depend only on the stored flag.
 */
package com.zalnezo.tpt.base.typesandconsts;

/**
 * I represent a boolean  value and/or a boolean constant.
 */
public class CBoolean extends Const.Width8 {


    /* ------------------------------------------------------------------ */
    /* --  CONSTANTS --------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    public static final CBoolean TRUE = new CBoolean(true);
    public static final CBoolean FALSE = new CBoolean(false);


    /* ------------------------------------------------------------------ */
    /* --  ATTRIBUTES -------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    private boolean value;

    /* ------------------------------------------------------------------ */
    /* --  CONSTRUCTOR ------------------------------------------------- */
    /* ------------------------------------------------------------------ */
    /**
     * Initializes this object to the given boolean value.
     * @param value
     *            the boolean value
     */
    public CBoolean(boolean value) {
        this.value = value;
    }

    /* ------------------------------------------------------------------ */
    /* --  ACCESS ------------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    @Override
    public BaseType getType() {
        return BaseType.BOOLEAN;
    }

    public boolean getValue() {
        return this.value;
    }
    public void setValue(boolean value) {
        this.value = value;
    }

    /* ------------------------------------------------------------------ */
    /* --  TRANSFORMING ------------------------------------------------ */
    /* ------------------------------------------------------------------ */
    /* GENERIC METHODS FOR CONST */
    @Override
    public String toString() {
        // Prints the bare literal with no type marker, so toString and toTypedString give the same
        // text.
        return this.value ? "true" : "false";
    }
    @Override
    public String toTypedString() {
        return this.value ? "true" : "false";
    }

    /* CONST WIDTH PROVIDER */
    @Override
    public byte[] toBytes() {
        if (this.value) {
            return new byte[] { 0x01 };
        } else {
            // A new Java byte array is zero-filled, so false encodes as the single byte 0x00 and
            // true as 0x01.
            return new byte[1];
        }
    }

    /* CONST DOUBLE PROVIDER */
    @Override
    public double toDouble() {
        if (this.value) {
            return 1.0d;
        } else {
            return 0.0d;
        }
    }

    /* CONST BASETYPE CAST PROVIDER */
    @Override
    public Const castTo(BaseType newType) {
        // Hands 1L for true or 0L for false to Const.create with the target type, so casting TRUE
        // to INT32 builds a constant from 1.
        return Const.create(this.value ? 1L : 0L, newType);
    }

    /* ------------------------------------------------------------------ */
    /* --  HASH AND EQUALS --------------------------------------------- */
    /* ------------------------------------------------------------------ */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CBoolean)) return false;
        // Only the flag is compared, so two separate instances that both hold true are equal.
        if (((CBoolean) obj).value == this.value) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Gives 1 for true and 0 for false, so instances that are equal also share a hash code.
        return this.value ? 1 : 0;
    }
}
