/*
 * Represents a function called by a caller on the database side, as the target of compare-side
 * called-function items. In a component test its children are the function's parameters; otherwise
 * they are the caller's advanced-stub variables, and a plain stub has none. Children are built
 * lazily on getChildren.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestType;

import java.util.ArrayList;

public class IDAIDBCalledFunctionItem extends IDAIFTreeItem
{
    /**
     * Caller whose stub usage decides whether the children are shown.
     */
    private IDBFunction fCaller;
    private boolean fComponentTest;

    protected IDAIDBCalledFunctionItem(IDATreeItem parent, IDBFunction function, IDBFunction caller)
    {
        super(parent, function);
        fCaller = caller;

        // The test type comes from the function's own module and is read once, at construction.
        fComponentTest = (function.getIDBDatabase().getModule().getTestType() == TestType.COMPONENT);
    }

    @Override
    public boolean hasChildren()
    {
        IDBFunction idb_function = (IDBFunction) fIDBObject;
        IFStubUsage stub_usage = fCaller.getStubUsage(idb_function);

        IFObjectList variables = null;
        if (fComponentTest)
        {
            variables = idb_function.getParameter();

        }
        else
        {
            if (stub_usage.isAdvancedStub())
            {
                variables = fCaller.getAdvancedStubVariables(idb_function);
            }
        }
        // A null or empty variable list means no children.
        if ((variables == null) || (variables.isEmpty()))
        {
            return false;
        }

        return true;
    }

    @Override
    public IDATreeItem[] getChildren()
    {
        IDBFunction idb_function = (IDBFunction) fIDBObject;
        IFStubUsage stub_usage = fCaller.getStubUsage(idb_function);
        // The stub usage is read again on each call, so a change between a plain and an advanced
        // stub shows up on the next call.
        if ((stub_usage.isAdvancedStub()) || (fComponentTest))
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
                // A null or empty list leaves an empty child list, so it is queried again on the
                // next call.
                if (variables != null && !variables.isEmpty())
                {
                    for (IFObject child : variables)
                    {
                        addChild(TreeObjectFactory.createVariableItem(this, child, null));
                    }
                }
            }
        }
        else
        {
            // For a plain stub the list is dropped without being cleared.
            fChildren = null;
        }
        return super.getChildren();
    }
}
