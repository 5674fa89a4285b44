package com.obbebex.tessy.idb.impl.asap;

import com.obbebex.tessy.idb.api.asap.TabVerbTable;

import java.util.ArrayList;

/** A table from an asap.tabverb file. Each entry consists of a value (Integer)
 * and a name for this value
 */
@SuppressWarnings("serial")
public class TabVerbTableImpl extends ArrayList<TabVerbTable.TableEntry> implements TabVerbTable {

	/** The ID of this tab verb table */
	private int id; 

	/**
	 * -1 marks that no value is cached yet; the value is computed lazily once.
	 */
	private int fFirstUndefinedValue;
	
	TabVerbTableImpl(int id) {
		this.id = id;
		fFirstUndefinedValue = -1;
	}
	
	public int getId() { 
		return id;
	}
	
	/** Adds a new entry the table
	 * @param value
	 * @param name
	 */
	protected void addEntry(int value, String name) {
		add(new TableEntry(value, name));			
	}

	/** Returns a tab verb entry for a given name. null is returned if the given name is not part
	 * of the tab verb table.
	 * @param value name of tab verb entry which should be returned
	 * @return entry for the given name, null in case this name was not found in tab verb table.
	 */	
	@Override
	public TableEntry getTabVerb(String value) {
		for(TableEntry entry : this) {
			if (entry.getName().equals(value)) {
				return entry;
			}
		}
		return null;
	}

	/** Returns a tab verb entry for a given value. null is returned if the given value is not part
	 * of the tab verb table.
	 * @param value value of tab verb entry which should be returned
	 * @return entry for the given tab verb value, null in case this value was not found in tab verb table.
	 */
	@Override
	public TableEntry getTabVerb(int value) {
		for(TableEntry entry : this) {
			if (entry.getValue() == value) {
				return entry;
			}
		}
		return null;	
	}

	/**
	 * Returns the 1st value of the table entries, which is not used yet, i.e.
	 * the maximum value of the existing table entries + 1
	 * 
	 * @return value to use in a vt-Call 
	 */
	@Override
	public int getFirstUndefinedValue() {
		if (-1 == fFirstUndefinedValue) {
			fFirstUndefinedValue = 0;
			for (TableEntry entry : this) {
				// Starts from 0, so with entries 2 and 5 the result is 6, and with no or only
				// negative values it is 1.
				fFirstUndefinedValue = Math.max(fFirstUndefinedValue, entry.getValue() );
			}
			// The cache is not reset by addEntry, so entries added after the first call are not
			// reflected.
			fFirstUndefinedValue++;
		}
		return fFirstUndefinedValue;
	}
	
}
