/*
 * Supplies a single TDBObject through getObject and declares nothing else.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBObjectProvider
{

    public TDBObject getObject();
    
}
