package com.obbebex.tessy.coverageviewer.core;

/**
 * Interface defining symbolic command ids.
 */

public interface ICommandIds {

	/**
	 * The global identifier for the "open" command.
	 */
	public static final String CMD_OPEN = "com.obbebex.tessy.coverageviewer.open"; //$NON-NLS-1$ 

	/**
	 * The global identifier for the "Open Message" command.
	 */
	public static final String CMD_OPEN_MESSAGE = "com.obbebex.tessy.coverageviewer.openMessage"; //$NON-NLS-1$ 

}
