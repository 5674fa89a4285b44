/*
 * Scope kinds for objects and functions, with conversion to and from an int word whose low bits
 * give the scope and higher bits add markers for call references, synthetic and not-genuine
 * objects. Decoding and encoding are not inverse for every constant: PARAMETER, RETURN, DYNAMIC
 * and GLOBALTYPE encode with no scope bit, and fromInt never returns DYNAMIC or GLOBALTYPE.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.tessy.idb.api.types.IFObject;

public enum IFScope {
	UNKNOWN, LOCAL, GLOBAL, STATIC, EXTERN, RETURN, PARAMETER, DYNAMIC, STATIC_LOCAL, SIGNAL, GLOBALTYPE;

	private final static int IDB_SCOPE_LOCAL = 0x001;
	private final static int IDB_SCOPE_GLOBAL = 0x002;
	private final static int IDB_SCOPE_STATIC = 0x004;
	private final static int IDB_SCOPE_EXTERN = 0x008;
	private final static int IDB_SCOPE_RETURN = 0x010;
	private final static int IDB_SCOPE_PARAMETER = 0x020;
	/**
	 * The public constants are marker bits that fromInt does not test; only the private bits
	 * decide the scope.
	 */
	public final static int IDB_SCOPE_DYNAMIC = 0x040;
	private final static int IDB_SCOPE_STATIC_LOCAL = 0x100;
	private final static int IDB_SCOPE_SIGNAL = 0x200;
	public final static int IDB_SCOPE_CALLREF = 0x400;
	public final static int IDB_SCOPE_ADVSTUBVECTOR = 0x1000;
	public final static int IDB_SCOPE_SYNTHETIC = 0x2000;
	public static final int IDB_SCOPE_NOTGENUINE = 0x4000;

	/**
	 * Bits are tested in a fixed order, so EXTERN wins over all others: 0x00A (EXTERN|GLOBAL)
	 * gives EXTERN and 0x003 gives LOCAL. Markers are ignored, so 0x404 gives STATIC and 0x400
	 * alone gives UNKNOWN.
	 */
	public static IFScope fromInt(int idbscope) {
		if ((idbscope & IDB_SCOPE_EXTERN) != 0) {
			return EXTERN;
		} else if ((idbscope & IDB_SCOPE_LOCAL) != 0) {
			return LOCAL;
		} else if ((idbscope & IDB_SCOPE_GLOBAL) != 0) {
			return GLOBAL;
		} else if ((idbscope & IDB_SCOPE_STATIC) != 0) {
			return STATIC;
		} else if ((idbscope & IDB_SCOPE_RETURN) != 0) {
			return RETURN;
		} else if ((idbscope & IDB_SCOPE_PARAMETER) != 0) {
			return PARAMETER;
		} else if ((idbscope & IDB_SCOPE_STATIC_LOCAL) != 0) {
			return STATIC_LOCAL;
		}

		else if ((idbscope & IDB_SCOPE_STATIC_LOCAL) != 0) {
			return STATIC_LOCAL;
		} else if ((idbscope & IDB_SCOPE_SIGNAL) != 0) {
			return SIGNAL;
		}

		return UNKNOWN;
	}

	/**
	 * Only LOCAL, GLOBAL, STATIC, EXTERN, STATIC_LOCAL and SIGNAL set a scope bit. Markers are
	 * then ORed in, so a static call-reference object that is synthetic and not genuine gives
	 * 0x004|0x400|0x2000|0x4000 = 0x6404.
	 */
	public static Integer toInt(IFObject obj) {
		int idbscope = 0x0000;
		switch (obj.getScope()) {
		case LOCAL: {
			idbscope = IDB_SCOPE_LOCAL;
			break;
		}

		case GLOBAL: {
			idbscope = IDB_SCOPE_GLOBAL;
			break;
		}

		case STATIC: {
			idbscope = IDB_SCOPE_STATIC;
			break;
		}

		case EXTERN: {
			idbscope = IDB_SCOPE_EXTERN;
			break;
		}

		case STATIC_LOCAL:
			idbscope = IDB_SCOPE_STATIC_LOCAL;
			break;

		case SIGNAL:
			idbscope = IDB_SCOPE_SIGNAL;
			break;

		case GLOBALTYPE:
		case PARAMETER:
		case RETURN:
		case DYNAMIC:
		case UNKNOWN:
		default:
			break;
		}

		if (obj.isCallRef()) {
			idbscope = idbscope | IDB_SCOPE_CALLREF;
		}

		if (obj.isSynthetic()) {
			idbscope = idbscope | IDB_SCOPE_SYNTHETIC;
		}

		if (!obj.isGenuine()) {
			idbscope = idbscope | IDB_SCOPE_NOTGENUINE;
		}

		return Integer.valueOf(idbscope);
	}

	/**
	 * Functions get a scope bit only for LOCAL, GLOBAL, STATIC and EXTERN, and only the synthetic
	 * marker. Call-reference and not-genuine bits are never set here.
	 */
	public static Integer toInt(IDBFunction fnct) {
		int idbscope = 0x0000;
		switch (fnct.getScope()) {
		case LOCAL: {
			idbscope = IDB_SCOPE_LOCAL;
			break;
		}

		case GLOBAL: {
			idbscope = IDB_SCOPE_GLOBAL;
			break;
		}

		case STATIC: {
			idbscope = IDB_SCOPE_STATIC;
			break;
		}

		case EXTERN: {
			idbscope = IDB_SCOPE_EXTERN;
			break;
		}

		case GLOBALTYPE:
		case PARAMETER:
		case RETURN:
		case DYNAMIC:
		case STATIC_LOCAL:
		case UNKNOWN:
		case SIGNAL:
		default:
			break;
		}

		if (fnct.isSynthetic()) {
			idbscope = idbscope | IDB_SCOPE_SYNTHETIC;
		}

		return Integer.valueOf(idbscope);
	}

	/**
	 * Lower-case words; STATIC_LOCAL reads "local static" and GLOBALTYPE reads "global type".
	 */
	@Override
	public String toString() {
		String result = "";

		switch (this) {
		case UNKNOWN:
			result = "unknown";
			break;
		case LOCAL:
			result = "local";
			break;
		case GLOBAL:
			result = "global";
			break;
		case STATIC:
			result = "static";
			break;
		case EXTERN:
			result = "extern";
			break;
		case RETURN:
			result = "return";
			break;
		case PARAMETER:
			result = "parameter";
			break;
		case DYNAMIC:
			result = "dynamic";
			break;
		case STATIC_LOCAL:
			result = "local static";
			break;
		case SIGNAL:
			result = "signal";
			break;
		case GLOBALTYPE:
			result = "global type";
			break;

		default:
			break;
		}

		return result;
	}

}
