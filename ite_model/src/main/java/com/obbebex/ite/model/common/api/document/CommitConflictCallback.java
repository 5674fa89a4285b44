package com.obbebex.ite.model.common.api.document;

import java.util.List;
import java.util.Map;

/**
 * Asked how to go on when a commit meets changes made elsewhere.
 */
public interface CommitConflictCallback {

	/**
	 * Receives the counts of changes found on the server. The answer decides whether the commit
	 * stops.
	 */
	boolean abortOnServerChanges(int outdatedChangeCount, int outdatedConflictCount, int newOnServerCount,
			int delteOnServerCount);

	/**
	 * Returns, for each change, whether it is taken over.
	 */
	Map<StructureChangesCallback.StructureChange, Boolean> handleStructureChanges(
			List<? extends StructureChangesCallback.StructureChange> structureChangesFromServer);
}
