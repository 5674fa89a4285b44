package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeNode;

import org.eclipse.jface.viewers.IFilter;

/**
 * Filter which determine if WorkTaskSection should be displayed
 * @see WorkTaskSection
 */
public class WorkTaskFilter implements IFilter {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IFilter#select(java.lang.Object)
	 */
	public boolean select(Object toTest) {
		// This section is shown only for scenario nodes and their parent nodes in the project
		// tree.
		if (toTest instanceof ProjectTreeNode){
			ProjectTreeNode node = (ProjectTreeNode) toTest;
			if ((node.getType() == ProjectTreeNode.NodeType.SCENARIO) || (node.getType() == ProjectTreeNode.NodeType.SCENARIO_PARENT)){
				return true;
			}
		}
		return false;
	}

}
