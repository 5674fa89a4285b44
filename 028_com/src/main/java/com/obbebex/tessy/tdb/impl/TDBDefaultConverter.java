/*
 * Converter that leaves values unchanged: PhysToInt and IntToPhys return their input as given, and
 * the log file and conversion library settings are ignored.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.tdb.api.TDBConverter;

public class TDBDefaultConverter implements TDBConverter
{
    @Override public void setCloseLogfile(boolean close)
    {
    }

    @Override public void setConversionLibrary(String dllname, String dllparamater)
    {
    }

    @Override public String PhysToInt(String name, com.obbebex.tessy.idb.api.IFType type_code, String phys)
    {
        return phys;
    }

    @Override public String IntToPhys(String name, com.obbebex.tessy.idb.api.IFType type_code, String intern)
    {
        return intern;
    }

}
