package com.obbebex.ite.model.common.api.attributes;

import java.util.EnumSet;
import java.util.Set;

/**
 * Flags of an attribute, stored packed as bits of a number.
 */
public enum AttributeFlag {
	/**
	 * Each flag owns one distinct bit, so flags combine by OR. A new flag needs the next unused
	 * power of two.
	 */
	READ_ONLY(1L), HIDDEN(2L), MANDATORY(4L);

	private final long bit;

	private AttributeFlag(long bit) {
		this.bit = bit;
	}

	/**
	 * Returns the flags whose bits are set in the packed value.
	 */
	public static Set<AttributeFlag> parseFlags(Long flags) {
		Set<AttributeFlag> result = EnumSet.noneOf(AttributeFlag.class);
		for (AttributeFlag flag : values()) {
			// flags must not be null, because unboxing null throws. Bits of no known flag are
			// ignored. Example: 5 gives READ_ONLY and MANDATORY.
			if ((flags & flag.bit) != 0) {
				result.add(flag);
			}
		}
		return result;
	}
}
