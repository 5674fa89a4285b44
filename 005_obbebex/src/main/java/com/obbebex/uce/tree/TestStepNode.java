package com.obbebex.uce.tree;

import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.TestStep;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;

/**
 * Nodes representing test steps.
 */
public class TestStepNode extends UCETreeNode
{    
    private final static Icon fDefaultIcon = loadIcon("teststep_node.png");
    private final static Icon fRepeatCountIcon = loadIcon("teststep_repeat_node.png");
    
    /**
     * Constructs a new TestStepNode showing the given TestStep.
     * @param step the TestStep to show on this node.
     */
    public TestStepNode(TestStep step)
    {
        // The label is a snapshot of step.toString() taken at construction.
        super(step.toString());
        // Sets the user object to the test step.
        setUserObject(step);
        this.allowsChildren = true;
    }
    
    /**
     * @return The test case number of the test case to which this test step
     *         belongs.
     */
    public int getTestCaseNumber()
    {
        return ((PrologEpilogObject)getUserObject()).getTestCaseNumber();
    }
    
    /**
     * @return The test step number that this node represents. 
     */
    public int getTestStepNumber()
    {
        return ((PrologEpilogObject)getUserObject()).getTestStepNumber();
    }
    
    // Only call trace and prolog/epilog nodes are accepted; the call trace
    // goes after the prolog and before the epilog.
    public void add(MutableTreeNode newChild)
    {
        // With no children the trace is appended. If child 0 is an epilog, no prolog exists and
        // the trace goes before it. Otherwise, child 0 is taken to be the prolog and the trace
        // goes at index 1.
        if (newChild instanceof CallTraceNode) {
            if (getChildCount() == 0) {
                super.add(newChild);
            }
            else {
                if (getChildAt(0) instanceof PrologEpilogNode && ((PrologEpilogNode)getChildAt(0)).isEpilog()) {
                    super.insert(newChild,0);
                } else {
                    super.insert(newChild,1);
                }
            }
        }
        else if (newChild instanceof PrologEpilogNode) {
            if (((PrologEpilogNode)newChild).isEpilog()) {
                super.add(newChild);
            }
            else {
                // A prolog added after the trace still ends up before it, because it is inserted
                // at index 0.
                super.insert(newChild, 0);
            }
        }
    }
    
    private boolean haveRepeatCount()
    {
        // The repeat icon is shown only for a count above 1, so counts of 0 and 1 both use the
        // default icon.
        if (((TestStep)getUserObject()).getRepeatCount() > 1L) return true;
        return false;
    }

    public Icon getClosedIcon()
    {
        return haveRepeatCount() ? fRepeatCountIcon : fDefaultIcon;
    }

    public Icon getLeafIcon()
    {
        return haveRepeatCount() ? fRepeatCountIcon : fDefaultIcon;
    }

    public Icon getOpenIcon()
    {
        return haveRepeatCount() ? fRepeatCountIcon : fDefaultIcon;
    }

}
