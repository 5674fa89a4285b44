/*
 * Provides a stateless CommitConflictCallback whose answers depend on none of the arguments passed
 * to it.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.model.common.api.document.CommitConflictCallback;
import com.obbebex.ite.model.common.api.document.StructureChangesCallback;

import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link CommitConflictCallback}: never aborts on server changes and does not handle structure changes.
 */
public class DefaultCommitConflictCallback implements CommitConflictCallback
{

    /**
     * The four counts are ignored. Returning false lets the commit continue even when outdated
     * changes or conflicts were reported.
     */
    @Override
    public boolean abortOnServerChanges(
        int outdatedChangeCount,
        int outdatedConflictCount,
        int newOnServerCount,
        int delteOnServerCount)
    {
        return false;
    }

    @Override
    public Map<StructureChangesCallback.StructureChange, Boolean> handleStructureChanges(List<? extends StructureChangesCallback.StructureChange> structureChangesFromServer)
    {
        // Returns null rather than an empty map, so the caller gets no map at all and has to treat
        // null as "no decisions".
        return null;
    }

}
