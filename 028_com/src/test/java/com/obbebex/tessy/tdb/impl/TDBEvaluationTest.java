package com.obbebex.tessy.tdb.impl;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBValue;

import org.junit.Test;

/**
 * An actual value evaluated against its expected value by the native routine, which takes the
 * object's size.
 */
public class TDBEvaluationTest {

    /**
     * With a width of 3 passed last, *max* resolves to 2^3 - 1 = 7 rather than to the UINT8 limit
     * of 255.
     */
    @Test
    public void maxOfABitFieldIsItsOwnWidth() {
        // a 3-bit field of an 8-bit type holds at most 7
        assertEquals(TDBValue.Result.Passed,
                TDBInterfaceObjectImpl.evaluate(IFType.UINT8, TDBEvaluationMode.Equal, "7", "*max*", null, 0.0, 3));
    }
}
