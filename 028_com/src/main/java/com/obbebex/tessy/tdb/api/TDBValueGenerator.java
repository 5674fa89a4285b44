/*
 * Produces test-data values for interface objects from one configured source: a hex byte pattern
 * repeated to the type's width, a fixed literal, a random integer, or an ignore marker. The
 * constructor keeps only the first non-null of these sources, and getValue dispatches to the
 * matching create method. Every path except ignore ends in createValue, which parses text through
 * TDBFactory and returns null on failure. A null result therefore means no value could be made for
 * that object. The array and overwrite flags are only stored for callers to read.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IFType;

import java.util.Random;

public class TDBValueGenerator {

	/**
	 * random must hold two elements, lower bound then upper bound, and each is truncated to int by
	 * intValue.
	 */
	public TDBValueGenerator(String pattern, String value, Long[] random,
			Boolean ignoredValue, boolean all_array_elements,
			boolean overwrite_test_data) {
		if (pattern != null) {
			fPattern = pattern.toUpperCase();
			// A single hex digit is left-padded so that each repetition is a whole byte; for
			// example "a" becomes "0A".
			if (pattern.length() == 1) {
				fPattern = "0" + fPattern;
			}
			initPattern();
		} else if (value != null) {
			fValue = value;
		} else if (random != null) {
			fFrom = random[0].intValue();
			fTo = random[1].intValue();
			fRandom = new Random(System.currentTimeMillis());
			// A negative upper bound cannot fit any unsigned type, so createRandomValue returns
			// null for those types.
			fNegativeBounds = (fTo < 0);
		} else if (ignoredValue != null) {
			fIgnoreValue = ignoredValue;
		}
		fAllArrayElements = all_array_elements;
		fOverwriteTestData = overwrite_test_data;
	}

	public TDBValue getValue(TDBInterfaceObject tdb_object) {
		if (fIgnoreValue != null) {
			return TDBFactory.createIgnoreValue(tdb_object);
		} else if (fPattern != null) {
			return createPatternValue(tdb_object);
		} else if (fValue != null) {
			return createValue(tdb_object, fValue);
		} else if (fRandom != null) {
			return createRandomValue(tdb_object);
		}
		return null;
	}

	public boolean allArrayElements() {
		return fAllArrayElements;
	}

	public boolean overwriteTestData() {
		return fOverwriteTestData;
	}

	/**
	 * Only scalars get a pattern; float and enum types have none and yield null.
	 */
	public TDBValue createPatternValue(TDBInterfaceObject tdb_object) {
		if (tdb_object instanceof TDBScalar) {
			String pattern = getPattern(tdb_object.getInterfaceObject().getType());
			if (pattern != null) {
				return createValue(tdb_object, pattern);
			}
		}
		return null;
	}

	public TDBValue createValue(TDBInterfaceObject tdb_object, String value) {
		try {
			return TDBFactory.parseValue(tdb_object, value, null);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public TDBValue createRandomValue(TDBInterfaceObject tdb_object) {
		if ((fNegativeBounds)
				&& (isUnsigned(tdb_object.getInterfaceObject().getType()))) {
			return null;
		}
		Integer value = nextRandom(tdb_object.getInterfaceObject().getType());
		if (value != null) {
			return createValue(tdb_object, value.toString());
		}
		return null;
	}

	/**
	 * Intersects the configured bounds with the type's bounds. range is a long so that the full
	 * int span of 2^32 does not overflow, and floorMod keeps the offset non-negative. For example,
	 * bounds -10..5 with UINT8 (0..255) give a range of 6 and results 0..5. A single value or an
	 * empty overlap returns 0.
	 */
	public Integer nextRandom(int from, int to) {
		from = Math.max(fFrom, from);
		to = Math.min(fTo, to);
		final long range = ((long) to - from + 1);
		if (range > 1) {
			return (int) (from + Math.floorMod(fRandom.nextLong(), range));
		} else {
			return new Integer(0);
		}
	}

	/**
	 * 64-bit, 40-bit and float types are limited to int bounds because the result is an Integer.
	 * BIT and BOOLEAN ignore the configured bounds, and unlisted types give null.
	 */
	public Integer nextRandom(IFType type) {
		switch (type) {
		case BIT:
		case BOOLEAN:
			// nextInt(2) returns 0 or 1.
			return fRandom.nextInt(2);
		case UINT64:
		case UINT40:
		case UINT32:
			return nextRandom(0, Integer.MAX_VALUE);
		case INT64:
		case INT40:
		case INT32:
		case FLOAT64:
		case FLOAT96:
		case FLOAT32:
			return nextRandom(Integer.MIN_VALUE, Integer.MAX_VALUE);
		case BIT_WORD:
		case UINT16:
			return nextRandom(0, 65535);
		case INT16:
		case WCHAR:
			return nextRandom(-32768, 32767);
		case UINT24:
			return nextRandom(0, 16777215);
		case INT24:
			return nextRandom(-8388608, 8388607);
		case UINT8:
			return nextRandom(0, 255);
		case INT8:
		case CHAR:
			return nextRandom(-128, 127);
		case ENUM:
			return nextRandom(-32768, 32767);
		default:
			break;
		}
		return null;
	}

	/**
	 * Builds hex literals of 1, 2, 3, 4, 5 and 8 repetitions; for example, pattern "A5" gives
	 * "0xA5", then "0xA5A5", and so on up to eight repetitions.
	 */
	private void initPattern() {
		fPattern_8 = "0x" + fPattern;
		fPattern_16 = fPattern_8 + fPattern;
		fPattern_24 = fPattern_16 + fPattern;
		fPattern_32 = fPattern_24 + fPattern;
		fPattern_40 = fPattern_32 + fPattern;
		fPattern_64 = fPattern_32 + fPattern + fPattern + fPattern + fPattern;
	}

	private String getPattern(IFType type) {
		switch (type) {
		case BIT:
		case BOOLEAN:
			return "0";
		case UINT64:
		case INT64:
			return fPattern_64;
		case UINT40:
		case INT40:
			return fPattern_40;
		case UINT32:
		case INT32:
			return fPattern_32;
		case FLOAT64:
		case FLOAT96:
		case FLOAT32:
			break;
		case BIT_WORD:
		case UINT16:
		case WCHAR:
		case INT16:
			return fPattern_16;
		case UINT24:
		case INT24:
			return fPattern_24;
		case UINT8:
		case INT8:
		case CHAR:
			return fPattern_8;
		case ENUM:
			break;
		default:
			break;
		}
		return null;
	}

	private boolean isUnsigned(IFType type) {
		switch (type) {
		case UINT64:
		case UINT40:
		case UINT32:
		case UINT16:
		case UINT24:
		case UINT8:
			return true;
		default:
			break;
		}
		return false;
	}

	private String fPattern, fValue;
	private int fFrom, fTo;
	private Random fRandom;
	private boolean fNegativeBounds;
	private Boolean fIgnoreValue;
	private boolean fAllArrayElements;
	private boolean fOverwriteTestData;
	private String fPattern_8, fPattern_16, fPattern_24, fPattern_32,
			fPattern_40, fPattern_64;
}
