/*
 * Supplies a C-style token marker with a word list for the PRACTICE script language, so the
 * highlighting comes from CTokenMarker and only the set of looked-up words changes. Both the
 * no-argument constructor and getDefaultKeywords get their list from the static
 * getPracticeKeywords, which builds a new KeywordMap on each call. The second constructor lets a
 * caller pass any map instead. Every word in the built list is stored with the same byte value, 6,
 * so that value never tells one PRACTICE word from another.
 */
package com.obbebex.swing.jedit.tokenmarker;

import com.obbebex.swing.jedit.KeywordMap;

/**
 * Both constructors pass false as the first superclass argument, so the two differ only in where
 * the keyword map comes from.
 */
public class PracticeTokenMarker extends CTokenMarker {

	public PracticeTokenMarker() {
		// getPracticeKeywords is static, which is what lets it run here as an argument to super;
		// each marker built this way gets its own freshly built map, not one shared with other
		// instances.
		super(false, getPracticeKeywords());
	}

	public PracticeTokenMarker(KeywordMap theKeywords) {
		// The given map goes to the superclass as is. Nothing here checks it for null or merges it
		// with the PRACTICE words, so a caller who wants both can start from getPracticeKeywords()
		// and add its own entries.
		super(false, theKeywords);
	}

	/**
	 * Returns the keywords of the PRACTICE script language.
	 */
	public KeywordMap getDefaultKeywords() {
		// Builds a new map on each call rather than returning the one this instance was built
		// with. Changes to the result therefore never reach this marker's map, and a marker made
		// with a custom map still reports the PRACTICE list here.
		return getPracticeKeywords();
	}

	/**
	 * Returns the keywords of the PRACTICE script language.
	 */
	public static KeywordMap getPracticeKeywords() {
		// A new map per call means no two callers share entries. Building it costs one add per
		// word, 166 in all, so a caller that needs the list often can keep the result.
		KeywordMap keywords = new KeywordMap(true);
		// PRACTICE Token Marker 
		keywords.add("ABORT", (byte) 6);
		keywords.add("ABSOLUTE", (byte) 6);
		keywords.add("ADD", (byte) 6);
		keywords.add("ADDRESS", (byte) 6);
		keywords.add("AGAINST", (byte) 6);
		keywords.add("ANALYZE", (byte) 6);
		keywords.add("AND", (byte) 6);
		keywords.add("APPEND", (byte) 6);
		keywords.add("AS", (byte) 6);
		keywords.add("ASSEMBLE", (byte) 6);
		keywords.add("AT", (byte) 6);
		keywords.add("BANK", (byte) 6);
		keywords.add("BATCH", (byte) 6);
		keywords.add("BIT", (byte) 6);
		keywords.add("BITSOF", (byte) 6);
		keywords.add("BREAK", (byte) 6);
		keywords.add("BUFFER", (byte) 6);
		keywords.add("BUS", (byte) 6);
		keywords.add("BYTE", (byte) 6);
		keywords.add("CHANGE", (byte) 6);
		keywords.add("CHAR", (byte) 6);
		keywords.add("CLEAR", (byte) 6);
		keywords.add("CLOSE", (byte) 6);
		keywords.add("CODE", (byte) 6);
		keywords.add("COMBINE", (byte) 6);
		keywords.add("COMMAND", (byte) 6);
		keywords.add("COMPARE", (byte) 6);
		keywords.add("CONDITION", (byte) 6);
		keywords.add("CONFIRM", (byte) 6);
		keywords.add("CONST", (byte) 6);
		keywords.add("CONTINUE", (byte) 6);
		keywords.add("COPY", (byte) 6);
		keywords.add("COUNT", (byte) 6);
		keywords.add("COVER", (byte) 6);
		keywords.add("DATA", (byte) 6);
		keywords.add("DATE", (byte) 6);
		keywords.add("DELETE", (byte) 6);
		keywords.add("DEMAND", (byte) 6);
		keywords.add("DISABLE", (byte) 6);
		keywords.add("DIV", (byte) 6);
		keywords.add("DOUBLE", (byte) 6);
		keywords.add("DOWN", (byte) 6);
		keywords.add("DUMP", (byte) 6);
		keywords.add("DURATION", (byte) 6);
		keywords.add("DWORD", (byte) 6);
		keywords.add("ELIF", (byte) 6);
		keywords.add("ELSE", (byte) 6);
		keywords.add("EMULATOR", (byte) 6);
		keywords.add("ENABLE", (byte) 6);
		keywords.add("END", (byte) 6);
		keywords.add("ENUM", (byte) 6);
		keywords.add("EVALUATE", (byte) 6);
		keywords.add("EVENT", (byte) 6);
		keywords.add("EXCLUDE", (byte) 6);
		keywords.add("EXECUTE", (byte) 6);
		keywords.add("EXITLOOP", (byte) 6);
		keywords.add("EXTERN", (byte) 6);
		keywords.add("FILL", (byte) 6);
		keywords.add("FLOAT", (byte) 6);
		keywords.add("FOR", (byte) 6);
		keywords.add("FORWARD", (byte) 6);
		keywords.add("FROM", (byte) 6);
		keywords.add("FULL", (byte) 6);
		keywords.add("GLOBAL", (byte) 6);
		keywords.add("GO", (byte) 6);
		keywords.add("HALT", (byte) 6);
		keywords.add("HEX", (byte) 6);
		keywords.add("HIGHSPEED", (byte) 6);
		keywords.add("HISTOGRAM", (byte) 6);
		keywords.add("HOST", (byte) 6);
		keywords.add("IF", (byte) 6);
		keywords.add("IGNORE", (byte) 6);
		keywords.add("IMAGE", (byte) 6);
		keywords.add("INCLUDE", (byte) 6);
		keywords.add("INDENT", (byte) 6);
		keywords.add("INFO", (byte) 6);
		keywords.add("INPUT", (byte) 6);
		keywords.add("INSIDE", (byte) 6);
		keywords.add("INSTR", (byte) 6);
		keywords.add("INT", (byte) 6);
		keywords.add("INT8", (byte) 6);
		keywords.add("INT16", (byte) 6);
		keywords.add("INT32", (byte) 6);
		keywords.add("INTO", (byte) 6);
		keywords.add("LEN", (byte) 6);
		keywords.add("LINE", (byte) 6);
		keywords.add("LINEAR", (byte) 6);
		keywords.add("LOAD", (byte) 6);
		keywords.add("LOCAL", (byte) 6);
		keywords.add("LOG", (byte) 6);
		keywords.add("LOGARITHMIC", (byte) 6);
		keywords.add("LONG", (byte) 6);
		keywords.add("MAP", (byte) 6);
		keywords.add("MATCH", (byte) 6);
		keywords.add("MIXED", (byte) 6);
		keywords.add("MODE", (byte) 6);
		keywords.add("MONITOR", (byte) 6);
		keywords.add("MOVE", (byte) 6);
		keywords.add("NESTING", (byte) 6);
		keywords.add("NEWEST", (byte) 6);
		keywords.add("NEXT", (byte) 6);
		keywords.add("NOT", (byte) 6);
		keywords.add("OBJECT", (byte) 6);
		keywords.add("OFFSET", (byte) 6);
		keywords.add("OLDEST", (byte) 6);
		keywords.add("OR", (byte) 6);
		keywords.add("OUT", (byte) 6);
		keywords.add("OUTPUT", (byte) 6);
		keywords.add("OUTSIDE", (byte) 6);
		keywords.add("OVERLAP", (byte) 6);
		keywords.add("PAUSE", (byte) 6);
		keywords.add("PROCESSOR", (byte) 6);
		keywords.add("PROFILE", (byte) 6);
		keywords.add("PROTECTED", (byte) 6);
		keywords.add("QUIT", (byte) 6);
		keywords.add("RAW", (byte) 6);
		keywords.add("REAL23", (byte) 6);
		keywords.add("REAL64", (byte) 6);
		keywords.add("REAL80", (byte) 6);
		keywords.add("REGION", (byte) 6);
		keywords.add("REGISTER", (byte) 6);
		keywords.add("RELATIVE", (byte) 6);
		keywords.add("REMOVE", (byte) 6);
		keywords.add("RESET", (byte) 6);
		keywords.add("RESTART", (byte) 6);
		keywords.add("RESTORE", (byte) 6);
		keywords.add("RETURN", (byte) 6);
		keywords.add("SAVE", (byte) 6);
		keywords.add("SEARCH", (byte) 6);
		keywords.add("SEGMENT", (byte) 6);
		keywords.add("SEQUENCE", (byte) 6);
		keywords.add("SESSION", (byte) 6);
		keywords.add("SET", (byte) 6);
		keywords.add("SHORT", (byte) 6);
		keywords.add("SIGNAL", (byte) 6);
		keywords.add("SIGNED", (byte) 6);
		keywords.add("SIZEOF", (byte) 6);
		keywords.add("SNAPSHOT", (byte) 6);
		keywords.add("STAE", (byte) 6);
		keywords.add("STEP", (byte) 6);
		keywords.add("STRUCT", (byte) 6);
		keywords.add("SWITCH", (byte) 6);
		keywords.add("SYMBOLS", (byte) 6);
		keywords.add("SYSTEM", (byte) 6);
		keywords.add("TABLE", (byte) 6);
		keywords.add("TARGET", (byte) 6);
		keywords.add("TEST", (byte) 6);
		keywords.add("TIME", (byte) 6);
		keywords.add("TIMER", (byte) 6);
		keywords.add("TO", (byte) 6);
		keywords.add("TRACE", (byte) 6);
		keywords.add("TRIGGER", (byte) 6);
		keywords.add("UNASSEMBLE", (byte) 6);
		keywords.add("UNION", (byte) 6);
		keywords.add("UNSIGNED", (byte) 6);
		keywords.add("UNTIL", (byte) 6);
		keywords.add("UP", (byte) 6);
		keywords.add("VERIFY", (byte) 6);
		keywords.add("VERSION", (byte) 6);
		keywords.add("VIEW", (byte) 6);
		keywords.add("VOID", (byte) 6);
		keywords.add("WAIT", (byte) 6);
		keywords.add("WATCH", (byte) 6);
		keywords.add("WHILE", (byte) 6);
		keywords.add("WITH", (byte) 6);
		keywords.add("WORD", (byte) 6);

		// The map is returned fully filled, and this method keeps no reference to it, so the
		// caller alone holds it.
		return keywords;
	}
}
