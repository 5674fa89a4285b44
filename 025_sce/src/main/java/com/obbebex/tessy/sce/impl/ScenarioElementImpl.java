/*
 * Provides the base scenario node, which keeps an ordered list of time-step children whose stored
 * positions must match their list indexes. addChild, removeChild and moveChild edit the list, and
 * fixPositions renumbers the entries after the change. Subclasses must create the children list,
 * because every edit does nothing while it is null. The other tree-item methods return neutral
 * defaults or throw UnsupportedOperationException.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.TimeStepChildElement;

import java.io.IOException;
import java.util.List;

/**
 * Base node of scenario hierarchy.
 */
public abstract class ScenarioElementImpl implements ScenarioElement { 
	
	private long id;

	protected List<TimeStepChildElement> children;
	
	@Override
	public long getId() {
		return id;
	}
	
	public ScenarioElementImpl(long id) {
		this.id = id;
		this.children = null;
	}
	
	/**
	 * Returns false when the list has not been created or the child is null. With a target, the
	 * child takes the target's position and moves everything from there on up by one: with
	 * positions 0,1,2 and a target at 1, the child becomes 1 and the old 1 and 2 become 2 and 3.
	 */
	public boolean addChild(TimeStepChildElementImpl child, TimeStepChildElement target) {
		if(children != null && child != null) {
			
			if(target != null) {
				int position = ((TimeStepChildElementImpl) target).getPosition();
				//insert before
				child.setPosition(position);
				children.add(position, child);
				fixPositions(position + 1);
				
			} else {
				//insert at last position
				int position = children.size();
				child.setPosition(position);
				children.add(child);
			}
			child.setParent(this);
			return true;
		}
		return false;
	}
	
	/**
	 * Finds the child by identity (==), not equals. After removal the later entries are renumbered
	 * down by one, and a child that is not in the list changes nothing.
	 */
	public void removeChild(TimeStepChildElementImpl child) {
		if(children != null) {			
			int position = -1;
			for(int i = 0; i < children.size(); i++) {
				if(child == children.get(i)) {
					position = i;
					break;
				}
			}
			
			if(position >= 0) {
				children.remove(position);
				fixPositions(position);
			}
		}
	}
	
	public void moveChild(TimeStepChildElementImpl child, TimeStepChildElementImpl target) {
		// Works only when the child and any target already belong to this element. Removing first
		// means the target's position is already renumbered when addChild reads it: with the child
		// at 0 and the target at 2, the target becomes 1 and the child is inserted at 1.
		if (child.getParent() == this && (target == null || target.getParent() == this) ) {
			removeChild(child);
			addChild(child, target);
		}
	}

	
	private void fixPositions(int position) {
		if(position >= 0 && children != null) {
			for(;position < children.size(); position++) {
				TimeStepChildElementImpl current = (TimeStepChildElementImpl) children.get(position);
				current.setPosition(position);
			}
		}
	}
	
	@Override
	public abstract ScenarioElement clone();

	@Override
	public abstract void toXML(XmlWriter writer, int flags) throws IOException;

	
	/**
	 * Turns null into an empty string so that XML attribute values are never null.
	 */
	static String getString(String string) {
		return string == null ? "" : string;
	}

	public Object copy(TessyTreeItem parent, IServletProgress progress) {
		throw new UnsupportedOperationException();
	}
 
	public void move(TessyTreeItem parent, IServletProgress progress) {
		throw new UnsupportedOperationException();
	}

	public List<TessyTreeItem> getChilds() {
		return null;
	}
	
	@Override
	public long getForeignId() {
		return 0;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public TessyTreeItem getParent() {
		return null;
	}

	public boolean hasChilds() {
		return false;
	}

	public boolean isLeaf() {
		return false;
	}

	@Override
	public TessyTreeItem removeChild(TessyTreeItem child) {
		
		return null;
	}

	public void setName(String name) {
	}

	public void setParent(TessyTreeItem parent) {
	}

	public DropType accept(TessyTreeItem drag) {
		return DropType.NO_DROP;
	}

	public TessyTreeItem getChildById(long id) {
		return null;
	}
	
	public TessyTreeItem getChildByForeignId(long id) {
		return null;
	}

}
