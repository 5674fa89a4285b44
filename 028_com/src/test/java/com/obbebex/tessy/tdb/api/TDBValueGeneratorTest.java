/*
 * Checks that TDBValueGenerator draws values across the span its bounds allow. A helper collects
 * 100 draws into a set, so the tests look only at distinct values.
 */
package com.obbebex.tessy.tdb.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obbebex.tessy.idb.api.IFType;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Random values for Initialize Test Data: drawn within the given bounds and the type's range.
 */
public class TDBValueGeneratorTest {

    /**
     * Only the bounds are given; the other constructor arguments are null or false. For BOOLEAN
     * with bounds 0 and 1, a set of size 2 means both values came up among the 100 draws.
     */
    private static Set<Integer> draw(Long[] bounds, IFType type) {
        TDBValueGenerator generator = new TDBValueGenerator(null, null, bounds, null, false, false);
        Set<Integer> values = new HashSet<Integer>();
        for (int i = 0; i < 100; i++) {
            values.add(generator.nextRandom(type));
        }
        return values;
    }

    @Test
    public void booleanTakesBothValues() {
        assertEquals(2, draw(new Long[] { 0L, 1L }, IFType.BOOLEAN).size());
    }

    @Test
    public void wideBoundsOfAnIntGiveValuesOtherThanZero() {
        Set<Integer> values = draw(new Long[] { -2000000000L, 2000000000L }, IFType.INT32);
        // With 0 removed, the set is empty only if every one of the 100 draws was zero.
        values.remove(0);
        assertFalse(values.isEmpty());
    }
}
