/*
 * Comparable variant of a recursive pointer, built from an existing pointer with an explicitly
 * given target. Unlike IFCmpPointerImpl, assign skips the assigner's assign and does its own
 * validate-then-set before passing the pointed-to object on to the target. Export, collecting and
 * copying cover only the pointer itself.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFPointerBaseImpl;
import com.obbebex.tessy.idb.impl.IFRecursivePointerImpl;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpRecursivePointerImpl extends IFRecursivePointerImpl implements IFCmpObjectInterface {

	private CmpObjectAssigner fAssigner;
	
	public IFCmpRecursivePointerImpl(IFPointerBaseImpl pointer, IDBParent db,    IFObjectImpl parent, IFObjectImpl target, AtomicInteger id, IFScope scope) {
		super(pointer, db, parent, target, id, scope);
		this.fAssigner = new CmpObjectAssigner(this);
	}

	@Override
	public boolean assign(IFObject object, boolean assignChildren) {
		// Null is never validated, so assign(null, ...) always clears this pointer before moving
		// on to the target.
		if (object!=null)
		{
			if (validAssignment(object)==false)
			{
				return false;
			}
		}
		this.setAssigned(object);
		/*
		 * first set assignment of IFPointer
		 * the second "fetch" assignments of targets IFPointer and let do assignments
		 */
		IFCmpObjectInterface t = (IFCmpObjectInterface) this.getTarget();	// t is target i.e Variable
		IFObject o = (object!=null) ? ((IFPointerBase) object).getTarget() : null; // o is new Variable or null
		// Returns the target's result, so this pointer stays assigned even when the target refuses
		// its counterpart; the casts of target and object throw if the types do not match.
		return t.assign(o, assignChildren);	
	}

	@Override
	public IFObject getAssigned() {
		return fAssigner.fAssignedObject;
	}

	@Override public void setAssigned(IFObject object)	{
		fAssigner.setAssigned(object);
	}

	@Override public boolean isAssigned() {
		if (fAssigner.fAssignedObject!=null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean assignedLocal() {
		return fAssigner.fAssignedLocal;
	}

	@Override
	public void setAssignedLocal(boolean local) {
		fAssigner.fAssignedLocal = local;
		
	}
	
	@Override
	public boolean validAssignment(IDBObject object) {
		return fAssigner.validAssignment(object);
	}
	
	@Override
	public void toIDMap(Map<Integer, Integer> idmap, OutputStreamWriter idmapWriter, OutputStreamWriter unionvecWriter, AssignedIFObjects assignedObjects) throws IOException {
		// Writes only this pointer's mapping and does not visit the target, unlike
		// IFCmpPointerImpl.toIDMap.
		fAssigner.toIDMap(idmap, idmapWriter, unionvecWriter, assignedObjects);
	}
	
	@Override
	public void getAssignments(Map<Integer, Integer> idmap) {
		fAssigner.getAssignments(idmap);
	}
	
	@Override
	public void copyAssignment(IFCmpObject object) {
		// Copies only this pointer's assignment, not its target's.
		fAssigner.copyAssignment(object);
	}
}
