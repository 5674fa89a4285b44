package com.zalnezo.tpt.base.typesandconsts;

/**
 * This is a base type enum that lists all base types available in TPT.
 * Base types can be used to store data of the type.
 *
 */
public enum BaseType implements Type {
    // if at least one is ever deleted, fix every switch statement there is
    // for these enums. also, don't forget to fix the BASETYPES array the
    // BaseType.baseTypeForTypeCode(int typeCode) method relies on.
    UINT8, INT8, UINT16, INT16, UINT32, INT32, INT64, FLOAT, DOUBLE, BOOLEAN;

    /**
     * Index 0 holds null so that a type code, which is ordinal() + 1, indexes this array directly:
     * code 1 gives UINT8, code 10 gives BOOLEAN.
     */
    private static final BaseType[] BASETYPES =
            { null, UINT8, INT8, UINT16, INT16, UINT32, INT32, INT64, FLOAT, DOUBLE, BOOLEAN };

    /**
     * The basetypes in this array are ordered to best fit the basetypes in the order from left to right.
     */
    public static final BaseType[] ALL = new BaseType[] { UINT32, INT32, UINT16, INT16, UINT8,
            INT8, DOUBLE, FLOAT, INT64, BOOLEAN };

    /**
     * Returns the BaseType for the type code.
     *
     * @param typeCode
     *            a positive BaseType ordinal + 1, for example {@link BaseType#UINT8} &rarr; 1.
     * @return the correct BaseType
     * @throws IndexOutOfBoundsException
     *             if {@code typeCode} is 0 or negative
     */
    public static BaseType baseTypeForTypeCode(final int typeCode) {
        if (typeCode == 0) {
            throw new IndexOutOfBoundsException("typeCode 0 not allowed");
        } else {
            // A negative code or one above 10 reaches the array access and throws
            // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
            return BASETYPES[typeCode];
        }
    }

    /**
     * Parses the string and returns the corresponding {@link BaseType}. The strings 'BOOLEAN',
     * 'UINT8', 'INT8', 'UINT16', 'INT16', 'UINT32', 'INT32', 'INT64', 'FLOAT' and 'DOUBLE' are
     * supported.
     *
     * @param typeName
     *            a string describing a base type.
     * @return the BaseType the string describes.
     */
    public static BaseType parse(String typeName) {
        // Upper-casing first makes the match case-insensitive, so "uint8" and "Uint8" both parse
        // to UINT8; a null name throws NullPointerException here.
        typeName = typeName.toUpperCase();
        if (typeName.equals(BaseType.BOOLEAN.getName())) {
            return BaseType.BOOLEAN;
        }
        else if (typeName.equals(BaseType.UINT8.getName())) {
            return BaseType.UINT8;
        }
        else if (typeName.equals(BaseType.INT8.getName())) {
            return BaseType.INT8;
        }
        else if (typeName.equals(BaseType.UINT16.getName())) {
            return BaseType.UINT16;
        }
        else if (typeName.equals(BaseType.INT16.getName())) {
            return BaseType.INT16;
        }
        else if (typeName.equals(BaseType.UINT32.getName())) {
            return BaseType.UINT32;
        }
        else if (typeName.equals(BaseType.INT32.getName())) {
            return BaseType.INT32;
        }
        else if (typeName.equals(BaseType.INT64.getName())) {
            return BaseType.INT64;
        }
        else if (typeName.equals(BaseType.FLOAT.getName())) {
            return BaseType.FLOAT;
        }
        else if (typeName.equals(BaseType.DOUBLE.getName())) {
            return BaseType.DOUBLE;
        }
        // "INT" is accepted as an alias of INT32
        else if (typeName.equals("INT")) {
            return BaseType.INT32;
        }
        // Sets cannot yet be decoded
        else {
            // Any name not matched above, including an empty string, ends here.
            throw new RuntimeException("wrong type name '" + typeName + "' (sets cannot be decoded).");
        }
    }

    /**
     * Returns the size of this base type, i.e. how much memory a value will take.
     */
    @Override
    public int getByteSize() {
        // Signed and unsigned types of the same width share a size; BOOLEAN takes a full byte,
        // matching the single byte CBoolean.toBytes returns.
        switch (this) {

            case UINT8:
                return 1;

            case INT8:
                return 1;

            case UINT16:
                return 2;

            case INT16:
                return 2;

            case UINT32:
                return 4;

            case INT32:
                return 4;

            case INT64:
                return 8;

            case FLOAT:
                return 4;

            case DOUBLE:
                return 8;

            case BOOLEAN:
                return 1;

            // Reached only if a constant is added to the enum without a case here.
            default:
                throw new IllegalStateException("unknown base type " + toString());

        }
    }

    @Override
    public int getTypeCode() {
        // Inverse of baseTypeForTypeCode, so the enum declaration order and the BASETYPES array
        // must stay aligned.
        return ordinal() + 1;
    }

    @Override
    public int getSize() {
        return 1;
    }

    /**
     * For each base type all bit patterns are made unique so that a set of base types can be
     * represented as bit pattern of an int. These patterns can be easily checked with binary AND
     * operation.
     */
    @Override
    public int getBitCodePattern() {
        // One bit per constant: UINT8 is 0x001, INT8 0x002, up to BOOLEAN at 0x200; ten constants
        // fit easily in an int.
        return 0x01 << ordinal();
    }

    @Override
    public boolean contradicts(final Type other) {
        // True when the two types share no bit, e.g. INT32 against a Type whose pattern lacks bit
        // 5.
        if ((getBitCodePattern() & other.getBitCodePattern()) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean match(final Type other) {
        // Exact opposite of contradicts: any shared bit counts as a match, so a Type whose pattern
        // has several bits matches each base type it contains.
        if ((getBitCodePattern() & other.getBitCodePattern()) != 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public BaseType toBestFitBaseType() {
        return this;
    }

    @Override
    public String getName() {
        return name();
    }
}
