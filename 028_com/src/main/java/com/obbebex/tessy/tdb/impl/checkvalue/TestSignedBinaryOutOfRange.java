/*
 * Binary inputs longer than their type's width. Every expected output keeps only the lowest width
 * bits, and the NONE and BINARY text keeps exactly width digits, zero-padded where needed. DECIMAL
 * interprets those kept bits as unsigned or signed as the type dictates. For example, 9-bit
 * 0b110000000 as UINT8 keeps 10000000 = 128.
 */
package com.obbebex.tessy.tdb.impl.checkvalue;

import com.obbebex.tessy.tdb.impl.CheckValue;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode;

public class TestSignedBinaryOutOfRange extends CheckValue {

	@Override
	protected TDEASTAbstractNode.TDEASTNodeType getNodeType() {
		return TDEASTAbstractNode.TDEASTNodeType.BIN_VALUE;
	}

	@Override
	protected String[] getValuesForUInt8() {
		return values("0b110000000", "0b10000000", "128", "0x80", "0b10000000");
	}

	@Override
	protected String[] getValuesForUInt16() {
		// Seventeen bits with only the top one set keep sixteen zeros. The expected text stays
		// padded to full width: sixteen binary digits and four hex digits, 0x0000.
		return values("0b10000000000000000", "0b0000000000000000", "0", "0x0000", "0b0000000000000000");
	}

	@Override
	protected String[] getValuesForWChar() {
		return values("0b11111111111111111111", "0b1111111111111111", "65535", "0xFFFF", "0b1111111111111111");
	}

	@Override
	protected String[] getValuesForBitWord() {
		// The low 16 bits are 0...01 = 1, rendered with padding as 0x0001.
		return values("0b10000000000000001", "0b0000000000000001", "1", "0x0001", "0b0000000000000001");
	}

	@Override
	protected String[] getValuesForUInt24() {
		return values("0b1100010001000100000000000", "0b100010001000100000000000", "8947712", "0x888800",
				"0b100010001000100000000000");
	}

	@Override
	protected String[] getValuesForUInt32() {
		return values("0b110000000000000001000000000000000", "0b10000000000000001000000000000000", "2147516416",
				"0x80008000",
				"0b10000000000000001000000000000000");
	}

	@Override
	protected String[] getValuesForUInt40() {
		// The input has 45 digits; the low 40 end in ...10, giving 2, padded to ten hex digits.
		return values("0b100100000000000000000000000000000000000000010", "0b0000000000000000000000000000000000000010",
				"2", "0x0000000002",
				"0b0000000000000000000000000000000000000010");
	}

	@Override
	protected String[] getValuesForUInt64() {
		return values("0b11111111111111111111111111111111111111111111111111111111111111111",
				"0b1111111111111111111111111111111111111111111111111111111111111111", "18446744073709551615",
				"0xFFFFFFFFFFFFFFFF",
				"0b1111111111111111111111111111111111111111111111111111111111111111");
	}

	@Override
	protected String[] getValuesForInt8() {
		// The low 8 bits of 0b1010000000 are 10000000, which as signed is -128.
		return values("0b1010000000", "0b10000000", "-128", "0x80", "0b10000000");
	}

	@Override
	protected String[] getValuesForChar() {
		// The low 8 bits of 0b111110000 are 11110000 = 240, and 240 - 256 = -16.
		return values("0b111110000", "0b11110000", "-16", "0xF0", "0b11110000");
	}

	@Override
	protected String[] getValuesForInt16() {
		return values("0b111000000010000000", "0b1000000010000000", "-32640", "0x8080", "0b1000000010000000");
	}

	@Override
	protected String[] getValuesForInt24() {
		return values("0b1111111100001111000011110000", "0b111100001111000011110000", "-986896", "0xF0F0F0",
				"0b111100001111000011110000");
	}

	@Override
	protected String[] getValuesForInt32() {
		return values("0b110000000000000000000000000000000", "0b10000000000000000000000000000000", "-2147483648",
				"0x80000000", "0b10000000000000000000000000000000");
	}

	@Override
	protected String[] getValuesForInt40() {
		return values("0b101000100010001000100010001000100010001011", "0b1000100010001000100010001000100010001011",
				"-513105426293", "0x888888888B", "0b1000100010001000100010001000100010001011");
	}

	@Override
	protected String[] getValuesForInt64() {
		return values("0b10001000100001000001100010000000000110001000000000011000100010100001",
				"0b1000100001000001100010000000000110001000000000011000100010100001",
				"-8628465870907012959", "0x88418801880188A1",
				"0b1000100001000001100010000000000110001000000000011000100010100001");
	}

	@Override
	protected String[] getValuesForBoolean() {
		// BOOLEAN and BIT keep one bit: 0b100101 and 0b1101 both end in 1.
		return values("0b100101", "0b1", "1", "0x1", "0b1");
	}

	@Override
	protected String[] getValuesForBit() {
		return values("0b1101", "0b1", "1", "0x1", "0b1");
	}

	@Override
	protected String[] getValuesWithLeadingZerosForUInt8() {
		// Leading zeros and overflow together: the last 8 of the 13 digits are 10000001 = 129.
		return values("0b0000110000001", "0b10000001", "129", "0x81", "0b10000001");
	}

	@Override
	protected String[] getValuesWithLeadingZerosForInt8() {
		// The last 8 digits are 10000101 = 133, and as signed 133 - 256 = -123.
		return values("0b0010010000101", "0b10000101", "-123", "0x85", "0b10000101");
	}

	@Override
	protected String[] getValuesForUInt8BitField() {
		// With width 2, 0b110 keeps 10 = 2.
		return values("0b110", "0b10", "2", "0x2", "0b10");
	}

	@Override
	protected String[] getValuesForInt8BitField() {
		// The low 2 bits of 0b10111 are 11 = 3. As a signed 2-bit field that is 3 - 4 = -1, while
		// hex stays 0x3.
		return values("0b10111", "0b11", "-1", "0x3", "0b11");
	}

	@Override
	protected int getSizeForUInt8BitField() {
		// These widths differ from TestSignedBinary's 3 because the data above is built for 2-bit
		// fields.
		return 2;
	}

	@Override
	protected int getSizeForInt8BitField() {
		return 2;
	}
}
