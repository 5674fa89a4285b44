/*
 * Stub setting that combines a kind (none, normal or advanced) with a test-object-specific flag;
 * the _MOD constants lack that flag. fromInt and toInt round-trip every constant; for example
 * NONE_TOBJ encodes to 0x030 and decodes back.
 */
package com.obbebex.tessy.idb.api;

public enum IFStubUsage {
	NONE_MOD, NORMAL_MOD, ADVANCED_MOD, NONE_TOBJ, NORMAL_TOBJ, ADVANCED_TOBJ;

	private static final int IDB_STUB_CREATE_STUB = 0x001;
	private static final int IDB_STUB_CREATE_ADVANCED = 0x008;
	private static final int IDB_STUB_CREATE_NO_STUB = 0x010;
	private static final int IDB_STUB_CREATE_TOBJ_SPECIFIC = 0x020;
	/**
	 * Public marker bits that fromInt ignores and toInt never sets.
	 */
	public static final int IDB_STUB_STUBFLAG_DIRECTCALL = 0x100;
	public static final int IDB_STUB_STUBFLAG_NOTGENUINE = 0x200;

	/**
	 * The normal-stub bit is checked before the advanced bit, so 0x009 gives NORMAL_MOD. With
	 * neither bit set the result is a NONE kind whether or not 0x010 is set, so 0 and 0x010 both
	 * give NONE_MOD.
	 */
	public static IFStubUsage fromInt(int stubcreate) {
		if ((stubcreate & IDB_STUB_CREATE_STUB) != 0) {
			if ((stubcreate & IDB_STUB_CREATE_TOBJ_SPECIFIC) != 0) {
				return NORMAL_TOBJ;
			} else {
				return NORMAL_MOD;
			}
		} else if ((stubcreate & IDB_STUB_CREATE_ADVANCED) != 0) {
			if ((stubcreate & IDB_STUB_CREATE_TOBJ_SPECIFIC) != 0) {
				return ADVANCED_TOBJ;
			} else {
				return ADVANCED_MOD;
			}
		} else {
			if ((stubcreate & IDB_STUB_CREATE_TOBJ_SPECIFIC) != 0) {
				return NONE_TOBJ;
			} else {
				return NONE_MOD;
			}
		}
	}

	public Integer toInt() {
		int stubcreate = 0;
		if ((this == NORMAL_MOD) || this == NORMAL_TOBJ) {
			stubcreate = IDB_STUB_CREATE_STUB;
		} else if ((this == ADVANCED_MOD) || this == ADVANCED_TOBJ) {
			stubcreate = IDB_STUB_CREATE_ADVANCED;
		} else {
			// NONE kinds write the explicit no-stub bit 0x010 instead of leaving 0.
			stubcreate = IDB_STUB_CREATE_NO_STUB;
		}

		if ((this == ADVANCED_TOBJ) || (this == NONE_TOBJ) || (this == NORMAL_TOBJ)) {
			stubcreate = stubcreate | IDB_STUB_CREATE_TOBJ_SPECIFIC;
		}

		return Integer.valueOf(stubcreate);
	}

	public boolean isNormalStub() {
		return ((this == NORMAL_MOD) || (this == NORMAL_TOBJ));
	}

	public boolean isAdvancedStub() {
		return ((this == ADVANCED_MOD) || (this == ADVANCED_TOBJ));
	}

	public boolean isTestobjectSpecific() {
		return ((this == NORMAL_TOBJ) || (this == ADVANCED_TOBJ) || (this == NONE_TOBJ));
	}

	/**
	 * True for the normal and advanced kinds, in both module and test-object variants.
	 */
	public boolean isStub() {
		return (this != NONE_MOD) && (this != NONE_TOBJ);
	}
}
