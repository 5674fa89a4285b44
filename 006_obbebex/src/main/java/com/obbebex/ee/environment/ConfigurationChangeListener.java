package com.obbebex.ee.environment;

/// \brief Configuration change is sent to all objects registered as change listener.
public interface ConfigurationChangeListener {
	/**
	 * Called once per change with MODIFIED or UNMODIFIED as the reason.
	 */
	void configurationChanged(ConfigurationChangeEvent e);
}
