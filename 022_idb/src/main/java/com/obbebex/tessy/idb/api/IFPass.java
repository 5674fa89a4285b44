/*
 * Passing modes with conversion to and from single-bit integer codes. fromInt and toInt are
 * inverse for every constant, and the queries below count INOUT as both IN and OUT.
 */
package com.obbebex.tessy.idb.api;

public enum IFPass {
	UNDEFINED, IRRELEVANT, IN, OUT, INOUT, EXTERN, UNKNOWN;

	private static final int IDB_PASS_UNDEFINED = 0x00;
	private static final int IDB_PASS_IRRELEVANT = 0x01;
	private static final int IDB_PASS_IN = 0x02;
	private static final int IDB_PASS_OUT = 0x04;
	private static final int IDB_PASS_INOUT = 0x08;
	private static final int IDB_PASS_EXTERN = 0x10;
	private static final int IDB_PASS_UNKNOWN = 0x40;

	/**
	 * Only an exact single code matches. 0, unmatched values and combined bits such as 0x06
	 * (IN|OUT) all give UNDEFINED, not INOUT.
	 */
	public static IFPass fromInt(int idb_pass) {
		IFPass pass;
		switch (idb_pass) {
		case IDB_PASS_IRRELEVANT:
			pass = IRRELEVANT;
			break;
		case IDB_PASS_IN:
			pass = IN;
			break;
		case IDB_PASS_OUT:
			pass = OUT;
			break;
		case IDB_PASS_INOUT:
			pass = INOUT;
			break;
		case IDB_PASS_EXTERN:
			pass = EXTERN;
			break;
		case IDB_PASS_UNKNOWN:
			pass = UNKNOWN;
			break;
		case IDB_PASS_UNDEFINED:
		default:
			pass = UNDEFINED;
			break;
		}

		return pass;
	}

	public int toInt() {
		int pass;
		switch (this) {
		case IRRELEVANT:
			pass = IDB_PASS_IRRELEVANT;
			break;
		case IN:
			pass = IDB_PASS_IN;
			break;
		case OUT:
			pass = IDB_PASS_OUT;
			break;
		case INOUT:
			pass = IDB_PASS_INOUT;
			break;
		case EXTERN:
			pass = IDB_PASS_EXTERN;
			break;
		case UNKNOWN:
			pass = IDB_PASS_UNKNOWN;
			break;
		case UNDEFINED:
		default:
			pass = IDB_PASS_UNDEFINED;
			break;
		}
		return pass;
	}

	public boolean isIN() {
		return this == IN || this == INOUT;
	}

	public boolean isOUT() {
		return this == OUT || this == INOUT;
	}

	public boolean isIN_Or_OUT() {
		return this == OUT || this == IN || this == INOUT;
	}

	/**
	 * IN and OUT also accept INOUT, so INOUT.hasPassing(IN) is true but IN.hasPassing(INOUT) is
	 * false. IRRELEVANT, INOUT and EXTERN need an exact match, and UNDEFINED or UNKNOWN as
	 * argument always give false.
	 */
	public boolean hasPassing(IFPass passing) {
		switch (passing) {
		case IN:
			return isIN();

		case OUT:
			return isOUT();

		case IRRELEVANT:
		case INOUT:
		case EXTERN:
			return this == passing;

		default:
			return false;
		}
	}
}
