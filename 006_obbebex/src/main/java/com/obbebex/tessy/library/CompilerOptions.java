/*
 * Static bridge to the jtessy native library for looking up compiler include lists.
 */
package com.obbebex.tessy.library;

import java.util.List;

public class CompilerOptions {

	static {
		System.loadLibrary("jtessy");
	}

	public static native Object getIncludeList(List includeList, long compilerId, String subtype);

	public static native String getIncludeListAsText(long tessyId, List textReturn);
}
