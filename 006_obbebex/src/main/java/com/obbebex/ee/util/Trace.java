/*
 * Prints messages to standard output only when their branch bits overlap the bit mask read once
 * from the EE_TRACE environment variable.
 */
package com.obbebex.ee.util;

public class Trace {
	private static int fDoTrace = 0;

	static {
		String lTrace = System.getenv("EE_TRACE");

		// An unset EE_TRACE gives mask 0, so all tracing is off, while a non-numeric value makes
		// parseInt throw and the class fails to initialise.
		fDoTrace = (null == lTrace ? 0 : Integer.parseInt(lTrace));
	}

	public static void println(int aTraceBranch, String aMessage) {
		// Example: branch 4 prints when EE_TRACE is 6 (binary 110) but not when it is 3 (binary
		// 011).
		if (0 != (aTraceBranch & fDoTrace)) {
			System.out.println(aMessage);
		}
	}
	
	public static void print(int aTraceBranch, String aMessage) {
		if (0 != (aTraceBranch & fDoTrace)) {
			System.out.print(aMessage);
		}
	}
}
