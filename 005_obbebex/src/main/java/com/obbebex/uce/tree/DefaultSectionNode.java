package com.obbebex.uce.tree;

import javax.swing.Icon;

/**
 * Node representing a section of a test object.
 */
public class DefaultSectionNode extends UCETreeNode implements SectionNode
{
    private int fSection;
    
    private final static Icon fFunctionsIcon = loadIcon("functions_node.png");
    private final static Icon fCodeIcon = loadIcon("code_node.png");
    private final static Icon fTestobjectIcon = loadIcon("testobject_node.png");
    
    /**
     * Constructs a new SectionNode for the given section type.
     * @param section If equal to one of {@link #FUNCTIONS}, {@link #DECLARATIONS} or
     *            {@link #PROLOG} the label/icon are chosen accordingly, else these will be null.
     * @see #FUNCTIONS
     * @see #DECLARATIONS
     * @see #PROLOG
     */
    public DefaultSectionNode(int section)
    {
        // The label is not stored, because toString derives it from the section.
        super("");
        fSection = section;
        // Sections are containers, so children are allowed even while empty.
        this.allowsChildren = true;
    }
    
    public int getSection()
    {
        return fSection;
    }
    
    /** @return The label of this node, dependant upon the Section type. */
    public String toString()
    {
        // Any section value other than the three known ones yields a null label.
        if (fSection == FUNCTIONS) {
            return FUNCTIONS_STRING;
        }
        else if (fSection == DECLARATIONS) {
            return DECLARATIONS_STRING;
        }
        else if (fSection == PROLOG) {
            return PROLOG_STRING;
        }
        else return null;
    }
    
    private Icon getIcon()
    {
        // The PROLOG section uses the test object icon, and an unknown section gets a null icon.
        if (fSection == FUNCTIONS) {
            return fFunctionsIcon;
        }
        else if (fSection == DECLARATIONS) {
            return fCodeIcon;
        }
        else if (fSection == PROLOG) {
            return fTestobjectIcon;
        }
        else  return null;
    }
    
    public Icon getLeafIcon()
    {
        return getIcon();
    }

    public Icon getOpenIcon()
    {
        return getIcon();
    }

    public Icon getClosedIcon()
    {
        return getIcon();
    }

}
