/*
 * Tree node for a call trace whose display text lives in the inherited userObject and which
 * carries three flags marking it as a work task, a called function or a time step; the work-task
 * and time-step flags can only be switched on, while the called-function flag can be set either
 * way.
 */
package com.obbebex.tessy.scenarioeditor.tree;

public class CallTraceTreeNode extends SCETreeNode
{

    private boolean bWorkTask = false;
    private boolean  bCalledFunction = false;
    private boolean bIsTimeStep = false;

    public boolean isCalledFunction()
    {
        return bCalledFunction;
    }

    public void setAsCalledFunction(boolean bCalledFunction)
    {
        this.bCalledFunction = bCalledFunction;
    }

    public void setAsTimeStep()
    {
        bIsTimeStep = true;
    }

    public boolean isTimeStep()
    {
        return bIsTimeStep;
    }

    public CallTraceTreeNode()
    {
        super();
    }

    public CallTraceTreeNode(CallTraceTreeNode be)
    {
        super(be);
    }

    public void setText(String s)
    {
        userObject = s;
    }

    public String getText()
    {
        // Needs text set first, because toString() is called on userObject directly.
        return userObject.toString();
    }

    public void setAsWorkTask()
    {
        bWorkTask = true;
    }

    public boolean isWorkTask()
    {
        return bWorkTask;
    }

    public String toString()
    {
        return getText();
    }
}
