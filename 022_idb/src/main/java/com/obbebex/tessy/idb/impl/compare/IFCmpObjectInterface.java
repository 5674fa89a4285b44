/*
 * Extends IFCmpObject with what the compare implementations need internally: exporting their id
 * mappings, collecting assignments into an id map, and a local-assignment flag.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.compare.IFCmpObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

public interface IFCmpObjectInterface extends IFCmpObject {

	void toIDMap(Map<Integer,Integer> idmap,OutputStreamWriter idmapWriter,OutputStreamWriter unionvector,AssignedIFObjects assignedObjects) throws IOException;
	
	void getAssignments(Map<Integer,Integer> idmap);
	
	boolean assignedLocal();
	
	void setAssignedLocal(boolean local);
}
