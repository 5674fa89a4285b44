/*
 * Event that carries a Stubfunction with its source for StubfunctionNodeChangeListener; being a
 * separate type keeps it apart from StubfunctionChangeEvent listeners.
 */
package com.obbebex.uce.event;

import com.obbebex.uce.model.Stubfunction;

import java.util.EventObject;

public class StubfunctionNodeChangeEvent extends EventObject {

    private Stubfunction fStubfunction;


    public StubfunctionNodeChangeEvent(Object source, Stubfunction sf)
    {
        super(source);
        fStubfunction = sf;
    }

    public Stubfunction getStubfunction () {
        return fStubfunction;
    }
}
