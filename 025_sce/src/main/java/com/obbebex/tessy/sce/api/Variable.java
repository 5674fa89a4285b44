package com.obbebex.tessy.sce.api;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;

public interface Variable {
	
	public long getId();
	
	/**
	 * Returns the full name of this variable.
	 * This method should be used only for display information.
	 * However the IDB might not provide the correct name of this Variable.
	 * In fact this method will probably return a DisplayFake-Name.
	 * <p>This method will not be implemented by CTE, it is completely server side!
	 */
	public String getName();

	/**
	 * Value as text; setValue returns a String, whose meaning depends on the implementation.
	 */
	public String getValue();
	public String getType();
	public String getDisplay();
	public IFPass getPassing();
	/**
	 * isIN and isOUT follow the passing direction from the interface database; both true means
	 * INOUT.
	 */
	public boolean isIN();
	public boolean isOUT();
	public String setValue(String value);
	/**
	 * Interface database object behind this variable.
	 */
	public IFObject getIfObject();
	
	/**
	 * Define the passing state of this Variable.
	 * Defines if this variable is IN or OUT otherwise it is INOUT.
	 * <p>
	 * If the variable as unknown parameter passing it is UNKNOWN
	 */
	public enum Passing {
		/**
		 * INOUT means the variable is both read and written.
		 */
		UNKNOWN, IN, OUT, INOUT
	}
}
