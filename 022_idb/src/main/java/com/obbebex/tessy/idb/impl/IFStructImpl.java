/*
 * Represents a struct node in the interface database tree, filling its member children from a
 * referenced structure type and tracking whether it is anonymous. It pushes passing, data format,
 * advanced-stub flags and name-map entries down to those children. setTypeRef builds the members
 * by cloning the referenced type's children, except under an RPOINTER or under a POINTER chain
 * whose ancestors already refer to the same type. compareChildren matches members by name, or
 * through CompareIFObjects.findAnonymous for anonymous ones. updateParentPassing folds the
 * children's passing into the struct's own passing and then continues upward.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.impl.compare.CompareIFObjects;
import com.obbebex.tessy.idb.impl.compare.IDBCmpDatabaseImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.compare.IFCmpStructImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IFStruct implementation
 */
public class IFStructImpl extends IFStructureImpl implements IFStruct {

    /**
     * Set from the TYPE_MODIFIER_ANONYM bit of the modifier, or from the constructor flag; when
     * true, each constructor replaces the name with an id-based one.
     */
    private boolean fAnonymous = false;

    public IFStructImpl(IDBParent parentDB, IFType type, AtomicInteger aid, String tagName, boolean tessyTag, boolean anonymous) {
        super(parentDB, type, aid, tagName, tessyTag);
        // modifier bit marking an anonymous struct
        fAnonymous = (getModifier() & TYPE_MODIFIER_ANONYM) != 0L || anonymous;
        if (fAnonymous) {
            // The name comes from the object id, so anonymous structs get distinct names; for
            // example, id 17 gives "(anonym_17)".
            setName(String.format("(anonym_%d)", getId()));
        }
    }

    public IFStructImpl(IFObjectFactory.CreateParameter param) {
        super(param);
        // Children are cloned from param.fTypeRef only after super(param) has set up this node,
        // with param.fId continuing the id counter; this constructor reads anonymity from the
        // modifier bit only.
        setTypeRef(param.fTypeRef, param.fId);
        fAnonymous = (getModifier() & TYPE_MODIFIER_ANONYM) != 0L;
        if (fAnonymous) {
            setName(String.format("(anonym_%d)", getId()));
        }

    }

    protected IFStructImpl(IFStructImpl source, IDBParent parentDB, IFObjectImpl parent, AtomicInteger id, IFScope scope) {
        super(source, parentDB, parent, id, scope);
        // Used by clone; the anonymous name is rebuilt from the new id rather than kept from the
        // source.
        fAnonymous = source.fAnonymous;
        if (fAnonymous) {
            setName(String.format("(anonym_%d)", getId()));
        }
    }


    @Override
    public void setTypeRef(IFStructureImpl ref, AtomicInteger lastId) {
        // A null reference leaves type reference and children untouched.
        if (ref != null) {

            super.setTypeRef(ref, lastId);

            // create childs
            if (children.size() == 0) {
                // If Struct is Child of RPointer -> skip generation
                boolean genChilds = true;
                // A root struct (no parent) always gets its members generated.
                if (getParent() != null) {
                    // A struct directly under an RPOINTER gets no members.
                    if (getParent().getType() == IFType.RPOINTER) {
                        genChilds = false;
                    }
                    else {
                        if (getParent().getType() == IFType.POINTER) {
                            // if Struct is derivation of parentTypRef, childs are already generated
                            IFObjectImpl theParent = (IFObjectImpl)getParent();
                            // Walks every ancestor up to the root; if any already refers to this
                            // type id, the members are not generated again, so a struct reached
                            // through a pointer to its own type stops expanding here.
                            while (theParent != null) {
                                if (theParent.getTypeRefId() == ref.getId()) {
                                    genChilds = false;
                                    break;
                                }
                                theParent = (IFObjectImpl)theParent.getParent();
                            }

                        }
                    }

                }
                if (genChilds) {
                    // Each clone gets this struct as parent and shares lastId, so new ids continue
                    // one counter; the empty-children check above keeps a second call from
                    // duplicating members.
                    for (IFObject child : (IFObjectListImpl)ref.getChildren()) {
                        children.add(child.clone(getParentDB(), this, lastId, getScope()));
                    }
                }
            }
        }
    }


    /**
     * Find Object which has specific typeRefId
     *
     * @return IFObject or null if not found/unset
     */
    @Override
    protected IFObject findGlobalTypeRefId(int anId) {
        // Depth-first search: this node first, then each child in order, and the first match is
        // returned.
        if (getTypeRefId() == anId) {
            return getGlobalTypeRef();
        }
        else if (children.size() != 0) {
            for (IFObject child : children) {
                IFObject found = ((IFObjectImpl)child).findGlobalTypeRefId(anId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected IFCmpResult compareChildren(IFObject compareTo) {
        IFCmpResult cmpResult = IFCmpResult.EQUAL;

        // Global type definitions use the inherited comparison; other scopes match members by
        // name.
        if (getScope() == IFScope.GLOBALTYPE) {
            cmpResult = super.compareChildren(compareTo);
        }
        else {
            // Outside a function-interface database every unmatched member makes the result
            // NOT_EQUAL; inside one, members whose passing is IRRELEVANT may be unmatched or
            // differ without effect.
            boolean ignorePassing = true;
            if (getParentDB().isFunctionInterface()) {
                ignorePassing = false;
            }

            IFStructImpl structCompareTo = (IFStructImpl)compareTo;

            // Keyed by name, so if names repeat only the last member with that name can be
            // matched.
            Map<String, IFObject> compareTreeMap = new HashMap<String, IFObject>();
            for (IFObject child : structCompareTo.children) {
                compareTreeMap.put(child.getName(), child);
            }
            for (IFObject child : children) {
                IFObject compChild = null;
                if (child.isAnonymousStructure()) {
                    compChild = CompareIFObjects.findAnonymous((IFStructure)child, structCompareTo.children);
                    if (compChild != null) {
                        // The matched anonymous member is dropped from the map so the leftover
                        // check does not count it.
                        compareTreeMap.remove(compChild.getName());
                    }
                }
                else {
                    compChild = compareTreeMap.remove(child.getName());
                }

                if (compChild == null) {
                    if (ignorePassing || (child.getPassing() != IFPass.IRRELEVANT)) {
                        cmpResult = IFCmpResult.NOT_EQUAL;
                        break;
                    }
                }
                else {
                    // A pair is compared unless both sides are IRRELEVANT (or passing is ignored).
                    // A result other than EQUAL is kept and the loop goes on, so a later EQUAL
                    // child does not reset it, while NOT_EQUAL stops at once.
                    if (ignorePassing || (child.getPassing() != IFPass.IRRELEVANT || (compChild.getPassing() != IFPass.IRRELEVANT))) {
                        IFCmpResult cmpChild = child.compare(compChild);
                        if ((cmpChild != IFCmpResult.EQUAL)) {
                            cmpResult = cmpChild;
                            if (cmpResult == IFCmpResult.NOT_EQUAL) {
                                break;
                            }
                        }
                    }
                }
            }
            // are all variables of structCompareTo used?
            if (cmpResult != IFCmpResult.NOT_EQUAL) {
                // Entries still in the map exist only in compareTo.
                for (IFObject compareObj : compareTreeMap.values()) {
                    if (ignorePassing || compareObj.getPassing() != IFPass.IRRELEVANT) {
                        cmpResult = IFCmpResult.NOT_EQUAL;
                        break;
                    }
                }
            }
        }
        return cmpResult;
    }



    @Override
    public IFObject clone(IDBParent parentDB, IFObject parent, AtomicInteger id, IFScope scope) {
        IFObjectImpl object;
        // The compare variant is chosen when this node or the new parent belongs to a compare
        // tree, so cloned compare trees keep compare nodes.
        if ((this instanceof IFCmpStructImpl) || (parent instanceof IFCmpObjectInterface)) {
            object = new IFCmpStructImpl(this, parentDB, (IFObjectImpl)parent, id, scope);
        }
        else {
            object = new IFStructImpl(this, parentDB, (IFObjectImpl)parent, id, scope);
        }
        // An incomplete struct copy is recorded in the target database's incomplete list, but only
        // for an IDBDatabaseImpl with a non-null list.
        if (getIncompleteId() != 0) {
            if (parentDB instanceof IDBDatabaseImpl) {

                ArrayList<IFStructureImpl> incompleteList = ((IDBDatabaseImpl)parentDB).getIncompleteList();
                if (incompleteList != null) {
                    incompleteList.add((IFStructureImpl)object);
                }
            }
        }
        return object;
    }

    @Override
    public void setAdvancedStubVariable() {
        // The advanced-stub flag is applied to this struct and each direct child.
        super.setAdvancedStubVariable();
        for (IFObject child : children) {
            ((IFObjectImpl)child).setAdvancedStubVariable();
        }
    }


    @Override
    protected void updateChildPassing(IFPass newpassing, boolean optimizationstrategy) {
        // do not update passing for Children !!!
        if (this instanceof IFCmpStructImpl) {
            // Compare structs opened in REUSE mode keep their children's passing unchanged.
            if (((IDBCmpDatabaseImpl)(getParentDB().getIDBDatabase())).getOpenMode() == IDBDatabaseImpl.OpenMode.REUSE) {
                return;
            }
        }
        for (IFObject child : children) {
            // For an advanced stub variable, pointer children keep their own passing.
            if (!isAdvancedStubVariable() || !child.getType().isPointer()) {
                ((IFObjectImpl)child).updatePassing(newpassing, false, optimizationstrategy);
            }
        }
    }




    @Override
    public void updateParentPassing(IFPass oldparentpassing) {
        // Starts at IRRELEVANT and folds each child in: IN and OUT together give INOUT, while
        // INOUT, EXTERN and UNKNOWN overwrite. For example, children IN, OUT, IRRELEVANT give IN,
        // then INOUT, then INOUT.
        IFPass newpassing = IFPass.IRRELEVANT;
        for (IFObject child : children) {
            switch (child.getPassing()) {
                case IN:
                    if (newpassing == IFPass.OUT) {
                        newpassing = IFPass.INOUT;
                    }
                    else {
                        if (newpassing == IFPass.IRRELEVANT) {
                            newpassing = IFPass.IN;
                        }
                    }
                    break;
                case OUT:
                    if (newpassing == IFPass.IN) {
                        newpassing = IFPass.INOUT;
                    }
                    else {
                        if (newpassing == IFPass.IRRELEVANT) {
                            newpassing = IFPass.OUT;
                        }
                    }
                    break;
                case INOUT:
                    newpassing = IFPass.INOUT;
                    break;
                case EXTERN:
                    newpassing = IFPass.EXTERN;
                    break;
                case UNKNOWN:
                    newpassing = IFPass.UNKNOWN;
                    break;
                default:

            }
            // Once EXTERN is reached, every child is forced to EXTERN and the scan ends.
            if (newpassing == IFPass.EXTERN) {
                updateChildPassing(newpassing, false);
                break;
            }
        }
        // Only a change is stored and passed upward, with the old value handed to the inherited
        // method.
        if (newpassing != oldparentpassing) {
            setPassing(newpassing);
            super.updateParentPassing(oldparentpassing);
        }
    }



    @Override
    protected void clearAllowedPassing() {
        // Clears this node, then each child recursively.
        super.clearAllowedPassing();
        if (!children.isEmpty()) {
            for (IFObject child : children) {
                ((IFObjectImpl)child).clearAllowedPassing();
            }
        }
    }

    @Override
    public boolean isAnonymousStructure() {
        return fAnonymous;

    }

    @Override
    public void setDataFormat(IFDataFormat aDataFormat) {
        // The format is applied to the struct first, then to each member.
        super.setDataFormat(aDataFormat);
        if (!children.isEmpty()) {
            for (IFObject child : children) {
                child.setDataFormat(aDataFormat);
            }
        }
    }


    @Override
    protected boolean createNamemapEntry(IDBNameMapImpl namemap) {
        // Members get entries only if the struct itself got one; the return value reports only the
        // struct's own entry.
        if (super.createNamemapEntry(namemap)) {
            for (IFObject child : children) {
                ((IFObjectImpl)child).createNamemapEntry(namemap);
            }
            return true;
        }
        return false;
    }


}
