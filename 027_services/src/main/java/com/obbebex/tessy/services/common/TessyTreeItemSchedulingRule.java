/*
 * Acts as an Eclipse job scheduling rule over a set of tree items, where each item also covers its
 * descendants. Two rules conflict when any item of one is the same as, or an ancestor of, an item
 * of the other. A rule of any other type never conflicts with this rule and is never contained in
 * it.
 */
package com.obbebex.tessy.services.common;

import com.obbebex.tessy.model.common.api.TessyTreeItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class TessyTreeItemSchedulingRule implements ISchedulingRule {

	private final Set<TessyTreeItem> elements;

	public TessyTreeItemSchedulingRule(Collection<? extends TessyTreeItem> elements) {
		// The items are copied so that later changes to the caller's collection leave the rule
		// unchanged.
		this.elements = new HashSet<>(elements);
	}
	
	@Override
	public boolean contains(ISchedulingRule rule) {
		if (!(rule instanceof TessyTreeItemSchedulingRule)) {
			return false;
		}
		return containsAll(this.elements, ((TessyTreeItemSchedulingRule) rule).getElements());
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		if (!(rule instanceof TessyTreeItemSchedulingRule)) {
			return false;
		}
		Set<TessyTreeItem> other = ((TessyTreeItemSchedulingRule) rule).getElements();
		for (TessyTreeItem otherElement : other) {
			for (TessyTreeItem element : this.elements) {
				if (contains(element, otherElement) || contains(otherElement, element)) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected Set<TessyTreeItem> getElements() {
		return new HashSet<>(this.elements);
	}

	private static boolean containsAll(Collection<? extends TessyTreeItem> elements, Collection<? extends TessyTreeItem> otherElements) {
		// Equal sets are taken as containment, and an empty other set is always contained.
		if (elements.equals(otherElements)) {
			return true;
		}
		// every other element has to be contained by some element
		for (TessyTreeItem otherElement : otherElements) {
			boolean found = false;
			for (TessyTreeItem element : elements) {
				if (contains(element, otherElement)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks up from otherElement through its parents; for element A and other item A/B/C it checks
	 * C, then B, then A, and returns true.
	 */
	private static boolean contains(TessyTreeItem element, TessyTreeItem otherElement) {
		TessyTreeItem otherElementWalk = otherElement;
		while (otherElementWalk != null) {
			if (element.equals(otherElementWalk)) {
				return true;
			}
			otherElementWalk = otherElementWalk.getParent();
		}
		return false;
	}
}
