/*
 * Binary-literal data for CheckValue: every input is a 0b literal that fits its type's width. NONE
 * and BINARY are expected to echo the bit pattern. DECIMAL reads it as unsigned for the UINT types
 * and as two's complement for INT8, CHAR and the other signed types; for example, 0b11111111 as
 * UINT8 is 255 and 0b10000000 as INT8 is -128. Extra tests cover leading zeros, 3-bit fields and X
 * wildcards.
 */
package com.obbebex.tessy.tdb.impl.checkvalue;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.tdb.impl.CheckValue;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode;

import org.junit.Test;

public class TestSignedBinary extends CheckValue {

	@Override
	protected TDEASTAbstractNode.TDEASTNodeType getNodeType() {
		return TDEASTAbstractNode.TDEASTNodeType.BIN_VALUE;
	}

	@Override
	protected String[] getValuesForUInt8() {
		return values("0b11111111", "0b11111111", "255", "0xFF", "0b11111111");
	}

	@Override
	protected String[] getValuesForUInt16() {
		return values("0b1000000000000000", "0b1000000000000000", "32768", "0x8000", "0b1000000000000000");
	}

	@Override
	protected String[] getValuesForWChar() {
		return values("0b1111111111111110", "0b1111111111111110", "65534", "0xFFFE", "0b1111111111111110");
	}

	@Override
	protected String[] getValuesForBitWord() {
		return values("0b1111111111111101", "0b1111111111111101", "65533", "0xFFFD", "0b1111111111111101");
	}

	@Override
	protected String[] getValuesForUInt24() {
		return values("0b100000000000000000000001", "0b100000000000000000000001", "8388609", "0x800001",
				"0b100000000000000000000001");
	}

	@Override
	protected String[] getValuesForUInt32() {
		return values("0b10101010101010101010101010101010", "0b10101010101010101010101010101010", "2863311530",
				"0xAAAAAAAA", "0b10101010101010101010101010101010");
	}

	@Override
	protected String[] getValuesForUInt40() {
		return values("0b1111111111111111111111111111111111111111", "0b1111111111111111111111111111111111111111",
				"1099511627775", "0xFFFFFFFFFF", "0b1111111111111111111111111111111111111111");
	}

	@Override
	protected String[] getValuesForUInt64() {
		return values("0b1000111110001111000011110000101010001111100011110000111100001010",
				"0b1000111110001111000011110000101010001111100011110000111100001010", "10344503407125925642",
				"0x8F8F0F0A8F8F0F0A",
				"0b1000111110001111000011110000101010001111100011110000111100001010");
	}

	@Override
	protected String[] getValuesForInt8() {
		// The sign bit is set, so 128 - 256 gives -128, while the hex stays 0x80.
		return values("0b10000000", "0b10000000", "-128", "0x80", "0b10000000");
	}

	@Override
	protected String[] getValuesForChar() {
		// CHAR is expected to read as signed: 0b11111011 is 251, and 251 - 256 = -5.
		return values("0b11111011", "0b11111011", "-5", "0xFB", "0b11111011");
	}

	@Override
	protected String[] getValuesForInt16() {
		return values("0b1000000010000000", "0b1000000010000000", "-32640", "0x8080", "0b1000000010000000");
	}

	@Override
	protected String[] getValuesForInt24() {
		return values("0b100000001000100000001000", "0b100000001000100000001000", "-8353784", "0x808808",
				"0b100000001000100000001000");
	}

	@Override
	protected String[] getValuesForInt32() {
		return values("0b11111111000000001111111100000000", "0b11111111000000001111111100000000", "-16711936",
				"0xFF00FF00",
				"0b11111111000000001111111100000000");
	}

	@Override
	protected String[] getValuesForInt40() {
		// The pattern is 2^40 - 3, which read as signed over 40 bits is -3.
		return values("0b1111111111111111111111111111111111111101", "0b1111111111111111111111111111111111111101", "-3",
				"0xFFFFFFFFFD",
				"0b1111111111111111111111111111111111111101");
	}

	@Override
	protected String[] getValuesForInt64() {
		return values("0b1000000010000000100000001000000010000000100000001000000010000000",
				"0b1000000010000000100000001000000010000000100000001000000010000000",
				"-9187201950435737472", "0x8080808080808080",
				"0b1000000010000000100000001000000010000000100000001000000010000000");
	}

	@Override
	protected String[] getValuesForBoolean() {
		return values("0b1", "0b1", "1", "0x1", "0b1");
	}

	@Override
	protected String[] getValuesForBit() {
		return values("0b1", "0b1", "1", "0x1", "0b1");
	}

	@Override
	protected String[] getValuesWithLeadingZerosForUInt8() {
		// The input has 12 digits; NONE and BINARY are expected to drop the four leading zeros,
		// leaving the 8-digit 0b10000000 = 128.
		return values("0b000010000000", "0b10000000", "128", "0x80", "0b10000000");
	}

	@Override
	protected String[] getValuesWithLeadingZerosForInt8() {
		// Leading zeros are trimmed to 0b10001000 = 136, and as a signed byte 136 - 256 = -120.
		return values("0b0010001000", "0b10001000", "-120", "0x88", "0b10001000");
	}

	@Override
	protected String[] getValuesForUInt8BitField() {
		// With width 3, 0b101 is 5 and is unsigned, so no sign applies.
		return values("0b101", "0b101", "5", "0x5", "0b101");
	}

	@Override
	protected String[] getValuesForInt8BitField() {
		// Over 3 bits the top bit of 0b110 is set, so 6 - 8 = -2. The hex is expected as 0x6,
		// without sign extension to eight bits.
		return values("0b110", "0b110", "-2", "0x6", "0b110");
	}

	@Override
	protected int getSizeForUInt8BitField() {
		return 3;
	}

	@Override
	protected int getSizeForInt8BitField() {
		return 3;
	}

	/*
	 * Test cases to verify the right processing of bit mask wildcards
	 */

	@Test
	public void testBitMaskForUInt8() {
		// An X is expected to stay in the NONE and BINARY text but count as 0 in decimal and hex.
		// Here 0b1X1X0X01 becomes 10100001 = 128 + 32 + 1 = 161 = 0xA1.
		checkValues(IFType.UINT8,
				values("0b1X1X0X01", "0b1X1X0X01", "161", "0xA1", "0b1X1X0X01"));
	}

	@Test
	public void testBitMaskForInt8() {
		// With each X as 0 the bits are 10011010 = 154, and as INT8 154 - 256 = -102, hex 0x9A.
		checkValues(IFType.INT8,
				values("0b10011X1X", "0b10011X1X", "-102", "0x9A", "0b10011X1X"));
	}
}
