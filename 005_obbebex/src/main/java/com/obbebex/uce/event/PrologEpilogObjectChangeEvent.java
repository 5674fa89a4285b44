/*
 * Event that carries a model PrologEpilogObject with its source, for
 * PrologEpilogObjectChangeListener.objectChanged.
 */
package com.obbebex.uce.event;

import com.obbebex.uce.model.PrologEpilogObject;

import java.util.EventObject;

public class PrologEpilogObjectChangeEvent extends EventObject {

    private PrologEpilogObject fObject;


    public PrologEpilogObjectChangeEvent(Object source, PrologEpilogObject object)
    {
        super(source);
        fObject = object;
    }

    public PrologEpilogObject getObject () {
        return fObject;
    }
}
