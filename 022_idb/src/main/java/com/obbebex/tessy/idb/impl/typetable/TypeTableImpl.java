/*
 * Wraps a native type-table library, called through JNA, behind one shared instance returned by
 * getInstance. initialize passes a compiler id and a table file to the library and records whether
 * that succeeded. Until it returns true, each lookup skips the library and returns a fallback:
 * "*unknown*", an empty string, NONE or INT32.
 */
package com.obbebex.tessy.idb.impl.typetable;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.typetable.TypeTable;
import com.sun.jna.Library;

public class TypeTableImpl implements TypeTable {

	private static TypeTableImpl Instance = null;

	interface TypeTableDLL extends Library {
		/**
		 * Loaded once when the interface is first used; where the library can't be loaded (any
		 * host but Windows), its Java stand-in from stubs/native-tessy does the work.
		 */
		final TypeTableDLL fInstance = com.obbebex.stubs.natives.NativeStandIn.load("libtypetable-mingw", TypeTableDLL.class, com.obbebex.stubs.nativetessy.TypeTableLibrary::new);

		/*
		 * Global functions
		 */
		int typetable_init(long compiler_id, String typetable_file);

		String typetable_getTypeName(int type, long mask);

		String typetable_getKeywords(long pragma_mask);

		int typetable_String2TypeCode(String type_name);

		int typetable_getEnumTypeCode();

	}

	/**
	 * Set only by initialize, so a later failed initialize clears it again.
	 */
	private boolean initialized;

	private TypeTableImpl() {
		initialized = false;
	}

	public static TypeTableImpl getInstance() {
		if (Instance == null) {
			Instance = new TypeTableImpl();
		}
		return Instance;
	}

	@Override
	public String getTypeName(IFType type_code, long mask) {

		String result = null;
		if (initialized == true) {
			result = TypeTableDLL.fInstance.typetable_getTypeName(type_code.getSACCTypeCode(), mask);
		}
		// Also covers the library returning null for a code it does not know.
		if (result == null) {
			result = "*unknown*";
		}
		return result;
	}

	@Override
	public String getKeywords(long typemodifier) {
		if (!initialized) {
			return "";
		}
		return TypeTableDLL.fInstance.typetable_getKeywords(typemodifier);
	}

	@Override
	public boolean initialize(long compiler_id, String typetable_file) {
		// Any nonzero return from the library counts as success.
		if (TypeTableDLL.fInstance.typetable_init(compiler_id, typetable_file) != 0) {
			initialized = true;
		} else {
			initialized = false;
		}
		return initialized;

	}

	public IFType getTypeCode(String type) {
		IFType result = IFType.NONE;
		if (initialized) {
			int sacc_type = TypeTableDLL.fInstance.typetable_String2TypeCode(type);
			// A code of zero or below counts as no match and leaves NONE.
			if (sacc_type > 0) {
				result = IFType.fromSACC(sacc_type);
			}
		}
		return result;

	}

	public IFType getEnumTypecode() {
		IFType result = IFType.INT32;
		if (initialized) {
			int sacc_type = TypeTableDLL.fInstance.typetable_getEnumTypeCode();
			// Same guard as getTypeCode, but the default here is INT32.
			if (sacc_type > 0) {
				result = IFType.fromSACC(sacc_type);
			}
		}
		return result;

	}
}
