/*
 * Checks that a text value containing "#" is displayed unchanged, with no conversion of the
 * character.
 */
package com.obbebex.tessy.sce.impl;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.idb.api.IFPass;

import org.junit.Test;

/** The display text of a scenario variable's value. */
public class VariableImplTest {

    @Test
    public void textValueWithHashIsShownAsItIs() {
        VariableImpl variable = new VariableImpl(1L, "msg", "char*", IFPass.IN);
        variable.setValue("item#2");
        assertEquals("item#2", variable.getDisplay());
    }
}
