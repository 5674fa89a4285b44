package com.zalnezo.tpt.base.typesandconsts;

import org.apache.log4j.Logger;

/**
 * This is the basic class for all constant needs in TPT. All constants (typed 
 * and untyped) can be instantiated with the help of this class. It supports the 
 * data types for scalars (unsigned and signed) and all transformations between 
 * these. It also contains some helper methods and static functions for 
 * big endian conversions.
 * 
 */
public abstract class Const {

	private static final Logger logger = Logger.getLogger(Const.class);

	/**
	 * Create a typed constant from its doubleValue.
	 * 
	 * @param value
	 *            The doubleValue
	 * @param newType
	 *            for the constant
	 * @return specific typed Const for the value, or the default constant of the type if the value is out of its limits
	 */
	public static Const create(double value, BaseType newType) {
	  try {
  		switch(newType) {
  			// The (long) cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3 for
  			// every integer type. NaN becomes 0, and infinities clamp to Long.MIN_VALUE or
  			// Long.MAX_VALUE before the range check.
  			case INT8   : return new CInt8((long) value);
  			case UINT8  : return new CUInt8((long) value);
  			case INT16  : return new CInt16((long) value);
  			case UINT16 : return new CUInt16((long) value);
  			case INT32  : return new CInt32((long) value);        
  			case UINT32 : return new CUInt32((long) value);
  			case INT64  : return new CInt64((long) value);
  			// Narrowing to float may round the value or turn a large double into infinity.
  			case FLOAT  : return new CFloat((float) value);
  			case DOUBLE : return new CDouble(value);
  			case BOOLEAN: {
  			  // Truncation happens before the zero test, so 0.5 and -0.9 both give false.
  			  long l = (long)value;
  			  return (l != 0) ? new CBoolean(true) : new CBoolean(false);
  			}
  			// Every BaseType without an explicit case ends here; a new enum constant needs its own
  			// case.
  			default: throw new IllegalStateException("Unsupported type " + newType);
  		}
    } catch(OutOfLimitsException e) {
      logger.debug("OutOfLimitsException during type change. Returning default value of BaseType", e);
      return getDefaultConstFor(newType);
    }
	}
	
	/**
	 * Create a typed constant from its long value.
	 * 
	 * @param value
	 *            The long value
	 * @param newType
	 *            for the constant
	 * @return specific typed Const for the value, or the default constant of the type if the value is out of its limits
	 */
  public static Const create(long value, BaseType newType) {
    try {
      switch(newType) {
        case INT8   : return new CInt8(value);
        case UINT8  : return new CUInt8(value);
        case INT16  : return new CInt16(value);
        case UINT16 : return new CUInt16(value);
        case INT32  : return new CInt32(value);        
        case UINT32 : return new CUInt32(value);
        case INT64  : return new CInt64(value);
        // Long values beyond 2^24 in magnitude may lose precision as float.
        case FLOAT  : return new CFloat(value);
        case DOUBLE : return new CDouble(value);
        case BOOLEAN: {
          return (value != 0) ? new CBoolean(true) : new CBoolean(false);
        }
        default: throw new IllegalStateException("Unsupported type " + newType);
  		}
    } catch(OutOfLimitsException e) {
      logger.debug("OutOfLimitsException during type change. Returning default value of BaseType", e);
      return getDefaultConstFor(newType);
    }
  }

	  /**
	   * returns the constant as string, including its type in brackets. 
	   */
	public abstract String toTypedString();

	/** 
	   * returns the constant as string. 
	   */
	public abstract String toString();

	/**
	 * returns a byte array representing the constant as bit-codes.
	 */
	public abstract byte[] toBytes();

  /**
   * converts the const to the desired target type if possible.
   * @return a const of the desired target type representing the value of the
   *         const and <b>not</b> the bit codes of the constant.
   */
	public abstract Const castTo(BaseType targetType);
	
	/**
	 * 
	 * @return The type of the constant.
	 */
	public abstract BaseType getType();

  /**
   * Parse the text and return a Const based on the given basetype.
   * 
   * @param text
   *          String that will be parsed.
   * @param t
   *          The requested basetype for the constant that will be returned.
   * @return Constant that has been parsed.
   * @throws NumberFormatException
   *           if the number could not be parsed from the given string.
   * @throws OutOfLimitsException
   *           if number is out of limits of the specified type.
   */
	public static Const parse(String text, BaseType t) throws NumberFormatException, OutOfLimitsException {
		// Boolean text is matched case-insensitively without trimming. Any other text, such as
		// "1", falls through, parses as a number and reaches the final throw, because BOOLEAN has
		// no integer branch.
		if (t.equals(BaseType.BOOLEAN)) {
			if (text.equalsIgnoreCase("true"))
				return new CBoolean(true);
			if (text.equalsIgnoreCase("false"))
				return new CBoolean(false);
		}
		// Floating types are trimmed before parsing; integer text below is not, so " 5" fails
		// there.
		if (t.equals(BaseType.FLOAT))
			return new CFloat(Float.parseFloat(text.trim()));
		if (t.equals(BaseType.DOUBLE))
			return new CDouble(Double.parseDouble(text.trim()));

    long val;
    // Hex is accepted with "0x", "+0x" or "-0x", in lowercase "x" only; e.g. "-0x80" gives -128.
    // The range check is left to the typed constructors.
    if (text.startsWith("0x")) {
      val = Long.parseLong(text.substring(2), 16);
    } else if (text.startsWith("+0x")) {
      val = Long.parseLong(text.substring(3), 16);
    } else if (text.startsWith("-0x")) {
      val = -Long.parseLong(text.substring(3), 16);
    } else {
      val = Long.parseLong(text, 10);
    }
    
		// Each constructor throws OutOfLimitsException when val is outside its type's range.
		if (t.equals(BaseType.INT8))
			return new CInt8(val);
		if (t.equals(BaseType.INT16))
			return new CInt16(val);
		if (t.equals(BaseType.INT32))
			return new CInt32(val);
		if (t.equals(BaseType.INT64))
			return new CInt64(val);
		if (t.equals(BaseType.UINT8))
			return new CUInt8(val);
		if (t.equals(BaseType.UINT16))
			return new CUInt16(val);
		if (t.equals(BaseType.UINT32))
			return new CUInt32(val);

		// Reached for BOOLEAN text other than true/false and for any BaseType not listed above.
		throw new NumberFormatException("wrong const format in '" + text + "' for type " + t + ".");
	}

	/**
	 * Create a Const of the given basetype with the value 0. 
	 * @param t the required basetye
	 * @return A const with the given basetype and value 0.
	 */
  public static Const getDefaultConstFor(BaseType t) {
    // Zero fits every listed type, so the checked exception is not expected here and is rethrown
    // unchecked.
    try {
      if (t.equals(BaseType.BOOLEAN))
        return new CBoolean(false);
      if (t.equals(BaseType.FLOAT))
        return new CFloat(0);
      if (t.equals(BaseType.DOUBLE))
        return new CDouble(0);
      if (t.equals(BaseType.INT8))
        return new CInt8(0);
      if (t.equals(BaseType.INT16))
        return new CInt16(0);
      if (t.equals(BaseType.INT32))
        return new CInt32(0);
      if (t.equals(BaseType.INT64))
        return new CInt64(0);
      if (t.equals(BaseType.UINT8))
        return new CUInt8(0);
      if (t.equals(BaseType.UINT16))
        return new CUInt16(0);
      if (t.equals(BaseType.UINT32))
        return new CUInt32(0);

    } catch (OutOfLimitsException e) {
      throw new RuntimeException(e);
    }
    // A type not listed above is reported as a NumberFormatException, not as an
    // IllegalStateException as in create.
    throw new NumberFormatException("wrong const format type '" + t + "'.");
  }

	/**
	 * 
	 * @return a double value that represents the value of the constant as number resp. boolean.
	 */
	public abstract double toDouble();

	
	/**
	 * Abstract base class for all long values with width 8 bit.
	 */
	public static abstract class Width8 extends Const {
	}

  /**
   * Abstract base class for all long values with width 16 bit.
   */
  public static abstract class Width16 extends Const {
  }

	/**
   * Abstract base class for all long values with width 32 bit.
	 */
  public static abstract class Width32 extends Const {
  }

	/**
   * Abstract base class for all long values with width 64 bit.
	 */
  public static abstract class Width64 extends Const {
  }

// ////////////////////////////////////////////////////////////////////////////
//   Utility methods
// ////////////////////////////////////////////////////////////////////////////

	/** pack a long value to an 8bytes byte-array according to the bigEndian machine format */
	public static byte[] to8Bytes(long value) {
		// Most significant byte first, e.g. 0x0102030405060708L gives {01,02,...,08}.
		byte[] result = new byte[8];
		result[0] = (byte) ((value >> 56) & 0xffL);
		result[1] = (byte) ((value >> 48) & 0xffL);
		result[2] = (byte) ((value >> 40) & 0xffL);
		result[3] = (byte) ((value >> 32) & 0xffL);
		result[4] = (byte) ((value >> 24) & 0xffL);
		result[5] = (byte) ((value >> 16) & 0xffL);
		result[6] = (byte) ((value >> 8) & 0xffL);
		result[7] = (byte) ((value >> 0) & 0xffL);
		return result;
	}

  /** pack a long value to an 4bytes byte-array according to the bigEndian machine format */
	public static byte[] to4Bytes(long value) {
		byte[] result = new byte[4];
		// Only the low 32 bits are kept; higher bits of value are dropped without error.
		result[0] = (byte) ((value >> 24) & 0xffL);
		result[1] = (byte) ((value >> 16) & 0xffL);
		result[2] = (byte) ((value >> 8) & 0xffL);
		result[3] = (byte) ((value >> 0) & 0xffL);
		return result;
	}

	/** pack a long value to an 2bytes byte-array according to the bigEndian machine format */
	public static byte[] to2Bytes(long value) {
		byte[] result = new byte[2];
		// Only the low 16 bits are kept, e.g. 0x12345 gives {0x23, 0x45}.
		result[0] = (byte) ((value >> 8) & 0xffL);
		result[1] = (byte) ((value >> 0) & 0xffL);
		return result;
	}

	/** pack a long value to an 1bytes byte-array according to the bigEndian machine format */
	public static byte[] to1Bytes(long value) {
		byte[] result = new byte[1];
		result[0] = (byte) ((value >> 0) & 0xffL);
		return result;
	}

	/** unpack a long value from an 8bytes byte-array according to the bigEndian machine format */
	public static long from8BytesUnsigned(byte[] bytes) {
		// Java has no unsigned 64-bit type, so the unsigned and signed readings share the same bit
		// pattern.
		return from8BytesSigned(bytes);
	}

	/** unpack a long value from an 4bytes byte-array according to the bigEndian machine format */
	public static long from4BytesUnsigned(byte[] bytes) {
		long value = 0L;
		// Masking with 0xffL stops the sign extension of the byte; e.g. byte 0x80 adds 128, not
		// -128.
		value |= 0xffL & bytes[0];
		value <<= 8;
		value |= 0xffL & bytes[1];
		value <<= 8;
		value |= 0xffL & bytes[2];
		value <<= 8;
		value |= 0xffL & bytes[3];
		return value;
	}

	/** unpack a long value from an 2bytes byte-array according to the bigEndian machine format */
	public static long from2BytesUnsigned(byte[] bytes) {
		long value = 0L;
		value |= 0xffL & bytes[0];
		value <<= 8;
		value |= 0xffL & bytes[1];
		return value;
	}

	/** unpack a long value from an 1bytes byte-array according to the bigEndian machine format */
	public static long from1BytesUnsigned(byte[] bytes) {
		long value = 0L;
		value |= 0xffL & bytes[0];
		return value;
	}

	/** unpack a long value from an 8bytes byte-array according to the bigEndian machine format */
	public static long from8BytesSigned(byte[] bytes) {
		long value = 0L;
		value |= 0xffL & bytes[0];
		value <<= 8;
		value |= 0xffL & bytes[1];
		value <<= 8;
		value |= 0xffL & bytes[2];
		value <<= 8;
		value |= 0xffL & bytes[3];
		value <<= 8;
		value |= 0xffL & bytes[4];
		value <<= 8;
		value |= 0xffL & bytes[5];
		value <<= 8;
		value |= 0xffL & bytes[6];
		value <<= 8;
		value |= 0xffL & bytes[7];
		return value;
	}

	/** unpack a long value from an 4bytes byte-array according to the bigEndian machine format */
	public static long from4BytesSigned(byte[] bytes) {
		long value = 0L;
		// The int literal 0xffffff00 widens to the long 0xffffffffffffff00. Shifting it left with
		// the bytes fills the upper bits with ones, sign-extending the result; e.g.
		// {0xff,0xff,0xff,0xfe} gives -2.
		if ((0x80 & bytes[0]) == 0x80)
			value = 0xffffff00;
		value |= 0xffL & bytes[0];
		value <<= 8;
		value |= 0xffL & bytes[1];
		value <<= 8;
		value |= 0xffL & bytes[2];
		value <<= 8;
		value |= 0xffL & bytes[3];
		return value;
	}

	/** unpack a long value from an 2bytes byte-array according to the bigEndian machine format */
	public static long from2BytesSigned(byte[] bytes) {
		long value = 0L;
		// Same sign extension as for four bytes; e.g. {0x80,0x00} gives -32768.
		if ((0x80 & bytes[0]) == 0x80)
			value = 0xffffff00;
		value |= 0xffL & bytes[0];
		value <<= 8;
		value |= 0xffL & bytes[1];
		return value;
	}

	/** unpack a long value from an 1bytes byte-array according to the bigEndian machine format */
	public static long from1BytesSigned(byte[] bytes) {
		long value = 0L;
		// After the OR, {0x80} gives -128 and {0x7f} gives 127.
		if ((0x80 & bytes[0]) == 0x80)
			value = 0xffffff00;
		value |= 0xffL & bytes[0];
		return value;
	}
	
	/**
	 * Formats the magnitude with exactly digitsnumber hex digits. Higher digits are dropped and
	 * shorter values are zero-padded, e.g. (26, 4, true) gives "+0x001a".
	 */
	public static String toHexString(long value, int digitsnumber, boolean signed) {
		assert value >= 0 || signed;
		StringBuffer buffer = new StringBuffer();
		buffer.append("0x"); // prefix; the digits are inserted behind it
		long rest = (value >= 0) ? value : -value;
		for (int i = 0; i < digitsnumber; i++) {
			byte digit = (byte) (rest & ((long)0xF));
			buffer.insert(2, Character.forDigit(digit, 16));
			rest = rest >>> 4;	// to ensure that the sign-bit would not be replicated in the process
		}
		// The sign is placed before the "0x" prefix, and only when signed is true.
		if (signed) buffer.insert(0, (value >= 0) ? '+' : '-');
		return buffer.toString();
	}
}
