/*
 * Decimal INT_VALUE inputs, all negative and within range for the signed types; every unsigned
 * hook, plus BOOLEAN and BIT, returns null, so those tests are skipped. NONE and DECIMAL are
 * expected to echo the number. HEXADECIMAL and BINARY give its two's complement padded to the
 * type's width; for example, INT16 -32767 becomes 65536 - 32767 = 32769 = 0x8001.
 */
package com.obbebex.tessy.tdb.impl.checkvalue;

import com.obbebex.tessy.tdb.impl.CheckValue;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode;

public class TestSignedDecimal extends CheckValue {

	@Override
	protected TDEASTAbstractNode.TDEASTNodeType getNodeType() {
		return TDEASTAbstractNode.TDEASTNodeType.INT_VALUE;
	}

	@Override
	protected String[] getValuesForUInt8() {
		// A null makes CheckValue.checkValues return early, so this type is not tested here.
		return null;
	}

	@Override
	protected String[] getValuesForUInt16() {
		return null;
	}

	@Override
	protected String[] getValuesForWChar() {
		return null;
	}

	@Override
	protected String[] getValuesForBitWord() {
		return null;
	}

	@Override
	protected String[] getValuesForUInt24() {
		return null;
	}

	@Override
	protected String[] getValuesForUInt32() {
		return null;
	}

	@Override
	protected String[] getValuesForUInt40() {
		return null;
	}

	@Override
	protected String[] getValuesForUInt64() {
		return null;
	}

	@Override
	protected String[] getValuesForInt8() {
		return values("-128",
				"-128",
				"-128",
				"0x80",
				"0b10000000");
	}

	@Override
	protected String[] getValuesForChar() {
		// For CHAR, 256 - 2 = 254 = 0xFE.
		return values("-2",
				"-2",
				"-2",
				"0xFE",
				"0b11111110");
	}

	@Override
	protected String[] getValuesForInt16() {
		return values("-32767",
				"-32767",
				"-32767",
				"0x8001",
				"0b1000000000000001");
	}

	@Override
	protected String[] getValuesForInt24() {
		return values("-1",
				"-1",
				"-1",
				"0xFFFFFF",
				"0b111111111111111111111111");
	}

	@Override
	protected String[] getValuesForInt32() {
		return values("-8",
				"-8",
				"-8",
				"0xFFFFFFF8",
				"0b11111111111111111111111111111000");
	}

	@Override
	protected String[] getValuesForInt40() {
		return values("-3",
				"-3",
				"-3",
				"0xFFFFFFFFFD",
				"0b1111111111111111111111111111111111111101");
	}

	@Override
	protected String[] getValuesForInt64() {
		// This is the smallest 64-bit value, so its pattern is a single 1 followed by 63 zeros.
		return values("-9223372036854775808",
				"-9223372036854775808",
				"-9223372036854775808",
				"0x8000000000000000",
				"0b1000000000000000000000000000000000000000000000000000000000000000");
	}

	@Override
	protected String[] getValuesForBoolean() {
		return null;
	}

	@Override
	protected String[] getValuesForBit() {
		return null;
	}

	@Override
	protected String[] getValuesWithLeadingZerosForUInt8() {
		return null;
	}

	@Override
	protected String[] getValuesWithLeadingZerosForInt8() {
		// The leading zero is expected to vanish from NONE, leaving -8, which as a byte is 0xF8.
		return values("-08", "-8", "-8", "0xF8", "0b11111000");
	}

	@Override
	protected String[] getValuesForUInt8BitField() {
		return null;
	}

	@Override
	protected String[] getValuesForInt8BitField() {
		// With width 4, -2 becomes 16 - 2 = 14 = 0xE, with four binary digits and one hex digit.
		return values("-2", "-2", "-2", "0xE", "0b1110");
	}

	@Override
	protected int getSizeForUInt8BitField() {
		// This width is never used, since the UINT8 bit-field hook returns null.
		return 4;
	}

	@Override
	protected int getSizeForInt8BitField() {
		return 4;
	}
}
