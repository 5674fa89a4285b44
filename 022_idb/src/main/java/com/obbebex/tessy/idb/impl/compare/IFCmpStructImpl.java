/*
 * Adds comparison assignment to a struct or union: the struct is linked to a counterpart object,
 * and that link is passed down to each child. The link itself is held in a CmpObjectAssigner, and
 * most methods delegate to it. They then recurse over getChildren(), casting each child to
 * IFCmpObjectInterface or IFCmpObject, so every child must implement those types. assign clears
 * all children before it pairs them again, while toIDMap, getAssignments and copyAssignment walk
 * the same child tree.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.compare.IFCmpStruct;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFStructImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpStructImpl extends IFStructImpl implements IFCmpObjectInterface, IFCmpStruct
{

    /**
     * Owns this object's assignment state (the assigned object and the local flag), so the
     * accessors below read and write its fields directly.
     */
    private CmpObjectAssigner fAssigner = new CmpObjectAssigner(this);
    
    public IFCmpStructImpl(IFObjectFactory.CreateParameter param)
    {
	super(param);
    }

    public IFCmpStructImpl(IDBParent db, IFType type, AtomicInteger id, String tagname, boolean tessytag, boolean anonymous)
    {
	super(db, type, id, tagname, tessytag, anonymous);
    }
    
    public IFCmpStructImpl(IFStructImpl struct, IDBParent db, IFObjectImpl parent, AtomicInteger id, IFScope scope)
    {
        super(struct, db, parent, id,scope );
    }

    
    @Override
    public boolean assign(IFObject object, boolean assignChildren)
    {
	if (fAssigner.assign(object, assignChildren))
	{
	    // For a global type, children are cleared without cascading (assign(null, false));
	    // otherwise the clear cascades as far as assignChildren asks.
	    boolean globaltype = getScope()==IFScope.GLOBALTYPE;
	    /* For global types mark all children as not assigned */
	    if (globaltype)
	    {
		for (IFObject child: getChildren())
		{
		    ((IFCmpObjectInterface) child).assign(null, false);
		}
	    }
	    else{
		for (IFObject child: getChildren())
		{
		    ((IFCmpObjectInterface) child).assign(null, assignChildren);
		}
	    }
	    
	    /* Assign all children to their counterparts in the assigned struct */
	    if (assignChildren && object!=null)
	    {
		IFStruct struct = (IFStruct)object;
                AssignedIFObjects assignedobjects = fAssigner.getAssignedObjects();
                int pos=0;
		for (IFObject child: getChildren())
		{
                    IFObject assigned_child = null;
                    IFCmpObjectInterface cmp_child = (IFCmpObjectInterface)child;
                    // Lookup order: for a global type, the child's own current assignment;
                    // otherwise the entry recorded for the child's id in the assigner's assigned
                    // objects; then a child of the same name in the other struct.
                    if (assignedobjects != null)
                    {
                        if (globaltype)
                            assigned_child = cmp_child.getAssigned();
                        else
                        {
                            assigned_child = assignedobjects.getVariable(child.getId()); 
                        }
                    }
                    if (assigned_child == null)
                        assigned_child = struct.getChildren().findName(child.getName());
                    /* For an anonymous struct fall back to the anonymous child at the same position */
                    if (assigned_child==null && child.isAnonymousStructure())
                    {
                        // pos counts every child, not only anonymous ones, so child 2 can fall
                        // back only to the other struct's child 2, and only if that one is
                        // anonymous too; the bounds check covers a counterpart with fewer
                        // children.
                        if (pos < struct.getChildren().size())
                            assigned_child = struct.getChildren().get(pos);
                        if (assigned_child != null && assigned_child.isAnonymousStructure() == false)
                                assigned_child = null;
                    }
                    /* Only reassign if the assignment changes */
		    if (assigned_child!=null && assigned_child != cmp_child.getAssigned())
			cmp_child.assign(assigned_child, true);
                    // Incremented for every child, including those already matched, to keep
                    // positions aligned between the two structs.
                    pos++;
		}
	    }
	    return true;
	}
	return false;
    }


    @Override
    public IFObject getAssigned()
    {
	return fAssigner.fAssignedObject;
    }


    @Override
    public void setAssigned(IFObject object)
    {
       fAssigner.setAssigned(object);
    }

    @Override
    public boolean isAssigned()
    {
	if (fAssigner.fAssignedObject != null)
	    return true;
	return false;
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
	if (fAssigner.fAssignedObject != null)
        {
            fAssigner.toIDMap(idmap, idmapWriter, unionvector, assignedobjects);
            // Only an assigned union writes its own id to the union vector; the children below are
            // visited whether or not this struct is assigned.
            if (getType() == IFType.UNION && unionvector != null)
                unionvector.write(String.format("%d\n", getId()));
            
        }
            
	for (IFObject child: getChildren())
	{
	    ((IFCmpObjectInterface) child).toIDMap(idmap, idmapWriter, unionvector, assignedobjects);
	}
    }

    @Override
    public void getAssignments(Map<Integer, Integer> idmap)
    {
	// Unlike toIDMap, an unassigned struct adds nothing for its children either.
	if (fAssigner.fAssignedObject != null)
	{
	    fAssigner.getAssignments(idmap);
	    for (IFObject child: getChildren())
	    {
		((IFCmpObjectInterface) child).getAssignments(idmap);
	    }
	}
	
    }

    @Override
    public boolean compatibleAssignment(IFCmpStruct global)
    {
	// Compatible only when both sides are assigned and their counterparts share the same global
	// type reference, compared by identity.
	if (isAssigned() && global.isAssigned())
	{
	    if (fAssigner.fAssignedObject.getGlobalTypeRef() == ((IFObjectImpl)global.getAssigned()).getGlobalTypeRef())
		return true;
	}
	return false;
    }

    @Override
    public void copyAssignment(IFCmpObject object)
    {
	fAssigner.copyAssignment(object);
	for (IFObject child: getChildren())
	{
	    // Children are matched by id, so the source must be a struct whose children use the same
	    // ids as this one.
	    IFCmpObject orig = (IFCmpObject) ((IFStruct)object).getChildren().findId(Integer.valueOf(child.getId()));
	    ((IFCmpObject) child).copyAssignment(orig);
	}
    }


}
