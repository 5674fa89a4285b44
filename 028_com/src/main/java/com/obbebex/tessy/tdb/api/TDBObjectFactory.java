/*
 * Static facade whose three methods each forward their arguments to
 * TDBObjectFactoryImpl.getInstance(), creating stub code, calltrace entries and pointer targets;
 * the class keeps no state.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.tdb.impl.TDBObjectFactoryImpl;

public class TDBObjectFactory
{
    public static TDBStubCode createStubCode(IDBFunction function, String body, boolean inherited, boolean overwritten)
    {
        return TDBObjectFactoryImpl.getInstance().createStubCode(function, body, inherited, overwritten);
    }


    public static TDBCalltraceEntry createCalltraceEntry(IDBFunction function, int cnt)
    {
        return TDBObjectFactoryImpl.getInstance().createCalltraceEntry(function, cnt);
    }


    public static TDBPointerTarget createPointerTarget(TDBInterfaceObject tdb_target)
    {
        return TDBObjectFactoryImpl.getInstance().createPointerTarget(tdb_target);
    }

}
