/*
 * Callback that receives a TDBObject and returns a boolean result.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBNodeVisitor 
{
    boolean visit(TDBObject object);
}
