package com.obbebex.ite.model.common.api.versioning;

/**
 * A version number major.minor; versions compare by major, then minor number.
 */
public interface VersionNumber extends Comparable<VersionNumber> {

	/**
	 * Compared before the minor number, so 2.0 sorts after 1.9.
	 */
	int getMajorNumber();

	int getMinorNumber();
}
