/*
 * Makes a single enum value comparable: it stores the pairing with a value of the other enum but
 * writes no mapping itself, because IFCmpEnumImpl.toIDMap reads each child's getAssigned and emits
 * the value lines.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.IFEnumValueImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpEnumValueImpl extends IFEnumValueImpl implements IFCmpObjectInterface {
		
	private CmpObjectAssigner fAssigner;
	
	public IFCmpEnumValueImpl(IFObjectFactory.CreateParameter param) {
		super(param);
		this.fAssigner = new CmpObjectAssigner(this);
	}
	
	public IFCmpEnumValueImpl(IFEnumValueImpl ev,IDBParent db,IFObjectImpl parent,AtomicInteger lastid,IFScope scope)
	{
		super(ev, db, parent, lastid,scope);
		this.fAssigner = new CmpObjectAssigner(this);
	}

	@Override
	public boolean assign(IFObject object, boolean assignChildren) {
		return fAssigner.assign(object, assignChildren);
	}

	@Override
	public IFObject getAssigned() {
		return fAssigner.fAssignedObject;
	}

	@Override
	public void setAssigned(IFObject object) {
		// Writes the field directly rather than through the assigner's setAssigned, and throws
		// ClassCastException if the object is not an IFObjectImpl.
		fAssigner.fAssignedObject = (IFObjectImpl) object;		
	}

	@Override
	public boolean isAssigned() {
		if (fAssigner.fAssignedObject!=null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Values never report a local assignment, and setAssignedLocal ignores its argument.
	 */
	public boolean assignedLocal() {		
		return false;
	}

	public void setAssignedLocal(boolean local) {		
	}

	public boolean validAssignment(IDBObject object) {
		return fAssigner.validAssignment(object);
	}

	/**
	 * Left empty because id and value remapping for enum values happens in the owning enum's
	 * toIDMap; getAssignments and copyAssignment likewise do nothing here.
	 */
	@Override
	public void toIDMap(Map<Integer, Integer> idmap, OutputStreamWriter idmapWriter, OutputStreamWriter unionvector, AssignedIFObjects assignedObjects) throws IOException 	{
	}

	@Override
	public void getAssignments(Map<Integer, Integer> idmap) {
	}

	@Override
	public void copyAssignment(IFCmpObject object) {
	}
}
