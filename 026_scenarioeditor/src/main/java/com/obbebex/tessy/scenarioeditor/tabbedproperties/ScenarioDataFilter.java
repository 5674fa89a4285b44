/*
 * Accepts only project tree nodes of type SCENARIO, so sections using this filter appear for
 * scenario nodes; any other object, including null, is rejected.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeNode;

import org.eclipse.jface.viewers.IFilter;

public class ScenarioDataFilter implements IFilter
{

    public boolean select(Object toTest)
    {
        if(toTest instanceof ProjectTreeNode)
        {
            if(((ProjectTreeNode)toTest).getType() == ProjectTreeNode.NodeType.SCENARIO)
            {
                return true;
            }
        }
        return false;
    }

}
