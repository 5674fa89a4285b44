/*
 * Declares a source that saves its test data for a test step and returns the resulting states.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.TestDataState;

import java.util.Set;

public interface TDBValueObjectProvider
{
    public Set<TestDataState> saveData(long teststep_id, boolean is_iad);
}
