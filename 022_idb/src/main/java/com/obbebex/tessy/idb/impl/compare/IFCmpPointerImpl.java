/*
 * Makes a pointer comparable with a pointer from another database. Every operation applies to the
 * pointer itself through its CmpObjectAssigner and then to its target, so pairing a pointer also
 * pairs what it points to. The target must implement IFCmpObjectInterface and the other object
 * must be an IFPointerBase, or the casts throw.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFPointerImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpPointerImpl extends IFPointerImpl implements IFCmpObjectInterface {

	
	private CmpObjectAssigner fAssigner;
	
	public IFCmpPointerImpl(IFObjectFactory.CreateParameter param) {
		super(param);
		this.fAssigner = new CmpObjectAssigner(this);
	}
	
	public IFCmpPointerImpl(IFPointerImpl pointer,IDBParent db,IFObjectImpl parent,AtomicInteger id,IFScope scope)
	{
		super(pointer, db, parent, id, scope);
		this.fAssigner = new CmpObjectAssigner(this);
	}

	@Override
	public boolean assign(IFObject object, boolean assignChildren) {
		// The target is touched only if the pointer's own assignment succeeds; the target's result
		// is returned, so the pointer can stay assigned while false comes back.
		if (fAssigner.assign(object, assignChildren))
		{
			IFCmpObjectInterface t = (IFCmpObjectInterface) getTarget();	// t is target i.e Variable
			// Assigning null to the pointer also passes null to the target, clearing both.
			IFObject o = (object!=null) ? ((IFPointerBase) object).getTarget() : null; // o is new Variable or null
			return t.assign(o, assignChildren);
		}
		return false;
	}

	@Override
	public IFObject getAssigned() {
		return fAssigner.fAssignedObject;
	}

	@Override
	public void setAssigned(IFObject object) {
		fAssigner.setAssigned(object);
	}

	@Override
	public boolean isAssigned() {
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
	public void toIDMap(Map<Integer, Integer> idmap, OutputStreamWriter idmapWriter, OutputStreamWriter unionvector, AssignedIFObjects assignedObjects) throws IOException 	{
		// An unassigned pointer exports nothing, not even for its target; getAssignments below
		// follows the same rule.
		if (fAssigner.fAssignedObject!=null)
		{
			fAssigner.toIDMap(idmap, idmapWriter, unionvector, assignedObjects);
			((IFCmpObjectInterface)this.getTarget()).toIDMap(idmap,idmapWriter,unionvector,assignedObjects);
		}
	}

	@Override
	public void getAssignments(Map<Integer, Integer> idmap) {
		if (fAssigner.fAssignedObject!=null)
		{
			fAssigner.getAssignments(idmap);
			((IFCmpObjectInterface)this.getTarget()).getAssignments(idmap);
		}
	}

	@Override
	public void copyAssignment(IFCmpObject object) {
		fAssigner.copyAssignment(object);
		// The target's assignment is copied from the other pointer's target, which keeps the
		// pointer and target pairings consistent.
		IFCmpObject origTarget = (IFCmpObject) ((IFPointerBase) object).getTarget();
		((IFCmpObject)this.getTarget()).copyAssignment(origTarget);
	}

}
