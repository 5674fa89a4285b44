/*
 * Outcomes of a database comparison: overall verdicts (ADDED, MISSING, DIFFERENT, EQUAL, MERGE),
 * per-category verdicts for globals, extern and known functions, defines, enums and structs, and
 * OPTION_CHANGE. cleanResult uses the static changed set to fold category changes into the overall
 * verdict.
 */
package com.obbebex.tessy.idb.api.compare;

import java.util.HashSet;
import java.util.Set;

/**
 * IDB dialog
 */
public enum IDBCmpResult {
	ADDED,
	MISSING,
	DIFFERENT,
	EQUAL,
	MERGE,
	GLOBALS_ADDED,
	GLOBALS_MISSING,
	GLOBALS_DIFFERENT,
	GLOBALS_EQUAL,
	EXTERNFUNCTIONS_ADDED,
	EXTERNFUNCTIONS_MISSING,
	EXTERNFUNCTIONS_DIFFERENT,
	EXTERNFUNCTIONS_EQUAL,
	KNOWNFUNCTIONS_ADDED,
	KNOWNFUNCTIONS_MISSING,
	KNOWNFUNCTIONS_DIFFERENT,
	KNOWNFUNCTIONS_EQUAL,
	DEFINES_ADDED,
	DEFINES_MISSING,
	DEFINES_DIFFERENT,
	DEFINES_EQUAL,
	ENUMS_ADDED,
	ENUMS_MISSING,
	ENUMS_DIFFERENT,
	ENUMS_EQUAL,
	STRUCTS_ADDED,
	STRUCTS_MISSING,
	STRUCTS_DIFFERENT,
	STRUCTS_EQUAL,
	/*To <IDB> Shown message because of old Settings. */
	OPTION_CHANGE;
	
	/* Changes which include changes. */
	final static Set<IDBCmpResult> changed;
	static{
		// Holds every category ADDED, MISSING and DIFFERENT value; the *_EQUAL values, the overall
		// verdicts and OPTION_CHANGE are left out, so they never trigger the rewrite below.
		changed = new HashSet<IDBCmpResult>();
		changed.add(IDBCmpResult.GLOBALS_ADDED);
		changed.add(IDBCmpResult.GLOBALS_MISSING);
		changed.add(IDBCmpResult.GLOBALS_DIFFERENT);
		changed.add(IDBCmpResult.EXTERNFUNCTIONS_ADDED);
		changed.add(IDBCmpResult.EXTERNFUNCTIONS_MISSING);
		changed.add(IDBCmpResult.EXTERNFUNCTIONS_DIFFERENT);
		changed.add(IDBCmpResult.KNOWNFUNCTIONS_ADDED);
		changed.add(IDBCmpResult.KNOWNFUNCTIONS_MISSING);
		changed.add(IDBCmpResult.KNOWNFUNCTIONS_DIFFERENT);
		changed.add(IDBCmpResult.DEFINES_ADDED);
		changed.add(IDBCmpResult.DEFINES_MISSING);
		changed.add(IDBCmpResult.DEFINES_DIFFERENT);
		changed.add(IDBCmpResult.ENUMS_ADDED);
		changed.add(IDBCmpResult.ENUMS_MISSING);
		changed.add(IDBCmpResult.ENUMS_DIFFERENT);
		changed.add(IDBCmpResult.STRUCTS_ADDED);
		changed.add(IDBCmpResult.STRUCTS_MISSING);
		changed.add(IDBCmpResult.STRUCTS_DIFFERENT);
	}
	
	/**
	 * The caller's set is changed in place, so it must be mutable; e.g. {EQUAL, DEFINES_ADDED}
	 * becomes {DEFINES_ADDED, DIFFERENT}, while {MERGE, ENUMS_EQUAL} stays as is.
	 */
	public static void cleanResult(Set<IDBCmpResult> results){
		for (IDBCmpResult i : changed) {
			if(results.contains(i)){
				results.remove(IDBCmpResult.MERGE);
				results.remove(IDBCmpResult.EQUAL);
				results.add(IDBCmpResult.DIFFERENT);
				// One match is enough, because the rewrite is the same whichever category
				// triggered it.
				return;
			}
		}
	}
}
