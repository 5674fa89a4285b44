package com.obbebex.tessy.tde.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The indices typed into the Show Array Elements dialog, read by its parser on every keystroke.
 */
public class ShowArrayElementsDialogTest {

    /**
     * The timeout fails the test if the parse takes longer than 5 seconds instead of refusing the
     * range at once.
     */
    @Test(timeout = 5000)
    public void aRangeUpToTheLargestIntIsRefusedAtOnce() throws Exception {
        // The parser is a private nested class, reached by reflection; its constructor takes an
        // int array, here {4}.
        Class<?> parserClass = Class.forName(ShowArrayElementsDialog.class.getName() + "$ArrayIndexParser");
        Constructor<?> constructor = parserClass.getDeclaredConstructor(int[].class);
        constructor.setAccessible(true);
        Method parse = parserClass.getDeclaredMethod("parse", String.class);
        parse.setAccessible(true);
        try {
            // With {4}, the end 2147483647 (Integer.MAX_VALUE) is out of bounds, so the range is
            // refused.
            parse.invoke(constructor.newInstance(new int[] {4}), "0-2147483647");
            fail("the range was taken");
        } catch (InvocationTargetException refused) {
            // the dialog shows this message at the text field and disables OK
            assertEquals("Index '2147483647' is out of bounds", refused.getCause().getMessage());
        }
    }
}
