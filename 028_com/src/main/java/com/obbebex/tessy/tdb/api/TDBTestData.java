/*
 * Values keyed by interface object, with merge returning a combined TDBTestData.
 */
package com.obbebex.tessy.tdb.api;

import java.util.Map;

public interface TDBTestData {
    TDBTestData merge(TDBTestData data);
    Map<TDBInterfaceObject, TDBValue> getValues();
}
