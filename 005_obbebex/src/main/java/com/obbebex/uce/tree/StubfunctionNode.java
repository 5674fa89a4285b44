package com.obbebex.uce.tree;

import com.obbebex.uce.model.Stubfunction;

import javax.swing.Icon;

/**
 * A leaf node representing a stub function.
 */
public class StubfunctionNode extends UCETreeNode
{
    /**
     * One icon is shared by all stub functions and returned for all three states.
     */
    private final static Icon fIcon = loadIcon("stubfunction_node.png");
    
    /**
     * Construct a new StubfunctionNode containing a Stubfunction object.
     * @param stubfunction The stub function to show on this node.
     */
    public StubfunctionNode(Stubfunction stubfunction)
    {
        // The label is taken from the name at construction time. setStubfunction does not update
        // it, and a null stubfunction throws here.
        super(stubfunction.getName());
        // Sets the user object to the stubfunction.
        setUserObject(stubfunction);
        this.allowsChildren = false;
    }
    
    /**
     * Sets the stub function associated with this node.
     */
    public void setStubfunction(Stubfunction stubfunction)
    {
        // Only the user object is replaced, so the displayed label keeps the name of the previous
        // stub function.
        setUserObject(stubfunction);
    }
    
    /**
     * @return The stub function associated with this node.
     */
    public Stubfunction getStubfunction()
    {
        return (Stubfunction)getUserObject();
    }

    public Icon getClosedIcon()
    {
        return fIcon;
    }

    public Icon getLeafIcon()
    {
        return fIcon;
    }

    public Icon getOpenIcon()
    {
        return fIcon;
    }
}
