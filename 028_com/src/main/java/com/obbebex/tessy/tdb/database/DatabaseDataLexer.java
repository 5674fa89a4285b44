package com.obbebex.tessy.tdb.database;

import com.obbebex.tessy.tdb.api.TDBType;

import java.util.Map;

/**
 * Reads a test data block as the daemon hands it back and fills the maps of the test database.
 * The block holds one line per datum, as written by the toString methods of the data classes:
 * <ul>
 * <li>{@code V <value id> <type id> [<#mode>] <flags> <value>}</li>
 * <li>{@code A <value id> <type id> <index> <array id>}</li>
 * <li>{@code P <value id> <type id> <target value id> <target type id> <kind | flags << 16> <target name>}</li>
 * <li>{@code D <value id> <type id> <dimension> <name>}</li>
 * </ul>
 * Empty lines are skipped; any other line is refused with a RuntimeException caused by a
 * {@link DatabaseDataLexerException}.
 */
public class DatabaseDataLexer {

    private final DataType fKind;

    private int fLine;

    public DatabaseDataLexer(DataType kind, Map<Data, Value> values, Map<Data, Array> arrays, Map<Data, Pointer> pointers,
            Map<Data, Dynamic> dynamics, String data) {
        fKind = kind;
        // The -1 limit keeps trailing empty strings, so fLine counts every line of the block;
        // empty ones are then skipped.
        for (String line : data.split("\n", -1)) {
            fLine++;
            if (line.isEmpty()) {
                continue;
            }
            try {
                String[] f;
                switch (line.charAt(0)) {
                    case 'V':
                        f = fields(line, 4);
                        // The mode is optional: a third token starting with # marks it, and the
                        // line is split again into five fields so the value stays the rest. "V 7 3
                        // #m 0 a b" gives 7, 3, #m, 0 and "a b".
                        if (f[2].startsWith("#")) {
                            f = fields(line, 5);
                            put(values, new Value(0, kind, number(f[0]), number(f[1]), f[4], f[2], (int) number(f[3])));
                        }
                        else {
                            put(values, new Value(0, kind, number(f[0]), number(f[1]), f[3], null, (int) number(f[2])));
                        }
                        break;
                    case 'A':
                        f = fields(line, 4);
                        put(arrays, new Array(0, kind, number(f[0]), number(f[1]), (int) number(f[2]), number(f[3])));
                        break;
                    case 'P':
                        f = fields(line, 6);
                        // Low 16 bits hold the target kind, the bits above the flags: 65538 gives
                        // kind 2, Interface, and flags 1.
                        int type = (int) number(f[4]);
                        // The literal text null in the name field means no target name.
                        put(pointers, new Pointer(0, kind, number(f[0]), number(f[1]), number(f[2]), number(f[3]),
                                targetType(type & 0xFFFF), "null".equals(f[5]) ? null : f[5], type >>> 16));
                        break;
                    case 'D':
                        f = fields(line, 4);
                        put(dynamics, new Dynamic(0, kind, number(f[0]), number(f[1]), (int) number(f[2]), f[3]));
                        break;
                    default:
                        throw new DatabaseDataLexerException();
                }
            }
            catch (DatabaseDataLexerException | RuntimeException e) {
                // Format errors and runtime exceptions of the data constructors alike end here
                // with the kind and 1-based line number; a runtime exception is replaced by a new
                // DatabaseDataLexerException as the cause.
                throw new RuntimeException(String.format("bad %s data at line %d: %s", fKind, fLine, line),
                        e instanceof DatabaseDataLexerException ? e : new DatabaseDataLexerException());
            }
        }
    }

    private static <T extends Data> void put(Map<Data, T> map, T data) {
        // Each datum is its own key, so an equal datum read later replaces the earlier value.
        map.put(data, data);
    }

    /**
     * Splits "X f1 f2 ..." into count fields; the last field takes the rest of the line, blanks
     * included.
     */
    private static String[] fields(String line, int count) throws DatabaseDataLexerException {
        // The kind letter must be followed by a blank; a bare "V" or "Vx" is refused.
        if (line.length() < 2 || line.charAt(1) != ' ') {
            throw new DatabaseDataLexerException();
        }
        // The limit leaves the rest of the line in the last field; "A 1 2 3" yields three fields
        // and is refused, and a double blank yields an empty field that number rejects.
        String[] f = line.substring(2).split(" ", count);
        if (f.length != count) {
            throw new DatabaseDataLexerException();
        }
        return f;
    }

    private static long number(String text) throws DatabaseDataLexerException {
        try {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e) {
            throw new DatabaseDataLexerException();
        }
    }

    /**
     * Codes outside 1 to 3, 0 included, map to Other.
     */
    private static TDBType targetType(int kind) {
        switch (kind) {
            case 1:
                return TDBType.Dynamic;
            case 2:
                return TDBType.Interface;
            case 3:
                return TDBType.Address;
            default:
                return TDBType.Other;
        }
    }
}
