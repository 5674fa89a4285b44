/*
 * Runs one literal through TDBFactoryImpl.TDBValueConverter.checkValue and checks the text it
 * returns against four expected renderings, one per IFDataFormat. Each test asks an abstract hook
 * for a five-element array and hands it, with an IFType, to checkValues. checkValues fans that
 * array out into one checkValue call per format, and each call wraps type, format and bit-field
 * size in a stub IFObject. Subclasses supply the literal kind through getNodeType and the data
 * arrays. A hook that returns null skips its test.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import test.util.IFObjectStub;

public abstract class CheckValue {

	/**
	 * One static converter serves every test of every subclass, so each checkValue call reuses the
	 * same instance.
	 */
	private static final TDBFactoryImpl.TDBValueConverter converter = new TDBFactoryImpl.TDBValueConverter();

	/**
	 * Each test is final and only pairs an IFType with its data hook; the two-argument checkValues
	 * passes size 0, so these cover plain, non-bit-field objects.
	 */
	@Test
	public final void testValueForUInt8() {
		checkValues(IFType.UINT8, getValuesForUInt8());
	}

	@Test
	public final void testValueForUInt16() {
		checkValues(IFType.UINT16, getValuesForUInt16());
	}

	@Test
	public final void testValueForWChar() {
		checkValues(IFType.WCHAR, getValuesForWChar());
	}

	@Test
	public final void testValueForBitWord() {
		checkValues(IFType.BIT_WORD, getValuesForBitWord());
	}

	@Test
	public final void testValueForUInt24() {
		checkValues(IFType.UINT24, getValuesForUInt24());
	}

	@Test
	public final void testValueForUInt32() {
		checkValues(IFType.UINT32, getValuesForUInt32());
	}

	@Test
	public final void testValueForUInt40() {
		checkValues(IFType.UINT40, getValuesForUInt40());
	}

	@Test
	public final void testValueForUInt64() {
		checkValues(IFType.UINT64, getValuesForUInt64());
	}

	@Test
	public final void testValueForInt8() {
		checkValues(IFType.INT8, getValuesForInt8());
	}

	@Test
	public final void testValueForChar() {
		checkValues(IFType.CHAR, getValuesForChar());
	}

	@Test
	public final void testValueForInt16() {
		checkValues(IFType.INT16, getValuesForInt16());
	}

	@Test
	public final void testValueForInt24() {
		checkValues(IFType.INT24, getValuesForInt24());
	}

	@Test
	public final void testValueForInt32() {
		checkValues(IFType.INT32, getValuesForInt32());
	}

	@Test
	public final void testValueForInt40() {
		checkValues(IFType.INT40, getValuesForInt40());
	}

	@Test
	public final void testValueForInt64() {
		checkValues(IFType.INT64, getValuesForInt64());
	}

	@Test
	public final void testValueForBoolean() {
		checkValues(IFType.BOOLEAN, getValuesForBoolean());
	}

	@Test
	public final void testValueForBit() {
		checkValues(IFType.BIT, getValuesForBit());
	}

	@Test
	public final void testValueWithLeadingZerosForUInt8() {
		checkValues(IFType.UINT8, getValuesWithLeadingZerosForUInt8());
	}

	@Test
	public final void testValueWithLeadingZerosForInt8() {
		checkValues(IFType.INT8, getValuesWithLeadingZerosForInt8());
	}

	/**
	 * Bit-field tests pass the subclass's width as size, so the stub reports it. For example,
	 * TestSignedBinary returns 3, so "0b110" as INT8 is expected to read as -2.
	 */
	@Test
	public final void testValueForUInt8BitField() {
		checkValues(IFType.UINT8, getValuesForUInt8BitField(), getSizeForUInt8BitField());
	}

	@Test
	public final void testValueForInt8BitField() {
		checkValues(IFType.INT8, getValuesForInt8BitField(), getSizeForInt8BitField());
	}

	/**
	 * Subclasses return BIN_VALUE when their inputs are 0b literals and INT_VALUE when they are
	 * decimal numbers; the value goes to the converter with every input.
	 */
	protected abstract TDEASTAbstractNode.TDEASTNodeType getNodeType();

	/**
	 * Each data hook returns either an array built with values(...) or null to skip that type's
	 * test.
	 */
	protected abstract String[] getValuesForUInt8();

	protected abstract String[] getValuesForUInt16();

	protected abstract String[] getValuesForWChar();

	protected abstract String[] getValuesForBitWord();

	protected abstract String[] getValuesForUInt24();

	protected abstract String[] getValuesForUInt32();

	protected abstract String[] getValuesForUInt40();

	protected abstract String[] getValuesForUInt64();

	protected abstract String[] getValuesForInt8();

	protected abstract String[] getValuesForChar();

	protected abstract String[] getValuesForInt16();

	protected abstract String[] getValuesForInt24();

	protected abstract String[] getValuesForInt32();

	protected abstract String[] getValuesForInt40();

	protected abstract String[] getValuesForInt64();

	protected abstract String[] getValuesForBoolean();

	protected abstract String[] getValuesForBit();

	protected abstract String[] getValuesWithLeadingZerosForUInt8();

	protected abstract String[] getValuesWithLeadingZerosForInt8();

	protected abstract String[] getValuesForUInt8BitField();

	protected abstract String[] getValuesForInt8BitField();

	/**
	 * These widths are read only by the two bit-field tests.
	 */
	protected abstract int getSizeForUInt8BitField();

	protected abstract int getSizeForInt8BitField();

	protected final void checkValue(IFDataFormat dataFormat,
			IFType type,
			String input,
			String expected) {

		// Size 0 marks a plain object rather than a bit-field.
		checkValue(dataFormat, type, 0, input, expected);
	}

	protected final void checkValue(IFDataFormat dataFormat, IFType type, int size, String input, String expected) {

		IFObject ifObject = createIFObject(type, dataFormat, size);

		TDEASTAbstractNode.TDEASTNodeType nodeType = getNodeType();
		String actual = null;
		try {
			// Any exception from the converter becomes an assertion failure carrying its message,
			// so a rejected input fails the test instead of raising an error.
			actual = converter.checkValue(nodeType, ifObject, -1, -1, input);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}

		// expected comes from the data array and must be non-null; a null result from the
		// converter fails with "Actual: null" in the message.
		if (!expected.equals(actual)) {
			Assert.fail(String.format("Format: %s, Input: %s, Expected: %s, Actual: %s", dataFormat, input, expected, actual));
		}
	}

	protected final void checkValues(IFType type, String[] values) {
		checkValues(type, values, 0);
	}

	protected final void checkValues(IFType type, String[] values, int size) {

		// A null array ends the test with no assertion, which is how a subclass opts out of a
		// type.
		if (values == null) {
			return;
		}

		// The array needs at least five entries; index 0 is the input and indices 1 to 4 are the
		// expected outputs.
		String input = values[0];

		// A LinkedHashMap keeps the order NONE, DECIMAL, HEXADECIMAL, BINARY. Assert.fail throws,
		// so the first mismatching format in that order is the one reported.
		Map<IFDataFormat, String> expectedValues = new LinkedHashMap<>();

		expectedValues.put(IFDataFormat.NONE, values[1]);
		expectedValues.put(IFDataFormat.DECIMAL, values[2]);
		expectedValues.put(IFDataFormat.HEXADECIMAL, values[3]);
		expectedValues.put(IFDataFormat.BINARY, values[4]);

		for (Map.Entry<IFDataFormat, String> entry : expectedValues.entrySet()) {
			IFDataFormat dataFormat = entry.getKey();
			String expected = entry.getValue();
			checkValue(dataFormat, type, size, input, expected);
		}
	}

@SuppressWarnings("serial")
private IFObject createIFObject(IFType type, IFDataFormat dataFormat, int size) {
            return new IFObjectStub() {

	@Override
	public IFType getType() {
		return type;
	}

	@Override
	public IFDataFormat getDataFormat() {
		return dataFormat;
	}

	@Override
	public int getSize() {
		return size;
	}
};
}

	/**
	 * The argument order matches the indices checkValues reads: input, then the NONE, DECIMAL,
	 * HEXADECIMAL and BINARY expectations.
	 */
	protected static String[] values(String input, String expected, String expectedDecimal, String expectedHexadecimal,
			String expectedBinary) {
		return new String[] { input, expected, expectedDecimal, expectedHexadecimal, expectedBinary };
	}
}
