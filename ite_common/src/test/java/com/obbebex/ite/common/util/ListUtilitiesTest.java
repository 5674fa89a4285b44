/*
 * Checks that ListUtilities reads back what it writes, and how it treats regex separators,
 * trailing separators and empty input.
 */
package com.obbebex.ite.common.util;

import static org.junit.Assert.assertEquals;

import com.obbebex.ite.common.util.stringconversion.ListUtilities;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListUtilitiesTest {

    @Test
    public void listWrittenWithDefaultSeparatorReadsBack() {
        List<String> list = Arrays.asList("a", "b c", "d");
        // The null separator is expected to mean a comma, and the inner space of b c must be kept.
        assertEquals(list, ListUtilities.ListFromString(ListUtilities.ListToString(list, null), ","));
        // The separator is used as a regex; the expected result drops the space after the
        // semicolon and the empty item after the last comma.
        assertEquals(Arrays.asList("A=1", "B", "C"), ListUtilities.ListFromString("A=1; B,C,", "[,;]"));
        assertEquals("x,y,-z", ListUtilities.ListsToString(Arrays.asList("x", "y"), null, Arrays.asList("z"), "-"));
        // Empty input must give an empty list, not one empty element.
        assertEquals(0, ListUtilities.ListFromString("", ",").size());
    }
}
