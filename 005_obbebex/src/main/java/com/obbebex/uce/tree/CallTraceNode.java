package com.obbebex.uce.tree;

import com.obbebex.uce.model.TestStep;

import javax.swing.Icon;

/**
 * A leaf node representing a call trace object.
 */
public class CallTraceNode extends UCETreeNode
{
    /**
     * The same icon is returned for the closed, open and leaf states, since this node never has
     * children.
     */
    private final static Icon fIcon = loadIcon("tessy.png");
    /**
     * Construct a CallTraceNode from the given TestStep.
     */
    public CallTraceNode(TestStep step)
    {
        super("Call Trace");
        setUserObject(step);
        // Call trace nodes are always leaves.
        this.allowsChildren = false;        
    }
    
    /**
     * @return The TestStep holding the trace data.
     */
    public TestStep getTeststep() {
        return (TestStep)getUserObject();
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
