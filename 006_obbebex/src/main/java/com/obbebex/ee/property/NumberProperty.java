/*
 * Holds a whole number as a nullable Long, read from decimal, octal or hex text and written back
 * in the form chosen by the HEX_FORMAT or OCT_FORMAT flag. parseLong is the one parser used by the
 * string constructor and by setValue, and the text that toHexString and toOctalString produce
 * reads back through it to the same number. A null or empty text gives a null value, which prints
 * as the empty string.
 */
package com.obbebex.ee.property;

import com.obbebex.ee.util.XMLWriter;

public class NumberProperty extends Property {
	/**
	 * Codes returned by getFormat.
	 */
	public static int DECIMAL = 0;
	public static int OCTAL = 1;
	public static int HEXADECIMAL = 2;

	private Long fValue;

	public NumberProperty(String factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public NumberProperty(Long factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public NumberProperty(long flags, String factoryValue, String value) {
		this(flags, factoryValue == null ? null : parseLong(factoryValue), value);
	}

	public NumberProperty(long flags, Long factoryValue, String value) {
		super(flags, value);
		fValue = factoryValue;
	}

	public String getType() {
		return "Number";
	}

	public boolean isValid() {
		return super.isValid();
	}

	public boolean equals(Property property) {
		if (property instanceof NumberProperty) {
			NumberProperty param = (NumberProperty) property;
			if (fValue != null && param.fValue != null) {
				return fValue.equals(param.fValue);
			} else
				return fValue == null && param.fValue == null;
		}
		return false;
	}

	public Object clone() {
		return new NumberProperty(fFlags.get(), fValue, null);
	}

	protected Property inherit() {
		if (isInheritable()) {
			return new NumberProperty(inheritFlags(), fValue, fFactoryValue);
		} else {
			return null;
		}
	}

	public int getFormat() {
		if (fFlags.isSet(Property.PROPERTY_FLAG_HEX_FORMAT)) {
			return HEXADECIMAL;
		} else if (fFlags.isSet(Property.PROPERTY_FLAG_OCT_FORMAT)) {
			return OCTAL;
		} else {
			return DECIMAL;
		}
	}

	public Object getValue() {
		return fValue;
	}

	public void setValue(Object value) {
		if (isInherited()) {
			fFlags.set(Property.PROPERTY_FLAG_OVERWRITTEN);
		}
		// Empty text clears the value to null, and unparsable text throws NumberFormatException
		// from parseLong.
		fValue = parseLong(value.toString());
	}

	public String toString() {
		if (fValue == null) {
			return "";
		}

		long v = fValue;

		// Hex is tested first, so it wins when both format flags are set. For example, 255 prints
		// as 0xFF, 0377 or 255.
		if (fFlags.isSet(Property.PROPERTY_FLAG_HEX_FORMAT)) {
			return toHexString(v);
		} else if (fFlags.isSet(Property.PROPERTY_FLAG_OCT_FORMAT)) {
			return toOctalString(v);
		} else {
			return "" + v;
		}
	}

	public static Long parseLong(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		// The own hex parser takes up to 16 digits and wraps around, so "0xFFFFFFFFFFFFFFFF",
		// which toHexString writes for -1, reads back as -1 where Long.decode would throw. Other
		// text goes to Long.decode, which also accepts a sign, "#" and a leading "0" for octal;
		// for example, "017" gives 15.
		if (value.startsWith("0x") || value.startsWith("0X")) {
			return new Long(parseHexString(value.substring(2)));
		} else {
			return java.lang.Long.decode(value);
		}
	}

	public static long parseHexString(String s) throws NumberFormatException {
		if (s == null) {
			throw new NumberFormatException("null");
		}
		// A bare "0x" leaves an empty string here and yields 0.
		long result = 0;
		int length = s.length();
		if (length > 16) {
			throw new NumberFormatException("too many characters");
		}
		for (int i = 0; i < length; i++) {
			// Character.digit returns -1 for a non-hex character, which is rejected.
			int digit = Character.digit(s.charAt(i), 16);
			if (digit < 0) {
				throw new NumberFormatException(s);
			}
			result = result * 16 + digit;
		}
		return result;
	}

	XMLWriter.Node toXML(XMLWriter.Node parent, String name) {
		XMLWriter.Node r = parent.addChild("property");
		r.addAttribute(new XMLWriter.Attribute("type", "Number"));
		r.addAttribute(new XMLWriter.Attribute("name", name));
		r.addAttribute(new XMLWriter.Attribute("value", toString()));
		r.addAttribute(new XMLWriter.Attribute("flags", NumberProperty.toHexString(fFlags.get() & Property.PROPERTY_SAVE_FLAGS)));
		return r;
	}

	public static String toHexString(long v) {
		String prefix = "0x";
		// Pads the digit count up to 2, 4, 8 or 16 digits: 0xABC becomes 0x0ABC, and 0x12345
		// becomes 0x00012345.
		String value = Long.toHexString(v).toUpperCase();

		// pretty formatting
		switch (value.length()) {
		case 1:
			prefix += "0";
			break;
		case 3:
			prefix += "0";
			break;
		case 5:
			prefix += "000";
			break;
		case 6:
			prefix += "00";
			break;
		case 7:
			prefix += "0";
			break;
		case 9:
			prefix += "0000000";
			break;
		case 10:
			prefix += "000000";
			break;
		case 11:
			prefix += "00000";
			break;
		case 12:
			prefix += "0000";
			break;
		case 13:
			prefix += "000";
			break;
		case 14:
			prefix += "00";
			break;
		case 15:
			prefix += "0";
			break;
		default:
		}
		return prefix + value;
	}

	public static String toOctalString(long v) {
		// The leading 0 makes Long.decode read the text as octal again; for example, 8 gives
		// "010".
		return "0" + Long.toOctalString(v);
	}
}
