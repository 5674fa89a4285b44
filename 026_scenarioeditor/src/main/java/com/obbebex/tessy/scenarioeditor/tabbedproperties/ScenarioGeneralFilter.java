/*
 * Accepts project tree nodes of type SCENARIO_PARENT or SCENARIO, so sections using this filter
 * appear for the scenario parent and for each scenario; every other object is rejected.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeNode;

import org.eclipse.jface.viewers.IFilter;

public class ScenarioGeneralFilter implements IFilter
{
    public boolean select(Object toTest)
    {
        if(toTest instanceof ProjectTreeNode)
        {
            ProjectTreeNode node = (ProjectTreeNode)toTest;
            if(node.getType() == ProjectTreeNode.NodeType.SCENARIO_PARENT || node.getType() == ProjectTreeNode.NodeType.SCENARIO)
            {
                return true;
            }
        }
        return false;
    }
}
