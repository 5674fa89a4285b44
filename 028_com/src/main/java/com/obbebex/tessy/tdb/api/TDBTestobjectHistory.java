/*
 * Per-TestRun history with load (given a progress monitor) and discard. Its queries for
 * modification and for the original value string are keyed by run, provider and interface object.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.TestRun;

import org.eclipse.core.runtime.IProgressMonitor;

public interface TDBTestobjectHistory {
	
	public final static int MAX_SIZE = 4;

	public void load(TestRun testRun, IProgressMonitor monitor);
	
	public void discard(TestRun testRun);

	public boolean isModified(TestRun testRun, TDBTestdataProvider tdbTestdataProvider, TDBInterfaceObject tdbInterfaceObject);

	public String getOriginalValue(TestRun testRun, TDBTestdataProvider tdbTestdataProvider, TDBInterfaceObject tdbInterfaceObject);


}
