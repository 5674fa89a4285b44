/*
 * Event that carries an untyped node reference with its source, for
 * DefinitionDeclarationNodeChangeListener.nodeChanged.
 */
package com.obbebex.uce.event;

import java.util.EventObject;

public class DefinitionDeclarationNodeChangeEvent extends EventObject {

    private Object fNode;


    public DefinitionDeclarationNodeChangeEvent(Object source, Object node)
    {
        super(source);
        fNode = node;
    }

    public Object getNode () {
        return fNode;
    }
}
