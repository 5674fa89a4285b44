/*
 * Event that carries an integer editor value with its source; getEditor returns the constructor
 * argument unchanged.
 */
package com.obbebex.uce.event;

import java.util.EventObject;

public class EditorChangeEvent extends EventObject {

    private int fNewEditor;


    public EditorChangeEvent(Object source, int editor)
    {
        super(source);
        fNewEditor = editor;
    }

    public int getEditor () {
        return fNewEditor;
    }
}
