package com.obbebex.ee.environment;

import java.util.EventObject;

///
/// \brief Event by configuration change is send to the configuration change listeners.
///
public class ConfigurationChangeEvent extends EventObject {
	/// Configuration modified.
	public static int MODIFIED = 1;
	
	/// Configuration reverted.
	public static int UNMODIFIED = 2;
	
	/// Modified or unmodified event.	
	private int fReason;
	
	/// Constructor.
	ConfigurationChangeEvent(Object source, int reason) {
		// The reason is stored as given; values other than MODIFIED or UNMODIFIED are not
		// rejected.
		super(source);
		fReason = reason;
	}
	
	/// Returns event reason (MODIFIED or UNMODIFIED).
	public int getChange() {
		return fReason;
	}
}
