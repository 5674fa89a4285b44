package com.obbebex.ite.logging.api;

/**
 * A log of the program.
 */
public interface Logger {

	/**
	 * Messages are written at the finest java.util.logging level, so they show only when that
	 * level is enabled.
	 */
	void trace(String message);
}
