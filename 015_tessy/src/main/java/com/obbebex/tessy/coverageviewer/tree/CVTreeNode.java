/*
 * Links nodes into a tree; a node built with a non-null parent adds itself to that parent's
 * children.
 */
package com.obbebex.tessy.coverageviewer.tree;

import java.util.ArrayList;

public class CVTreeNode {


	protected CVTreeNode parent;
	protected ArrayList<CVTreeNode> children;
	
	
	public CVTreeNode(CVTreeNode parent) {
	
		children = new ArrayList<CVTreeNode>();
		this.parent = parent;
		
		if (parent!=null) {
		 
			this.parent.addChild(this);
			
		}
		
	}

	public void addChild(CVTreeNode node) {
	
		children.add(node);		
		
	}
	
	public ArrayList<CVTreeNode> getChildren() {
	
		return children;
	}

	public CVTreeNode getParent() {
	
		return parent;
	}

	/**
	 * Only this link changes; neither parent's child list is updated.
	 */
	public void setParent(CVTreeNode parent) {
		this.parent = parent;
	}

}
