/*
 * Lazily created shared filter that hides EEFileSection objects until file sections are enabled.
 * It notifies its registered FilteredTreeModel only when that switch really changes value.
 */
package com.obbebex.ee.model;

import com.obbebex.ee.tree.EEFileSection;

public class DefaultTreeFilter implements TreeFilter {

	/**
	 * Set by each FilteredTreeModel constructor, so the most recently built model is the one that
	 * gets change notices.
	 */
	private FilteredTreeModel fModel = null;
	private boolean fFileSectionEnabled = false;

	//Default Instance of the filter
	private static DefaultTreeFilter fSharedInstance = null;

	private DefaultTreeFilter() {
		super();
	}

	public static DefaultTreeFilter getSharedInstance() {
		if (fSharedInstance == null) {
			// Init instance
			fSharedInstance = new DefaultTreeFilter();
		}
		return fSharedInstance;
	}

	/**
	 * FilteredTreeModel.isFiltered passes the tree node itself here, not the node's user object.
	 */
	public boolean isFiltered(Object userObject) {
		if (!fFileSectionEnabled) {
			if (userObject instanceof EEFileSection) {
				return true;
			}
		}
		return false;
	}

	public void setModel(FilteredTreeModel model) {
		fModel = model;
	}

	public void enableFileSection() {
		toogleFlag(true);
	}

	public void disableFileSection() {
		toogleFlag(false);
	}

	/**
	 * Repeating the current state does nothing; a real change needs setModel to have run first, or
	 * fModel is null at the notify call.
	 */
	private void toogleFlag(boolean enable) {
		if (fFileSectionEnabled != enable) {
			fFileSectionEnabled = enable;
			fModel.filterChanged();
		}
	}

}
