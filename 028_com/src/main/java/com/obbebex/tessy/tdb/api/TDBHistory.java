/*
 * Looks up the TDBTestobjectHistory kept for a given TestObject.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.TestObject;

public interface TDBHistory
{
    public final  static int MAX_SIZE = 4;

    public TDBTestobjectHistory getHistory(TestObject testObject);
}
