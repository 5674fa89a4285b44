/*
 * Represents a pointer whose structure target type already occurs among its ancestors, and records
 * that ancestor as the recursion target. It is built from another pointer, takes type RPOINTER,
 * and clones the source target under itself. getRecursionTarget finds a missing ancestor lazily by
 * walking up the parents and comparing type reference ids with the target. clone searches the new
 * parent chain again for the ancestor.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFRecursivePointer;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.compare.IFCmpRecursivePointerImpl;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IFRecursivePointerImpl extends IFPointerBaseImpl
    implements IFRecursivePointer
{

    public IFRecursivePointerImpl(IFPointerBaseImpl pointer, IDBParent db, IFObjectImpl parent, IFObjectImpl target,
            AtomicInteger id, IFScope scope)
    {
        super(pointer, db, parent, id, scope);
        // The cast requires the given ancestor to be a structure or null.
        recursionTarget = (IFStructImpl)target;
        // RPOINTER is the type IFPointerImpl.getFinalTarget checks before delegating to this node.
        setType(IFType.RPOINTER);
        if(pointer.getTarget() != null)
            fTarget = (IFObjectImpl)pointer.getTarget().clone(db, this, id, scope);
        else
            fTarget = null;
    }

    @Override
    public IFObject clone(IDBParent db, IFObject parent, AtomicInteger lastid, IFScope scope)
    {
        IFObjectImpl ptargettarget = null;
        // The recorded recursion target is preferred. The own target supplies the type reference
        // id otherwise, and 0 is used if neither exists.
        IFObjectImpl rtarget = (IFObjectImpl)getRecursionTarget();
        if(rtarget == null)
            rtarget = fTarget;
        int typerefid = rtarget != null ? rtarget.getTypeRefId() : 0;
        // With a null parent, the search starts from this pointer's current parent, yet the copy
        // is still built with a null parent.
        if(parent == null)
            ptargettarget = (IFObjectImpl)getParent();
        else
            ptargettarget = (IFObjectImpl)parent;
        // Without any target there is nothing to match, so the copy gets a null recursion target.
        if(rtarget == null)
            ptargettarget = null;
        // Walk up to the ancestor with the same type as the recursion target
        do
        {
            // Stops at the first node, starting with the parent itself, whose id matches, or at
            // null past the root. For example, parent ref 5, grandparent ref 9, id 9 gives the
            // grandparent.
            if(ptargettarget == null || ptargettarget.getTypeRefId() == typerefid)
                break;
            ptargettarget = (IFObjectImpl)ptargettarget.getParent();
        } while(true);
        if(this instanceof IFCmpRecursivePointerImpl || (parent instanceof IFCmpObjectInterface))
            return new IFCmpRecursivePointerImpl(this, db, (IFObjectImpl)parent, ptargettarget, lastid, scope);
        else
            return new IFRecursivePointerImpl(this, db, (IFObjectImpl)parent, ptargettarget, lastid, scope);
    }

    @Override
    public IFObject getFinalTarget()
    {
        // The chain is not followed past this node's direct target.
        return getTarget();
    }

    @Override
    public IFStructure getRecursionTarget()
    {
        // The ancestor is found once and cached. Later calls return the cached value even if the
        // tree has changed.
        if(recursionTarget == null && fTarget != null)
        {
            IFObjectImpl parent = (IFObjectImpl)getParent();
            do
            {
                if(parent == null)
                    break;
                if(parent.getTypeRefId() == fTarget.getTypeRefId())
                {
                    recursionTarget = (IFStructImpl)parent;
                    break;
                }
                parent = (IFObjectImpl)parent.getParent();
            } while(true);
        }
        return recursionTarget;
    }

    @Override
    protected Element variableToXMLElement(Document doc, String tagname, boolean typeinfo, boolean pass, int id)
    {
        Element element = super.variableToXMLElement(doc, tagname, typeinfo, pass, id);
        // With type info, only the target's id is written as the "tgt" attribute. Unlike a plain
        // pointer, the target itself is not nested.
        if(typeinfo && element != null && fTarget != null)
            element.setAttribute("tgt", Integer.toString(fTarget.getId()));
        return element;
    }

    @Override
    protected IFObject findGlobalTypeRefId(int id)
    {
        // Returning null keeps global type lookups from descending into the recursive branch.
        return null;
    }

    private IFStructImpl recursionTarget;
}
