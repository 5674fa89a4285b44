/*
 * Top-level item of one side of the assignment tree, carrying only a name and a flag that tells
 * whether it is the new side.
 */
package com.obbebex.tessy.ida.view.model;

public class IDARootItem extends IDATreeItem
{
    private boolean fNewSide;

    protected IDARootItem(IDARootItem parent, String name, boolean newSide)
    {
        super(parent, name);
        this.fNewSide = newSide;
    }

    public boolean isAssigned()
    {
        return false;
    }

    public boolean isRoot()
    {
        return true;
    }

    public boolean isNew()
    {
        return fNewSide;
    }
    
    /** override, root item gets a warning state as soon as one child has a warning state,
     * otherwise it is assigned.
     */
    @Override
    public void fixAssignState()
    {
    	// Example: children in states ASSIGNED and NOT_ASSIGNED_WARN give INCOMPLETE_WARN and end
    	// the loop early. Children that are only NOT_ASSIGNED or INCOMPLETE still give ASSIGNED.
    	if (hasChildren()) {
	        children:
	        for(IDATreeItem child : getChildren())
	        {
	        	fAssignState = IDAAssignState.ASSIGNED;
	        	switch(child.getAssignState())
	        	{
	        	case INCOMPLETE_WARN:
	        	case NOT_ASSIGNED_WARN:
				{
					fAssignState = IDAAssignState.INCOMPLETE_WARN;
					break children;
				}	
	        	default:
	        	{
	        		break;
	        	}
	        	}
	        }
    	} else {
    		fAssignState = IDAAssignState.ASSIGNED;
    	}
    	// The parent is re-evaluated afterwards, so the result passes up through nested root
    	// items.
    	if (fParent != null)
    	{
    		fParent.fixAssignState();
    	}
    }
}
