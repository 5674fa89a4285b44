/*
 * Gives a void object comparison assignment. A void has no children, so every operation acts only
 * on its own CmpObjectAssigner and never recurses.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFVoidImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpVoidImpl extends IFVoidImpl implements IFCmpObjectInterface
{
    /**
     * Holds the assigned counterpart and the local flag that the methods below read or write.
     */
    private CmpObjectAssigner fAssigner = new CmpObjectAssigner(this);
    
    public IFCmpVoidImpl(IFObjectFactory.CreateParameter param)
    {
	super(param);
    }
    
    public IFCmpVoidImpl(IFVoidImpl object, IDBParent db, IFObjectImpl parent, AtomicInteger id, IFScope scope)
    {
        super(object, db, parent, id, scope);
    }


    @Override
    public boolean assign(IFObject object, boolean assignChildren)
    {
	return fAssigner.assign(object, assignChildren);
    }

    @Override
    public IFObject getAssigned()
    {
	return fAssigner.getAssigned();
    }

    @Override
    public void setAssigned(IFObject object)
    {
	// Clearing the assignment also resets the local flag; setting a non-null object leaves the
	// flag unchanged.
	if (object == null)
	{
	    fAssigner.fAssignedLocal = false;
	}
	// Writes the assigner field directly, so a non-null argument must be an IFObjectImpl or the
	// cast throws ClassCastException.
	fAssigner.fAssignedObject = (IFObjectImpl)object;
    }

    @Override
    public boolean isAssigned()
    {
	return fAssigner.isAssigned();
    }

    @Override
    public boolean assignedLocal()
    {
	return fAssigner.fAssignedLocal;
    }

    @Override
    public void setAssignedLocal(boolean local)
    {
	fAssigner.fAssignedLocal = local;
    }

    @Override
    public boolean validAssignment(IDBObject object)
    {
	return fAssigner.validAssignment(object);
    }


    @Override
    public void toIDMap(Map<Integer, Integer> idmap, OutputStreamWriter idmapWriter, OutputStreamWriter unionvector, AssignedIFObjects assignedobjects) throws IOException
    {
	// Writes only this object's own entry, since a void has no children to visit.
	fAssigner.toIDMap(idmap, idmapWriter, unionvector, assignedobjects);
    }

    @Override
    public void getAssignments(Map<Integer, Integer> idmap)
    {
	fAssigner.getAssignments(idmap);
    }

    @Override
    public void copyAssignment(IFCmpObject object)
    {
	fAssigner.copyAssignment(object);	
    }




}
