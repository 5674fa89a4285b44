/*
 * List of TDBObject nodes that adds no methods to java.util.List.
 */
package com.obbebex.tessy.tdb.api;

import java.util.List;

public interface TDBObjectList extends List<TDBObject>
{
}
