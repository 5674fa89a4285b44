/*
 * Base tree node over a PropertyObject. Renaming forwards to the property object, and
 * getSectionName finds the label of the nearest EESectionNode ancestor.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.property.PropertyObject;

public abstract class EEDefaultTreeNode extends EETreeNode {

	private String fSectionName;

	public EEDefaultTreeNode(PropertyObject userObject) {
		super(userObject);
	}

	public void setName(String name) {
		getPropertyObject().setName(name);
	}

	// name of the nearest enclosing section node, cached after the first lookup
	public String getSectionName() {
		if (this.fSectionName == null) {
			// Set to empty before the walk, so a node with no section ancestor caches "" and
			// doesn't search again; nothing here resets the cache when the node is moved.
			this.fSectionName = "";
			for (EETreeNode node = this.parentNode(); node != null; node = node.parentNode())
			{
				if (node instanceof EESectionNode) {
					this.fSectionName = node.toString();
					break;
				}
			}
		}
		return fSectionName;
	}
}
