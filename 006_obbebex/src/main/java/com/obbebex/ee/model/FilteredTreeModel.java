/*
 * Tree model that shows only the children its filter lets through: child counts, child lookup,
 * sibling navigation and insert and remove indices all go through getChildren, which skips nodes
 * the filter marks. With no own filter, or when the shared DefaultTreeFilter is passed in, that
 * shared filter decides. A filter change fires a structure change from the root so views re-read
 * the whole tree. Parents for new nodes are found by user-object equality in a depth-first walk
 * over every node.
 */
package com.obbebex.ee.model;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree model that adds filtering to existing {@link DefaultTreeModel}.
 * 
 */

@SuppressWarnings({"serial"})
public class FilteredTreeModel extends DefaultTreeModel {

	static final long serialVersionUID = 1L;

	// Null means the shared DefaultTreeFilter decides; see isFiltered.
	private TreeFilter fFilter;

	public FilteredTreeModel(TreeNode root) {
		super(root);
		// Registers this model with the shared filter so its switch reaches filterChanged; a later
		// model replaces this one there.
		DefaultTreeFilter filter = DefaultTreeFilter.getSharedInstance();
		filter.setModel(this);
		fFilter = null;
	}

	/**
	 * Sets filter for the model
	 * 
	 * @param filter
	 */
	public void setFilter(TreeFilter filter) {
		// The shared filter is stored as null, so isFiltered has a single path for it.
		if (filter == DefaultTreeFilter.getSharedInstance()) {
			fFilter = null;
		} else {
			fFilter = filter;
		}
		// A structure change at the root makes views rebuild every visible level under the new
		// filter.
		nodeStructureChanged((TreeNode) getRoot());
	}

	/**
	 * Notifies listeners, that filter has been changed
	 * 
	 */
	public void filterChanged() {
		nodeStructureChanged((TreeNode) getRoot());
	}

	/**
	 * Adds new child node to the node in this model whose user object equals the one of the given parent node.
	 * 
	 * @param parentNode
	 *            node carrying the user object of the parent.
	 * @param newChildNode
	 *            a new child node
	 */
	protected void appendNode(DefaultMutableTreeNode parentNode, DefaultMutableTreeNode newChildNode) {
		// The given parent only carries a user object; the model's own node with an equal user
		// object receives the child.
		DefaultMutableTreeNode actualParent = findNode(parentNode);
		if (actualParent != null) {
			actualParent.add(newChildNode);
			// As in removeNodeFromParent, listeners get the position among the visible children; a
			// filtered-out child is not reported.
			int index = getChildren(actualParent).indexOf(newChildNode);
			// An index of -1 means the new child is filtered out and invisible, so no insertion
			// event is sent.
			if (index >= 0) {
				fireTreeNodesInserted(this, getPathToRoot(actualParent), new int[] { index }, new Object[] { newChildNode });
			}
		}

	}

	@Override
	public void removeNodeFromParent(MutableTreeNode node) {
		MutableTreeNode parent = (MutableTreeNode) node.getParent();
		if (parent == null) {
			throw new IllegalArgumentException("node does not have a parent.");
		}

		int[] childIndex = new int[1];
		Object[] removedArray = new Object[1];

		// The reported index is the node's position among visible children, taken before removal
		// shifts the list.
		List<DefaultMutableTreeNode> children = getChildren((DefaultMutableTreeNode) parent);
		childIndex[0] = children.indexOf(node);
		removedArray[0] = node;
		// The real removal uses the raw index, which counts filtered children too.
		parent.remove(parent.getIndex(node));
		nodesWereRemoved(parent, childIndex, removedArray);
	}

	@Override
	public Object getChild(Object parent, int index) {
		// Filtering applies only to DefaultMutableTreeNode parents; other TreeNode parents expose
		// every child.
		if (parent instanceof DefaultMutableTreeNode) {
			List<DefaultMutableTreeNode> c = getChildren((DefaultMutableTreeNode) parent);
			// An out-of-range index yields null instead of throwing.
			return (index >= 0 && index < c.size()) ? c.get(index) : null;
		} else if (parent instanceof TreeNode) {
			return ((TreeNode) parent).getChildAt(index);
		} else {
			return null;
		}
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof DefaultMutableTreeNode) {
			return getChildren((DefaultMutableTreeNode) parent).size();
		} else if (parent instanceof TreeNode) {
			return ((TreeNode) parent).getChildCount();
		} else {
			return 0;
		}
	}

	// Returns the first match in preorder from the root, so with duplicate user objects the one
	// nearest the top-left wins. Walked nodes need non-null user objects, because equals is called
	// on them.
	protected DefaultMutableTreeNode findNode(DefaultMutableTreeNode node) {
		Object fuo = node.getUserObject();
		List<TreeNode> nodes = asList(null);
		for (TreeNode n : nodes) {
			if (!(n instanceof DefaultMutableTreeNode))
				continue;
			DefaultMutableTreeNode mut = (DefaultMutableTreeNode) n;
			Object uo = mut.getUserObject();
			if (uo.equals(fuo))
				return (DefaultMutableTreeNode) n;
		}
		return null;
	}

	// A null argument means the root; the result holds the node and all its descendants in
	// preorder, filtered ones included.
	protected List<TreeNode> asList(TreeNode node) {
		if (node == null) {
			node = (TreeNode) getRoot();
		}
		List<TreeNode> bag = new ArrayList<TreeNode>();
		asListImpl(node, bag);
		return bag;
	}

	@SuppressWarnings("unchecked")
	private void asListImpl(TreeNode node, List<TreeNode> bag) {
		bag.add(node);
		Enumeration<? extends TreeNode> children = node.children();
		while (children.hasMoreElements()) {
			asListImpl(children.nextElement(), bag);
		}
	}

	// Unlike getChildren, returns every child regardless of the filter.
	protected List<DefaultMutableTreeNode> getAllChildren(DefaultMutableTreeNode node) {
		List<DefaultMutableTreeNode> result = new ArrayList<DefaultMutableTreeNode>();
		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			result.add((DefaultMutableTreeNode) node.getChildAt(i));
		}
		return result;
	}

	// Works on visible siblings: with visible [a, b, c], b gives a, and a gives index -1 and so
	// null.
	public DefaultMutableTreeNode getPrevSibling(DefaultMutableTreeNode node) {
		List<DefaultMutableTreeNode> sibl = getChildren((DefaultMutableTreeNode) node.getParent());
		int index = sibl.indexOf(node);
		index--;
		if (index < 0) {
			return null;
		}
		return sibl.get(index);
	}

	// With visible [a, b, c], c reaches index 3, which equals the size, so null.
	public DefaultMutableTreeNode getNexSibling(DefaultMutableTreeNode node) {
		List<DefaultMutableTreeNode> sibl = getChildren((DefaultMutableTreeNode) node.getParent());
		int index = sibl.indexOf(node);
		index++;
		if (index < sibl.size()) {
			return sibl.get(index);
		}
		return null;
	}

	// Keeps the raw child order and skips filtered nodes; every child must be a
	// DefaultMutableTreeNode, or the cast fails.
	private List<DefaultMutableTreeNode> getChildren(DefaultMutableTreeNode node) {
		List<DefaultMutableTreeNode> list = new ArrayList<DefaultMutableTreeNode>();
		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			if (!isFiltered(child)) {
				list.add(child);
			}
		}
		return list;
	}

	protected boolean isFiltered(TreeNode node) {
		if (fFilter == null) {
			return DefaultTreeFilter.getSharedInstance().isFiltered(node);
		} else {
			return fFilter.isFiltered(node);
		}
	}

}
