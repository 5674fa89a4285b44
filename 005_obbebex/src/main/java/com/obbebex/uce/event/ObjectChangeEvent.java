/*
 * Event that pairs a changed object with an int type tag and is passed to ObjectChangeListener and
 * every TextChangeListener method. The constructor accepts any int, so the type is whatever the
 * sender passed.
 */
package com.obbebex.uce.event;

import java.util.EventObject;

public class ObjectChangeEvent extends EventObject {

    private Object fObject;
    private int fObjectType;

    /**
     * Kind tags, numbered one to five, that getObjectType can return.
     */
    public static final int STUBFUNCTION_OBJECT = 1;
    public static final int DECLARATION_OBJECT  = 2;
    public static final int DEFINITION_OBJECT   = 3;
    public static final int PROLOG_OBJECT       = 4;
    public static final int EPILOG_OBJECT       = 5;


    public ObjectChangeEvent(Object source, Object object, int type)
    {
        super(source);
        fObject = object;
        fObjectType = type;
    }

    public int getObjectType()
    {
        return fObjectType;
    }

    public Object getObject () {
        return fObject;
    }
}
