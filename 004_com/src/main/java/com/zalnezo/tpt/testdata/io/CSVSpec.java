package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.testdata.TimedVariable;

/**
 * Specification of how variables and time scale of a CSV file are handled.
 * 
 */
public interface CSVSpec {

	/**
	 * Time scale of the CSV time column as a long factor.
	 */
	public long getScale();

	/**
	 * Creates a TimedVariable from its header line in the CSV file.
	 * 
	 * @param name the name of the variable
	 * @return a TimedVariable for the given name
	 */
	public TimedVariable getDynamicObject(String name);

	/** A default implementation of this interface */
	public static class Default implements CSVSpec {
		/**
		 * Public and mutable, so the scale can change after construction.
		 */
		public long scale;

		public Default(long scale) {
			this.scale = scale;
		}

		@Override
		public TimedVariable getDynamicObject(String name) {
			// Every variable is created as DOUBLE regardless of its name.
			return new TimedVariable(name, BaseType.DOUBLE);
		}

		@Override
		public long getScale() {
			return this.scale;
		}
	}

}
