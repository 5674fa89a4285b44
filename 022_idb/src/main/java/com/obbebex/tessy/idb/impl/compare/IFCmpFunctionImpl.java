/*
 * Makes a function comparable with a function from another database by handing assignment,
 * validation, id-map export and copying of assignments to its own CmpObjectAssigner. Unlike the
 * pointer and enum variants, nothing is passed on to children or targets: only the function's own
 * pairing is recorded.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.IFFunctionImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpFunctionImpl extends IFFunctionImpl implements IFCmpObjectInterface {

	/**
	 * Set in each constructor once the superclass constructor has returned.
	 */
	private CmpObjectAssigner fAssigner;
	
	public IFCmpFunctionImpl(IFObjectFactory.CreateParameter param) {
		super(param);
		this.fAssigner = new CmpObjectAssigner(this);
	}

	public IFCmpFunctionImpl(IFFunctionImpl function, IDBParent db, IFObjectImpl parent, AtomicInteger id, IFScope scope) {
		super(function,db, parent, id, scope);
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
		// Clearing the assignment also clears the local flag, while a non-null object leaves the
		// flag as it was. The field is written directly, bypassing the assigner's setAssigned, and
		// an object that is not an IFObjectImpl throws ClassCastException.
		if (object==null)
		{
			fAssigner.fAssignedLocal = false;
		}		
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
		fAssigner.toIDMap(idmap, idmapWriter, unionvector, assignedObjects);
	}

	@Override
	public void getAssignments(Map<Integer, Integer> idmap) {
		fAssigner.getAssignments(idmap);
	}

	@Override
	public void copyAssignment(IFCmpObject object) {
		fAssigner.copyAssignment(object);
		
	}

}
