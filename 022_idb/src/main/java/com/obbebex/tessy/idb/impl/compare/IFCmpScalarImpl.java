/*
 * Makes a scalar comparable with a scalar from another database by forwarding every operation to
 * its own CmpObjectAssigner. It is the plainest of the compare types: it has no children or
 * targets. getAssigned and isAssigned go through the assigner's methods rather than its fields,
 * while the local flag is read and written on the field.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFScalarImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpScalarImpl extends IFScalarImpl implements IFCmpObjectInterface {

	/**
	 * Package-private, unlike the function and pointer variants, so classes in this package can
	 * reach the assigner directly; it is created after super in both constructors.
	 */
	CmpObjectAssigner fAssigner;
	
	public IFCmpScalarImpl(IFObjectFactory.CreateParameter parameter) {
		super(parameter);
		this.fAssigner = new CmpObjectAssigner(this);
	}

	public IFCmpScalarImpl(IFScalarImpl scalar, IDBParent db, IFObjectImpl parent, AtomicInteger id, IFScope scope) {
		super(scalar, db, parent, id, scope);
		this.fAssigner = new CmpObjectAssigner(this);
	}

	@Override
	public boolean assign(IFObject object, boolean assignChildren) {
		// No validation or target handling is done here; whatever the assigner decides is returned
		// unchanged.
		return fAssigner.assign(object, assignChildren);
	}

	@Override
	public IFObject getAssigned() {		
		return fAssigner.getAssigned();
	}

	@Override
	public void setAssigned(IFObject object) {
		fAssigner.setAssigned(object);
	}

	@Override
	public boolean isAssigned() {
		return fAssigner.isAssigned();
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
	public void toIDMap(Map<Integer, Integer> idmap, OutputStreamWriter idMapWriter, OutputStreamWriter unionvecWriter, AssignedIFObjects assignedObjects) throws IOException 	{
		fAssigner.toIDMap(idmap, idMapWriter, unionvecWriter, assignedObjects);		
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
