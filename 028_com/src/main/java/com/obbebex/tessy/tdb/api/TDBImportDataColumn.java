/*
 * Interface object for one import column, holding a name, a passing mode and a settable wrapped
 * TDBInterfaceObject.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IFPass;

public interface TDBImportDataColumn extends TDBInterfaceObject
{

    TDBInterfaceObject getfInterfaceObject();

    void setfInterfaceObject(TDBInterfaceObject fInterfaceObject);

    String getName();

    IFPass getPassing();

}
