package com.obbebex.uce.tree;

import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.TestCase;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;

/**
 * The representation of a test case. Prolog nodes are kept first, epilog
 * nodes are appended.
 */
public class TestCaseNode extends UCETreeNode
{    
    private final static Icon fIcon = loadIcon("testcase_node.png");
    
    /**
     * Constructs a new TestCaseNode that displays the given TestCase.
     * @param tc The TestCase to display.
     */
    public TestCaseNode(TestCase tc)
    {
        // The label is a snapshot of tc.toString() taken at construction, and later changes to the
        // TestCase are not reflected.
        super(tc.toString());
        setUserObject(tc);
        this.allowsChildren = true;
    }
    
    /**
     * Gets the test case number of the TestCase contained in this node.
     * @return The test case number.
     */
    public int getTestCaseNumber()
    {
        // The TestCase must be a PrologEpilogObject, or else the cast throws.
        return ((PrologEpilogObject)getUserObject()).getTestCaseNumber();
    }
    
    /**
     * Gets the test step number of the TestCase contained in this node.
     * @return The test step number.
     */
    public int getTestStepNumber()
    {
        return ((PrologEpilogObject)getUserObject()).getTestStepNumber();
    }
    
    @Override
    public void add(MutableTreeNode newChild)
    {
        // Prologs are inserted at index 0 and epilogs appended, so the prolog is always first and
        // the epilog always last. A second prolog goes in front of the first one.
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
