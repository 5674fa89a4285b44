/*
 * Singleton front end for creating TessyObject wrappers; every call is passed on to the
 * TessyObjectFactoryAdapter singleton fetched once in the constructor.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.common.impl.TessyObjectFactoryAdapter;

public class TessyObjectFactory {

    private TessyObjectFactoryAdapter fProxy;

    private static TessyObjectFactory fInstance;

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls still get the same
     * object.
     */
    public synchronized static TessyObjectFactory getInstance() {
        if (fInstance == null) {
            fInstance = new TessyObjectFactory();
        }
        return fInstance;
    }

    private TessyObjectFactory() {
        fProxy = TessyObjectFactoryAdapter.getInstance();
    }

    public TessyObject<?> createTessyObject(TessyObject<?> parent, Object object) {
        return fProxy.createTessyObject(parent, object);
    }

    public TessyObject<?> createChild(TessyObject<?> parent, Object child) {
        return fProxy.createTessyObject(parent, child);
    }
}
