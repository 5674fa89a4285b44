package com.obbebex.tessy.hexeditor.impl.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Util class with methods to perform commonly needed operations.
 */
public class Util {

	private static final byte[] HexChars = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 
		'B', 'C', 'D', 'E', 'F'};
	private static final Map<Byte, String> hexStrings = new HashMap<Byte, String>();
	
	/**Returns the String representation of an integer-index as an hex value
	 *
	 * @param index
	 * @return
	 */
	public static String getOffsetString(int index) {
		String offsetString = Integer.toHexString(index).toUpperCase();
		// Pads to 8 hex digits, e.g. 26 becomes "0x0000001A"; a value longer than 8 digits would
		// make substring throw.
		return new StringBuilder("0x").append("00000000".substring(offsetString.length()))
				.append(offsetString).toString();
	}
	
	/**Returns the ASCII representation of a byte
	 *
	 * @param value
	 * @return
	 */
	public static String getAsciiString(byte value) {
		// Negative bytes are values 128 to 255, which are outside 7-bit ASCII and shown as a dot.
		if (value < 0) {
			return ".";//not ASCII
		}
		if (Character.isISOControl(value)) {
			return ".";
		}
		return new StringBuilder().append((char)value).toString();
	}
	
	/**Returns the Hex representation of a byte
	 *
	 * @param value
	 * @return
	 */
	public static String getHexString(byte value) {
		return encode(value);
	}
	
	/**Returns the Hex representation of a byte list
	 *
	 * @param values
	 * @return
	 */
	public static String getHexString(List<Byte> values) {
		StringBuilder sb = new StringBuilder(values.size() * 2);
		for (byte b : values) {
			sb.append(encode(b));
		}
		return sb.toString();
	}
	
	/**Returns the byte representation of a hex-String
	 *
	 * @param s
	 * @return
	 */
	public static byte getByte(String s) {
		return decode(s);
	}
	
	public static boolean isHexDigit(char c) {
		if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'f')) || ((c >= 'A') && (c <= 'F'))) {
				return true;
		}
		return false;
	}
	
	/**
	 * Results are cached per byte, so the map holds at most 256 entries; it is not synchronized.
	 */
	private static String encode(byte b) {
		String hexString = hexStrings.get(b);
		if (hexString != null) {
			return hexString;
		}
		
		StringBuilder s = new StringBuilder(2);
		int v;
		
		// Masking with 0xff turns a negative byte into 0 to 255, so both nibble lookups stay
		// inside the 16-entry table.
		v = b & 0xff;
		s.append((char)HexChars[v >> 4]);
		s.append((char)HexChars[v & 0x0f]);
		
		hexString = s.toString();
		hexStrings.put(b, hexString);
		
		return hexString;
	}
	
	private static byte decode(String s) {
		if ((s.length() > 2) || (s.length() == 0)) {
			throw new IllegalArgumentException(s);
		}
		// parseInt throws on anything that is not hex, and it also accepts a leading sign such as
		// "-1".
		int value = Integer.parseInt(s, 16);
		// Maps unsigned values to the signed byte range, e.g. "FF" gives 255 and then -1.
		if (value >= 128) {
			value -= 256;
		}
		return (byte)value;
	}
}
