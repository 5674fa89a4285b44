package com.obbebex.ite.common.util.stringconversion;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists stored as one string. Entries are joined with a separator, a comma when none is given;
 * reading splits on a regular expression, trims each entry and drops empty ones.
 */
public final class ListUtilities {

    private static final String DEFAULT_SEPARATOR = ",";

    private ListUtilities() {
    }

    /**
     * @param string the stored list, may be null or empty (gives an empty list)
     * @param separatorRegex the regular expression between entries, e.g. "," or "[,;]"
     * @return a new modifiable list of the entries
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> ListFromString(final String string, final String separatorRegex) {
        final List<T> list = new ArrayList<T>();
        if (string != null) {
            // The separator is a regular expression, so "." or "|" must be escaped. Empty entries,
            // including trailing ones, end up dropped.
            for (final String entry : string.split(separatorRegex == null ? DEFAULT_SEPARATOR : separatorRegex)) {
                final String trimmed = entry.trim();
                if (!trimmed.isEmpty()) {
                    // Unchecked cast: every entry is a String, so any other T fails only where an
                    // element is used.
                    list.add((T) trimmed);
                }
            }
        }
        return list;
    }

    /**
     * @param list the entries, written with toString; null gives ""
     * @param separator the text between entries, null for a comma
     */
    public static <T> String ListToString(final List<T> list, final String separator) {
        final StringBuilder result = new StringBuilder();
        if (list != null) {
            for (final T entry : list) {
                if (result.length() > 0) {
                    // Written literally, unlike the regular expression used on reading, so an
                    // entry containing the separator splits when read back.
                    result.append(separator == null ? DEFAULT_SEPARATOR : separator);
                }
                // A null entry is written as "null".
                result.append(entry);
            }
        }
        return result.toString();
    }

    /**
     * Writes two lists into one string: the entries of the first, then those of the second, each
     * with the given prefix, e.g. (["a","b"], null, ["c"], "-") gives "a,b,-c".
     */
    public static <T> String ListsToString(final List<T> list, final String separator, final List<T> prefixedList,
        final String prefix) {
        final List<Object> all = new ArrayList<Object>();
        if (list != null) {
            // Unprefixed entries come first and therefore come first when read back.
            all.addAll(list);
        }
        if (prefixedList != null) {
            for (final T entry : prefixedList) {
                // A null prefix is written as "null" before each entry.
                all.add(prefix + entry);
            }
        }
        return ListToString(all, separator);
    }
}
