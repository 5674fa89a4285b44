package com.obbebex.tessy.impex;

import java.util.Comparator;

/**
 * Variables comparator This comparator orders given variables in following order IN01, IN02, IN03, etc.
 * Array indices are compared numerically where possible.
 * 
 */
public class VariablesComparator implements Comparator<String> {

	/**
	 * Standard constructor
	 */
	public VariablesComparator() {}

	@Override
	public int compare(String t, String u) {
		char ft[] = t.toCharArray();
		char fu[] = u.toCharArray();
		int idx = 0;
		int tl = ft.length;
		int ul = fu.length;
		while ((idx < tl) && (idx < ul)) {
			char ct = ft[idx];
			char cu = fu[idx];
			if (ct == cu) {
				// A bracket at position 0 is not treated as an array index.
				if (idx != 0 && ct == '[') {
					// Assumes both strings have a closing ']' after the index; if one is missing,
					// substring throws.
					int idx2t = t.indexOf(']', idx);
					int idx2u = u.indexOf(']', idx);
					String rt = t.substring(idx + 1, idx2t);
					String ru = u.substring(idx + 1, idx2u);
					if (!rt.equals(ru)) {
						// try to parse ints
						try {
							int ii = Integer.parseInt(rt);
							int jj = Integer.parseInt(ru);
							// Integer indices compare numerically, so "a[2]" sorts before "a[10]".
							return (ii < jj) ? -1 : 1;
						} catch (Throwable t2) {
							// not numeric, fall back to string comparison
						}
						return rt.compareTo(ru);
					}
					// Skips to the closing bracket; when the indices are equal, the prefixes up to
					// here match in both strings.
					idx = idx2t;
				} // if
			} else if (ct < cu) {
				return -1;
			} else if (ct > cu) { return 1; }
			++idx;
		}

		// Compare by length
		if (tl < ul) {
			return -1;
		} else if (tl > ul) {
			return 1;
		}
		// Identical....
		return 0;
	}
}
