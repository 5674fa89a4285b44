package com.obbebex.ite.logging.util;

import com.obbebex.ite.logging.api.Logger;

/**
 * Gives the program's log; it writes through java.util.logging.
 */
public final class LogHelper {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.obbebex.ite");

	private LogHelper() {
	}

	public static Logger getLogger() {
		// A new lambda on each call, but all of them share the one logger com.obbebex.ite.
		return message -> LOG.finest(message);
	}
}
