/*
 * Represents, on the compare side of an assignment tree, a function called by a caller, and links
 * it to a called-function item on the database side. assign records the link in three places: in
 * this item, in the target item, and in the caller's compare function. For advanced stubs or
 * component tests, doAssign also carries the link down to the return value and to child variables.
 * Children are the function parameters in a component test and the caller's advanced-stub
 * variables otherwise, and getChildren builds them lazily. fixAssignState runs after every
 * successful change.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.ida.view.IDAModelBuilder;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestType;

import java.util.ArrayList;

public class IDACmpCalledFunctionItem extends IDACmpTreeItem
{
    /**
     * Compare-side caller; it owns the called-function assignment and the stub usage that decide
     * how deep a link goes.
     */
    private IDBCmpFunction fCaller;
    /**
     * Global struct items handed to child variable items so that struct children can find their
     * global type.
     */
    private IDATreeItem[] fGlobalStructs;
    private boolean fComponentTest;

    protected IDACmpCalledFunctionItem(IDATreeItem parent, IDBCmpFunction function, IDBCmpFunction caller, IDATreeItem[] global_structs)
    {
        super(parent, function);
        this.fCaller = caller;
        this.fGlobalStructs = global_structs;
        // The test type is read once from the caller's module, so this item never sees a later
        // change of test type.
        this.fComponentTest = (fCaller.getIDBDatabase().getModule().getTestType() == TestType.COMPONENT);
    }

    /**
     * Returns true only when the link changed; a target that is not a called-function item, or a
     * repeat of the current link, returns false.
     */
    @Override
    public boolean assign(IDAIFTreeItem assignedItem)
    {
        IDBCmpFunction cmpFunction = (IDBCmpFunction) getCompareObject();
        if (assignedItem == null)
        {
            if (fAssignedItem != null)
            {
                // doAssign(false) must run before fAssignedItem is cleared, because doAssign and
                // assignChildren read the assigned item to map and unlink the children.
                doAssign((IDBFunction) fAssignedItem.getIDBObject(), false);
                fAssignedItem.deassign(this);
                // deassign item
                fAssignedItem = null;

                fixAssignState();
                return true;
            }
        }
        else
        {
            if (assignedItem instanceof IDAIDBCalledFunctionItem)
            {

                final IDBFunction assignedFunction = (IDBFunction) assignedItem.getIDBObject();
                // The target differs from what the compare function records, so any old link is
                // removed through the null branch before the new one is set.
                if (assignedFunction != cmpFunction.getAssigned())
                {
                    if (fAssignedItem != null)
                    {
                        // remove old assignment
                        assign(null);
                    }

                    // not assigned
                    fAssignedItem = assignedItem;

                    // do assignement
                    doAssign(assignedFunction, true);

                    // assign to target item
                    fAssignedItem.assign(this);
                    
                    fixAssignState();

                    // ok done
                    return true;
                }
                else
                {
                    // The compare function already records this target but the tree is not yet
                    // linked, so only the tree items are joined and autoAssign is called.
                    if (fAssignedItem == null)
                    {
                        fAssignedItem = assignedItem;
                        fAssignedItem.assign(this);

                        cmpFunction.autoAssign();
                        
                        fixAssignState();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The order matters in both directions. When linking, the caller's assignment is set first,
     * before the return value and children are mapped. When unlinking, it is cleared last, after
     * they have been released.
     */
    private void doAssign(IDBFunction function, boolean assign)
    {
        IDBCmpFunction cmpFunction = (IDBCmpFunction) getCompareObject();

        if (assign)
            fCaller.assignCalledFunction(cmpFunction, function);
        // The return value and children take part only for an advanced stub or in a component
        // test; a plain stub changes just the caller's assignment.
        if ((fCaller.getStubUsage(cmpFunction).isAdvancedStub()) || (fComponentTest))
        {
            if (fComponentTest)
            {
                IFCmpObject cmpReturn = (IFCmpObject) cmpFunction.getReturn();
                // A missing or void return is skipped; otherwise the return is linked to the
                // target's return, or unlinked with null.
                if ((cmpReturn != null) && (cmpReturn.getType() != IFType.VOID))
                    cmpReturn.assign(assign ? function.getReturn() : null, true);
            }

            // Children are mapped only when both sides have children.
            if (this.hasChildren() && getAssignedItem().hasChildren())
            {
                assignChildren(getChildren(), assign);
            }
        }
        if (!assign)
            fCaller.assignCalledFunction(cmpFunction, null);

    }

    /**
     * Walks the child items and touches only those whose compare object already records an
     * assignment. When linking, it finds the matching tree item under fAssignedItem with
     * IDAModelBuilder.findObject; when unlinking, it passes null. It expects every child to be an
     * IDACmpVariableItem and recurses only into assigned children.
     */
    private void assignChildren(IDATreeItem[] items, boolean assign)
    {
        for (IDATreeItem item : items)
        {
            IDACmpVariableItem cmpItem = (IDACmpVariableItem) item;
            if (cmpItem.getCompareObject().isAssigned())
            {
                IDAIFTreeItem assigned;
                if (assign)
                    assigned = (IDAIFTreeItem) IDAModelBuilder.findObject(fAssignedItem,
                            cmpItem.getCompareObject().getAssigned());
                else
                    assigned = null;
                cmpItem.assign(assigned);

                if (cmpItem.hasChildren())
                    assignChildren(cmpItem.getChildren(), assign);
            }
        }
    }

    public IDBCmpFunction getCompareFunction()
    {
        return (IDBCmpFunction) getCompareObject();
    }

    /**
     * Uses the same rule as getChildren: parameters in a component test, advanced-stub variables
     * otherwise. A plain stub outside a component test has no children, and neither does an empty
     * or null list.
     */
    @Override
    public boolean hasChildren()
    {
        IDBFunction idb_function = (IDBFunction) fIDBObject;
        IFStubUsage stub_usage = fCaller.getStubUsage(idb_function);

        IFObjectList variables = null;
        if (fComponentTest)
        {
            variables = getCompareFunction().getParameter();
        }
        else
        {
            if (stub_usage.isAdvancedStub())
            {
                variables = fCaller.getAdvancedStubVariables(idb_function);
            }
        }

        if ((variables != null) && (!variables.isEmpty()))
            return true;

        return false;
    }

    @Override
    public IDATreeItem[] getChildren()
    {

        IDBFunction idb_function = (IDBFunction) fIDBObject;
        boolean adv_stub = fCaller.getStubUsage(idb_function).isAdvancedStub();
        // For a plain stub the list is dropped, so switching back to an advanced stub later
        // rebuilds it from the current variables.
        if ((adv_stub) || (fComponentTest))
        {
            // check children
            if ((fChildren == null) || (fChildren.isEmpty()))
            {
                // children not created, create list

                fChildren = new ArrayList<IDATreeItem>();

                // build new children list
                IFObjectList variables;
                if (fComponentTest)
                {
                    variables = idb_function.getParameter();
                }
                else
                {
                    variables = fCaller.getAdvancedStubVariables(idb_function);
                }
                if (variables != null)
                {
                    for (IFObject child : variables)
                    {
                        // Children get the global struct list so that nested structs can resolve
                        // their global type.
                        addChild(TreeObjectFactory.createVariableItem(this, child, fGlobalStructs));
                    }
                }

            }
        }
        else
        {
            if (fChildren != null)
            {
                fChildren.clear();
                fChildren = null;
            }
        }
        return super.getChildren();
    }
}
