/*
 * Lists the kinds of test, each with a fixed display wording that getWording returns.
 */
package com.obbebex.tessy.model.common.api;

public enum TestType {
    NONE		( "None" ),
    UNIT		( "Unit" ),
    COMPONENT	( "Component" ),
    TPT			( "TPT" );

    private final String wording;

    TestType(String wording) {
        this.wording = wording;
    }

    public String getWording() {
        return wording;
    }
}
