/*
 * Holds BigInteger bounds for signed and unsigned integers of 8, 16, 24, 32, 40 and 64 bits. It
 * also holds the 2^n span of each width, so that, for example, -1 plus COMPLEMENT_8_BIT gives 255,
 * which equals MAX_UINT8.
 */
package com.obbebex.tessy.tdb.impl;

import java.math.BigInteger;

public class TDBBigIntegerHelper {
	/**
	 * Each complement takes the first 2·k hex digits of this string and adds one. For example,
	 * "ff" is 255, and adding one gives 256.
	 */
	private final static String byteString = "ffffffffffffffff";

	/** BigInteger complement of 8Bit integers. 2^8 
	 */
	
	public static final BigInteger COMPLEMENT_8_BIT = (
			new BigInteger(byteString.substring(0, 2), 16)
			).add(BigInteger.ONE);
	/** BigInteger complement of 16Bit integers. 2^16 
	 */
	public static final BigInteger COMPLEMENT_16_BIT = (
			new BigInteger(byteString.substring(0, 4), 16)
			).add(BigInteger.ONE);
	/** BigInteger complement of 24Bit integers. 2^24
	 */
	public static final BigInteger COMPLEMENT_24_BIT = (
			new BigInteger(byteString.substring(0, 6), 16)
			).add(BigInteger.ONE);
	/** BigInteger complement of 32Bit integers. 2^32 
	 */
	public static final BigInteger COMPLEMENT_32_BIT = (
			new BigInteger(byteString.substring(0, 8), 16)
			).add(BigInteger.ONE);
	/** BigInteger complement of 40Bit integers. 2^40
	 */
	public static final BigInteger COMPLEMENT_40_BIT = (
			new BigInteger(byteString.substring(0, 10), 16)
			).add(BigInteger.ONE);
	/** BigInteger complement of 64Bit integers. 2^64
	 */
	public static final BigInteger COMPLEMENT_64_BIT = (
			new BigInteger(byteString.substring(0, 16), 16)
			).add(BigInteger.ONE);
	

	// Unsigned integers - max. values
	public static final BigInteger MAX_UINT8  = new BigInteger("00000000000000FF", 16);
	/**
	 * Leading zeros do not change the parsed value, so this is 65535, one less than
	 * COMPLEMENT_16_BIT.
	 */
	public static final BigInteger MAX_UINT16 = new BigInteger("000000000000FFFF", 16);
	public static final BigInteger MAX_UINT24 = new BigInteger("0000000000FFFFFF", 16);
	public static final BigInteger MAX_UINT32 = new BigInteger("00000000FFFFFFFF", 16);
	public static final BigInteger MAX_UINT40 = new BigInteger("000000FFFFFFFFFF", 16);
	public static final BigInteger MAX_UINT64 = new BigInteger("FFFFFFFFFFFFFFFF", 16);
	

	// Signed integers - min values
	public static final BigInteger MIN_INT8  = new BigInteger("0000000000000080", 16).negate();
	/**
	 * The minimum is built as the negated magnitude, so 0x8000 becomes -32768.
	 */
	public static final BigInteger MIN_INT16 = new BigInteger("0000000000008000", 16).negate();
	public static final BigInteger MIN_INT24 = new BigInteger("0000000000800000", 16).negate();
	public static final BigInteger MIN_INT32 = new BigInteger("0000000080000000", 16).negate();
	public static final BigInteger MIN_INT40 = new BigInteger("0000008000000000", 16).negate();
	/**
	 * This gives -2^63. The unsigned hex magnitude is parsed as a BigInteger, so it does not have
	 * to fit into a long.
	 */
	public static final BigInteger MIN_INT64 = new BigInteger("8000000000000000", 16).negate();
	// Signed integers - max. values
	public static final BigInteger MAX_INT8  = new BigInteger("000000000000007F", 16);
	/**
	 * This is 32767, one below the magnitude of MIN_INT16, so each signed range has one more
	 * negative value than positive.
	 */
	public static final BigInteger MAX_INT16 = new BigInteger("0000000000007FFF", 16);
	public static final BigInteger MAX_INT24 = new BigInteger("00000000007FFFFF", 16);
	public static final BigInteger MAX_INT32 = new BigInteger("000000007FFFFFFF", 16);
	public static final BigInteger MAX_INT40 = new BigInteger("0000007FFFFFFFFF", 16);
	/**
	 * This equals Long.MAX_VALUE, 2^63 - 1.
	 */
	public static final BigInteger MAX_INT64 = new BigInteger("7FFFFFFFFFFFFFFF", 16);
	

}
