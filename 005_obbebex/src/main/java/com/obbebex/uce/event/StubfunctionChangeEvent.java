/*
 * Event that carries a model Stubfunction with its source for StubfunctionChangeListener; it has
 * the same shape as StubfunctionNodeChangeEvent but is a separate type.
 */
package com.obbebex.uce.event;

import com.obbebex.uce.model.Stubfunction;

import java.util.EventObject;

public class StubfunctionChangeEvent extends EventObject {

    private Stubfunction fStubfunction;


    public StubfunctionChangeEvent(Object source, Stubfunction sf)
    {
        super(source);
        fStubfunction = sf;
    }

    public Stubfunction getStubfunction () {
        return fStubfunction;
    }
}
