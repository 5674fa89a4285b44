/*
 * Converts between longs or ints and hexadecimal text, and reads numeric and string values from
 * SAX attribute lists. The getLong and getInt readers fall back to a default when an attribute is
 * missing or empty. They pass values beginning with "0x" to the hex parsers and all others to the
 * standard decimal parsers.
 */
package com.obbebex.tessy.model.helper;

import org.xml.sax.Attributes;

public class XMLHelper {
	
	
	/**
	 * Pads with seven zeros and keeps the last 8 characters, giving fixed-width lowercase output:
	 * 26 gives "0000001a". A value needing more than 8 digits, such as any negative long, keeps
	 * only its low 8 digits.
	 */
	public static String hexString(long l) {
		String s = "0000000" + Long.toHexString(l);		
		return s.substring(s.length()-8);
	}
	
		
	
	/**
	 * Drops everything up to and including the first 'x', so "0x1F" parses as "1F". Unsigned
	 * parsing accepts 16-digit values above the signed range, so "FFFFFFFFFFFFFFFF" gives -1. Text
	 * with a leading minus is parsed as signed.
	 */
	public static long parseHexLong(String s) {
		int p = s.indexOf('x');
		
		if (p >= 0) {
			s = s.substring(p+1);
		}
		
		return s.startsWith("-") ? Long.parseLong(s, 16) : Long.parseUnsignedLong(s, 16);
	}
	
	
	/**
	 * Parses as signed, so text above 7FFFFFFF, such as "0x80000000", throws
	 * NumberFormatException.
	 */
	public static int parseHexInteger(String s) {
		int p = s.indexOf('x');
		
		if (p >= 0) {
			s = s.substring(p+1);
		}
		
		return Integer.parseInt(s, 16);
	}
	
	
	/**
	 * Gives uppercase digits with a "0x" prefix, zero-padded to an even width: 1 digit becomes 2,
	 * 3 becomes 4, 5 to 7 digits become 8, and 9 to 15 digits become 16. For example, 0x1A5 gives
	 * "0x01A5".
	 */
	public static String toHexString(long l) {
		String s = Long.toHexString(l).toUpperCase();
		// Lengths 2, 4, 8 and 16 already fill a target width, so they reach the default branch
		// unchanged.
		switch (s.length()) {
			default:	 return "0x"  + s;
			case  1:	 return "0x0"  + s;
			case  3:	 return "0x0"  + s;
			case  5: 	 return "0x000" + s;
			case  6: 	 return "0x00" + s;
			case  7: 	 return "0x0"  + s;
			case  9: 	 return "0x0000000" + s;
			case 10: 	 return "0x000000" + s;
			case 11: 	 return "0x00000" + s;
			case 12: 	 return "0x0000" + s;
			case 13: 	 return "0x000" + s;
			case 14: 	 return "0x00" + s;
			case 15: 	 return "0x0" + s;
		}
	}
	
	
	/**
	 * A missing or empty attribute reads as 0. Only a lowercase "0x" prefix selects hex, so "0X10"
	 * goes to Long.parseLong and throws NumberFormatException.
	 */
	public static long getLong(String name, Attributes attributes) {
		String s = XMLHelper.getAttribute(name, attributes, "0");
		if (s.startsWith("0x")) {
			return XMLHelper.parseHexLong(s);
		} else {
			return Long.parseLong(s);
		}
	}
	
	
	/**
	 * The default is turned into its decimal string and parsed back, so it comes out unchanged.
	 */
	public static long getLong(String name, Attributes attributes, long default_value) {
		String s = XMLHelper.getAttribute(name, attributes, String.valueOf(default_value));
		if (s.startsWith("0x")) {
			return XMLHelper.parseHexLong(s);
		} else {
			return Long.parseLong(s);
		}
	}
	
	
	/**
	 * Follows the same rules as getLong, but values outside the int range throw
	 * NumberFormatException.
	 */
	public static int getInt(String name, Attributes attributes) {
		String s = XMLHelper.getAttribute(name, attributes, "0");
		if (s.startsWith("0x")) {
			return XMLHelper.parseHexInteger(s);
		} else {
			return Integer.parseInt(s);
		}
	}		
	
	
	public static int getInt(String name, Attributes attributes, int default_value) {
		String s = XMLHelper.getAttribute(name, attributes, String.valueOf(default_value));
		if (s.startsWith("0x")) {
			return XMLHelper.parseHexInteger(s);
		} else {
			return Integer.parseInt(s);
		}
	}
	
	
	public static String getString(String name, Attributes attributes) {
		return XMLHelper.getAttribute(name, attributes);
	}
	
	
	
	/**
	 * Treats empty text as absent, unlike the two-argument overload.
	 */
	public static String getAttribute(String name, Attributes attributes, String default_value) {
		String value = attributes.getValue(name);
		if (value == null || value.isEmpty()) { 
			return default_value;
		}
		
		return value;		
	}
	
	
	/**
	 * Returns "" for a missing attribute but passes an empty value through unchanged.
	 */
	public static String getAttribute(String name, Attributes attributes) {
		String value = attributes.getValue(name);
		if (value == null) { 
			return "";
		}
		
		return value;		
	}	
}
