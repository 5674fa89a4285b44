/*
 * Decimal inputs below each type's range, expected to clamp to that type's minimum rather than
 * wrap. Unsigned types, BOOLEAN and BIT are all expected to give 0; signed types give their most
 * negative value. For example, INT8 -129 gives -128, where wrapping would give 127. Hex and binary
 * outputs are padded to the type or field width.
 */
package com.obbebex.tessy.tdb.impl.checkvalue;

import com.obbebex.tessy.tdb.impl.CheckValue;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode;

public class TestSignedDecimalOutOfRange extends CheckValue {

	@Override
	protected TDEASTAbstractNode.TDEASTNodeType getNodeType() {
		return TDEASTAbstractNode.TDEASTNodeType.INT_VALUE;
	}

	@Override
	protected String[] getValuesForUInt8() {
		// Any negative input to an unsigned type clamps to 0, shown as eight zero bits for UINT8.
		return values("-1", "0", "0", "0x00", "0b00000000");
	}

	@Override
	protected String[] getValuesForUInt16() {
		return values("-234567", "0", "0", "0x0000", "0b0000000000000000");
	}

	@Override
	protected String[] getValuesForWChar() {
		return values("-2", "0", "0", "0x0000", "0b0000000000000000");
	}

	@Override
	protected String[] getValuesForBitWord() {
		return values("-32768", "0", "0", "0x0000", "0b0000000000000000");
	}

	@Override
	protected String[] getValuesForUInt24() {
		return values("-3", "0", "0", "0x000000", "0b000000000000000000000000");
	}

	@Override
	protected String[] getValuesForUInt32() {
		// Even a value below the 32-bit signed range clamps to 0 rather than failing.
		return values("-2147483649", "0", "0", "0x00000000", "0b00000000000000000000000000000000");
	}

	@Override
	protected String[] getValuesForUInt40() {
		return values("-1", "0", "0", "0x0000000000", "0b0000000000000000000000000000000000000000");
	}

	@Override
	protected String[] getValuesForUInt64() {
		// The input exceeds 64 bits in magnitude, yet the expected result is still 0.
		return values("-999999999999999999999999999999", "0", "0", "0x0000000000000000",
				"0b0000000000000000000000000000000000000000000000000000000000000000");
	}

	@Override
	protected String[] getValuesForInt8() {
		return values("-129", "-128", "-128", "0x80", "0b10000000");
	}

	@Override
	protected String[] getValuesForChar() {
		// CHAR is expected to share INT8's range, so -512 clamps to -128 = 0x80.
		return values("-512", "-128", "-128", "0x80", "0b10000000");
	}

	@Override
	protected String[] getValuesForInt16() {
		return values("-40000", "-32768", "-32768", "0x8000", "0b1000000000000000");
	}

	@Override
	protected String[] getValuesForInt24() {
		// The INT24 minimum is -2^23 = -8388608 = 0x800000.
		return values("-2000000000", "-8388608", "-8388608", "0x800000", "0b100000000000000000000000");
	}

	@Override
	protected String[] getValuesForInt32() {
		return values("-2147483649", "-2147483648", "-2147483648", "0x80000000", "0b10000000000000000000000000000000");
	}

	@Override
	protected String[] getValuesForInt40() {
		// The INT40 minimum is -2^39 = -549755813888, two above the input.
		return values("-549755813890", "-549755813888", "-549755813888", "0x8000000000",
				"0b1000000000000000000000000000000000000000");
	}

	@Override
	protected String[] getValuesForInt64() {
		return values("-999999999999999999999999999999999", "-9223372036854775808", "-9223372036854775808",
				"0x8000000000000000", "0b1000000000000000000000000000000000000000000000000000000000000000");
	}

	@Override
	protected String[] getValuesForBoolean() {
		// BOOLEAN and BIT are 1 bit wide, so the clamped 0 prints as 0x0 and 0b0.
		return values("-1", "0", "0", "0x0", "0b0");
	}

	@Override
	protected String[] getValuesForBit() {
		return values("-1234", "0", "0", "0x0", "0b0");
	}

	@Override
	protected String[] getValuesWithLeadingZerosForUInt8() {
		return values("-001", "0", "0", "0x00", "0b00000000");
	}

	@Override
	protected String[] getValuesWithLeadingZerosForInt8() {
		// The leading zeros are ignored, and the remaining -129 then clamps to -128.
		return values("-0000129", "-128", "-128", "0x80", "0b10000000");
	}

	@Override
	protected String[] getValuesForUInt8BitField() {
		// Over 6 unsigned bits the input clamps to 0, giving six binary digits; the hex is
		// expected as 0x00.
		return values("-1", "0", "0", "0x00", "0b000000");
	}

	@Override
	protected String[] getValuesForInt8BitField() {
		// The signed 6-bit minimum is -2^5 = -32, so -33 clamps to -32 = 0x20 = 0b100000.
		return values("-33", "-32", "-32", "0x20", "0b100000");
	}

	@Override
	protected int getSizeForUInt8BitField() {
		return 6;
	}

	@Override
	protected int getSizeForInt8BitField() {
		return 6;
	}
}
