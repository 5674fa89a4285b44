/*
 * Stand-in for the Windows type table library (libtypetable-mingw) that 022_idb's TypeTableImpl
 * binds through JNA: the C type names of the interface type codes, the type modifier keywords
 * and the reverse lookup from a type name to its code, for a compiler with 8/16/32/64 bit
 * char/short/int/long long and a 32 bit long. The type table file given to init is not read
 * (its format is the compiler vendor's); init succeeds for any compiler id.
 */
package com.obbebex.stubs.nativetessy;

import java.util.LinkedHashMap;
import java.util.Map;

public class TypeTableLibrary {

    /** Type code of int, which enums have. */
    private static final int INT32 = 0x000A;

    /** Modifier bit of const (IFObjectImpl.TYPE_MODIFIER_CONST). */
    private static final long CONST = 1;

    /** The type names by type code; the first name of a code is the one shown. */
    private static final Map<String, Integer> CODES = new LinkedHashMap<String, Integer>();

    static {
        CODES.put("char", 0x0004);
        CODES.put("unsigned char", 0x0005);
        CODES.put("unsigned short", 0x0006);
        CODES.put("unsigned short int", 0x0006);
        CODES.put("unsigned int", 0x0007);
        CODES.put("unsigned", 0x0007);
        CODES.put("unsigned long", 0x0007);
        CODES.put("unsigned long int", 0x0007);
        CODES.put("signed char", 0x0008);
        CODES.put("short", 0x0009);
        CODES.put("short int", 0x0009);
        CODES.put("signed short", 0x0009);
        CODES.put("int", INT32);
        CODES.put("signed int", INT32);
        CODES.put("signed", INT32);
        CODES.put("long", INT32);
        CODES.put("long int", INT32);
        CODES.put("signed long", INT32);
        CODES.put("float", 0x000B);
        CODES.put("double", 0x000C);
        CODES.put("long double", 0x000D);
        CODES.put("long long", 0x0015);
        CODES.put("long long int", 0x0015);
        CODES.put("signed long long", 0x0015);
        CODES.put("unsigned long long", 0x0016);
        CODES.put("unsigned long long int", 0x0016);
        CODES.put("wchar_t", 0x0017);
        CODES.put("_Bool", 0x0018);
        CODES.put("bool", 0x0018);
        CODES.put("void", 0x0023);
    }

    public int typetable_init(final long compiler_id, final String typetable_file) {
        return 1;
    }

    public String typetable_getTypeName(final int type, final long mask) {
        for (final Map.Entry<String, Integer> entry : CODES.entrySet()) {
            if (entry.getValue() == type) {
                return entry.getKey();
            }
        }
        return null;
    }

    public String typetable_getKeywords(final long pragma_mask) {
        return (pragma_mask & CONST) != 0 ? "const" : "";
    }

    public int typetable_String2TypeCode(final String type_name) {
        final Integer code = type_name == null ? null : CODES.get(type_name.trim().replaceAll("\\s+", " "));
        return code == null ? 0 : code;
    }

    public int typetable_getEnumTypeCode() {
        return INT32;
    }
}
