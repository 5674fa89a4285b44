package com.obbebex.uce.tree;

import java.util.Comparator;

/**
 * Orders stub function names alphabetically, case ignored, then case sensitive.
 */
public class StubNameComparator implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
        String a = o1.toString();
        String b = o2.toString();
        int r = a.compareToIgnoreCase(b);
        // Breaks ties between names that differ only in case, e.g. "Init" before "init", so only
        // identical names compare equal.
        return r != 0 ? r : a.compareTo(b);
    }
}
