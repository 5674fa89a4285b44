/*
 * Supplies, through one lazily created shared instance, the non-interface test-data objects: stub
 * code bodies, call-trace entries and pointer targets. Each method only forwards its arguments to
 * the matching implementation constructor.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBPointerTarget;
import com.obbebex.tessy.tdb.api.TDBStubCode;

public class TDBObjectFactoryImpl {

    /**
     * singleton
     */
    private static TDBObjectFactoryImpl fInstance;

    /**
     * Provides access to the <code>TDBObjectFactoryImpl</code> singleton
     * @return a {@link TDBObjectFactoryImpl} singleton
     */
    public static TDBObjectFactoryImpl getInstance() {
        // Created on first use and returned unchanged to every later caller.
        if (fInstance == null) {
            fInstance = new TDBObjectFactoryImpl();
        }
        return fInstance;
    }

    public TDBStubCode createStubCode(IDBFunction function, String body, boolean inherited, boolean overwritten) {
        return new TDBStubCodeImpl(function, body, inherited, overwritten);
    }

    public TDBCalltraceEntry createCalltraceEntry(IDBFunction function, int count) {
        // The third constructor argument is always passed as null here.
        return new TDBCalltraceEntryImpl(function, count, null);
    }

    public TDBPointerTarget createPointerTarget(TDBInterfaceObject tdb_object) {
        return new TDBPointerTargetImpl(tdb_object);
    }


}
