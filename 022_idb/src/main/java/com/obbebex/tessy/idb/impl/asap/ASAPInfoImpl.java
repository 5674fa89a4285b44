package com.obbebex.tessy.idb.impl.asap;

import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.asap.TabVerbTable;

/* All data is extracted from data model. If a field contains no information, null 
 * is written to the field. In this case all calculation, which based on this field
 * doesn't work */

public class ASAPInfoImpl implements ASAPInfo {

	/** Name of the variable */
	private String fName;
	/** Description of the variable */
	private String fDescription;
	/** Unit */
	private String fUnit = null;
	/** Format for physical value*/
	private String fFormat = null;
	/** Calculation formula */
	private String fFormula = null;
	/** Minimum Value */
	private String fMinValue = null;
	/** Maximum Value */
	private String fMaxValue = null;
	/** Table for converting physical/logical value */
	private TabVerbTable fTabVerbTable;
	
	/**
	 * Null and empty strings for unit, format, formula, min and max are both stored as null, so
	 * callers only test for null; name and description are stored as given.
	 */
	public ASAPInfoImpl(String name, String desc, String unit, String format, String formula, String minvalue, String maxvalue, TabVerbTable tabverb)	{
		fName = name;
		fDescription = desc;
		if((unit != null) && (!unit.isEmpty()))
			fUnit = unit;
		if((format != null) && (!format.isEmpty()))
			fFormat = format;
		if((formula != null) && (!formula.isEmpty()))
			fFormula = formula;
		if((minvalue != null) && (!minvalue.isEmpty()))
			fMinValue = minvalue;
		if((maxvalue != null) && (!maxvalue.isEmpty()))
			fMaxValue = maxvalue;
		fTabVerbTable = tabverb;
	}
	
	/**
	 * @see com.obbebex.tessy.idb.api.asap.ASAPInfo#getName()
	 */
	@Override
	public String getName() {
		return fName;
	}
	
	/**
	 * @see com.obbebex.tessy.idb.api.asap.ASAPInfo#getDescription()
	 */
	@Override
	public String getDescription() {
		return fDescription;
	}
	
	/**
	 * @see com.obbebex.tessy.idb.api.asap.ASAPInfo#getFormat()
	 */
	@Override
	public String getFormat() {
		return fFormat;
	}
	
	/**
	 * @see com.obbebex.tessy.idb.api.asap.ASAPInfo#getFormula()
	 */
	@Override
	public String getFormula() {
		return fFormula;
	}
	
	/**
	 * @see com.obbebex.tessy.idb.api.asap.ASAPInfo#getMaxValue()
	 */
	@Override
	public String getMaxValue() {
		return fMaxValue;
	}
	
	/**
	 * @see com.obbebex.tessy.idb.api.asap.ASAPInfo#getMinValue()
	 */
	@Override
	public String getMinValue() {
		return fMinValue;
	}
	
	/**
	 * @see com.obbebex.tessy.idb.api.asap.ASAPInfo#getUnit()
	 */
	@Override
	public String getUnit() {
		return fUnit;
	}
	
	/**
	 * @see com.obbebex.tessy.idb.api.asap.ASAPInfo#getTabVerbTable()
	 */
	@Override
	public TabVerbTable getTabVerbTable() {
		return fTabVerbTable;
	}
}
