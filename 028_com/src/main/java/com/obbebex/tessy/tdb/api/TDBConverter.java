package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IFType;

public interface TDBConverter
{
	/**
	 * The library is set by name and path before values are converted.
	 */
	public void setConversionLibrary(String library_name, String library_path);
	
	/**
	 * @brief Convert a physical value to its integer representation
	 */
	public String PhysToInt(String physical_value, IFType type, String conversion_id);
		
	/**
	 * @brief Convert an integer value to its physical representation
	 */
	public String IntToPhys(String integer_value, IFType type, String conversion_id);
	
	/**
	 * Controls whether the converter's log file is closed.
	 */
	public void setCloseLogfile(boolean close);
}
