/*
 * Tree node for a test object that holds the TestObject as its user object. Its label, section and
 * icons come from one shared DefaultSectionNode of type PROLOG, and add puts prolog nodes first
 * and appends epilog nodes.
 */
package com.obbebex.uce.tree;

import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.TestObject;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;

/**
 * Testobject node.
 */
public class TestObjectNode extends UCETreeNode implements SectionNode
{
    /**
     * Static and shared by every instance, so all test object nodes show the same label and icon.
     */
    private static final DefaultSectionNode fSectionNode = new DefaultSectionNode(SectionNode.PROLOG);
    
    public TestObjectNode(TestObject testObject)
    {
        super("");
        setUserObject(testObject);
        this.allowsChildren = true;
    }
    
    public int getTestCaseNumber()
    {
        return ((PrologEpilogObject)getUserObject()).getTestCaseNumber();
    }
    
    /**
     * Returns the test step number of the test object.
     * @return The test step number.
     */
    public int getTestStepNumber()
    {
        return ((PrologEpilogObject)getUserObject()).getTestStepNumber();
    }
    
    /**
     * A prolog goes to index 0, ahead of existing children; epilogs and all other nodes go to the
     * end.
     */
    public void add(MutableTreeNode newChild)
    {
        if (newChild instanceof PrologEpilogNode) {
            if (((PrologEpilogNode)newChild).isEpilog()) {
                super.add(newChild);
            }
            else {
                super.insert(newChild, 0);
            }
        }
        else {
            super.add(newChild);
        }
    }

    public int getSection()
    {
        return fSectionNode.getSection();
    }

    public String toString()
    {
        return fSectionNode.toString();
    }

    public Icon getClosedIcon()
    {
        return fSectionNode.getClosedIcon();
    }

    public Icon getLeafIcon()
    {
        return fSectionNode.getLeafIcon();
    }

    public Icon getOpenIcon()
    {
        return fSectionNode.getOpenIcon();
    }
}
