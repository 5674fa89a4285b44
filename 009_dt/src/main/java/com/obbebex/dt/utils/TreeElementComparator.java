package com.obbebex.dt.utils;

import java.util.Comparator;

import com.obbebex.dt.gui.DtTreeNode;

/**
 * Orders sibling tree nodes by name: numbers (test case and test step ids) by value, other names
 * alphabetically, case ignored.
 */
public class TreeElementComparator implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
        String a = String.valueOf(((DtTreeNode) o1).getUserObject());
        String b = String.valueOf(((DtTreeNode) o2).getUserObject());
        // Only names of 1 to 18 digits on both sides compare by value, so parseLong cannot
        // overflow. Example: "2" before "10", but "a10" before "a2".
        if (a.matches("\\d{1,18}") && b.matches("\\d{1,18}")) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        return a.compareToIgnoreCase(b);
    }
}
