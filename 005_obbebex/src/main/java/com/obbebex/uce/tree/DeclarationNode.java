package com.obbebex.uce.tree;

import javax.swing.Icon;

/**
 * A leaf node representing the declarations.
 */
public class DeclarationNode extends UCETreeNode
{
    /** The displayed name of the node. */
    public final static String NAME = "Declarations";
    
    /**
     * One icon is shared by every instance and returned for all three states.
     */
    private final static Icon fIcon = loadIcon("declarations_node.png");
    
    /**
     * Constructs a new DeclarationNode.
     */
    public DeclarationNode()
    {
        super(NAME);
        // Declarations are shown as a leaf with no children.
        this.allowsChildren = false;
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
