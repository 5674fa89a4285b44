/*
 * Implements a pointer node that owns one target object and passes id lookup, data format, name
 * map entries, XML output and the unknown check on to that target after handling itself. Cloning
 * deep-copies the target, with the new pointer as the target's parent. If the target is a
 * structure whose type reference id matches an ancestor of the new parent, the copy becomes a
 * recursive pointer instead. The comparison variants are chosen when either the source pointer or
 * the new parent belongs to the compare family.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.compare.IFCmpPointerImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpRecursivePointerImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IFPointerImpl extends IFPointerBaseImpl
    implements IFPointer
{

    public IFPointerImpl(IFObjectFactory.CreateParameter param)
    {
        super(param);
    }

    /**
     * Copy constructor: the base state is copied by super, then the target is cloned with this new
     * pointer as its parent. It shares the id counter and the scope, so the copy owns a separate
     * target subtree.
     */
    protected IFPointerImpl(IFPointerImpl pointer, IDBParent db, IFObjectImpl parent, AtomicInteger id,
            IFScope scope)
    {
        super(pointer, db, parent, id, scope);
        if(pointer.fTarget != null)
            fTarget = (IFObjectImpl)pointer.fTarget.clone(db, this, id, scope);
        else
            fTarget = null;
    }

    @Override
    public IFObject clone(IDBParent db, IFObject parent, AtomicInteger lastid, IFScope scope)
    {
        IFObject result = null;
        // A structure target that already occurs among the ancestors becomes a recursive pointer
        if(getTarget() != null && getTarget().getType().isStructure() && parent != null)
        {
            // Ancestors are matched by type reference id, not by identity. For example, with a
            // parent chain of ref 7 then ref 3 and a target of ref 3, the match is found at the
            // second step.
            int typerefid = ((IFObjectImpl)getTarget()).getTypeRefId();
            IFObjectImpl current = (IFObjectImpl)parent;
            do
            {
                // Reaching the root without a match leaves result null, so a plain pointer is made
                // below.
                if(current == null)
                    break;
                if(current.getTypeRefId() == typerefid)
                {
                    // The compare variant is used if either this pointer or the new parent is a
                    // compare object, so compare trees stay homogeneous.
                    if(this instanceof IFCmpPointerImpl || (parent instanceof IFCmpObjectInterface))
                        result = new IFCmpRecursivePointerImpl(this, db, (IFObjectImpl)parent, current, lastid, scope);
                    else
                        result = new IFRecursivePointerImpl(this, db, (IFObjectImpl)parent, current, lastid, scope);
                    break;
                }
                current = (IFObjectImpl)current.getParent();
            } while(true);
        }
        // This fallback also covers a null target, a non-structure target and a null parent.
        if(result == null)
            if(this instanceof IFCmpPointerImpl || (parent instanceof IFCmpObjectInterface))
                result = new IFCmpPointerImpl(this, db, (IFObjectImpl)parent, lastid, scope);
            else
                result = new IFPointerImpl(this, db, (IFObjectImpl)parent, lastid, scope);
        return result;
    }

    /**
     * Replaces the target as given, without cloning it or changing its parent.
     */
    public void setTarget(IFObject target)
    {
        fTarget = (IFObjectImpl)target;
    }

    @Override
    public IFObject getFinalTarget()
    {
        // Follows chains of POINTER and RPOINTER nodes. For example, pointer to pointer to int
        // yields the int. A recursive pointer's final target is its own direct target, so the
        // chain stops there.
        if(fTarget != null && (fTarget.getType() == IFType.POINTER || fTarget.getType() == IFType.RPOINTER))
            return ((IFPointerBase)fTarget).getFinalTarget();
        else
            return fTarget;
    }

    @Override
    public IFObject findId(int id, boolean deep)
    {
        IFObject result;
        // This node and its base content are searched first; the target subtree is searched only
        // on a miss.
        result = super.findId(id, deep);
        if(result == null && fTarget != null)
            result = fTarget.findId(id, deep);
        return result;
    }

    @Override
    public void setDataFormat(IFDataFormat format)
    {
        super.setDataFormat(format);
        // The format is propagated so the pointer and its target subtree display alike.
        if(fTarget != null)
            fTarget.setDataFormat(format);
    }

    @Override
    protected boolean createNamemapEntry(IDBNameMapImpl namemap)
    {
        // The target is registered only if this pointer's own entry was created. The return value
        // reports only this pointer's entry.
        if(super.createNamemapEntry(namemap))
        {
            if(fTarget != null)
                fTarget.createNamemapEntry(namemap);
            return true;
        }
        return false;
    }

    @Override
    protected Element variableToXMLElement(Document doc, String tagname, boolean typeinfo, boolean pass, int id)
    {
        Element element = super.variableToXMLElement(doc, tagname, typeinfo, pass, id);
        if(element != null && fTarget != null)
            element.appendChild(fTarget.variableToXMLElement(doc, "type", typeinfo, pass, 0));
        return element;
    }

    @Override
    protected IFObject findGlobalTypeRefId(int id)
    {
        return fTarget.findGlobalTypeRefId(id);
    }

    @Override
    protected boolean isUnknown()
    {
        // The unknown state is decided by the end of the pointer chain; without one, by this pointer.
        IFObject finalTarget = getFinalTarget();
        if(finalTarget == null)
            return super.isUnknown();
        // The unknown state is taken from the end of the chain, so pointers to pointers report
        // what the innermost object reports.
        return ((IFObjectImpl)finalTarget).isUnknown();
    }
}
