package com.obbebex.dt.gui;

import com.obbebex.dt.pdbobjects.TsElement;
import com.obbebex.dt.utils.TreeElementComparator;

import java.util.Collections;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Tree node with a level type and a numeric state; state changes spread to parents through
 * notifyChildChanged.
 */
public class DtTreeNode extends DefaultMutableTreeNode 
{
	
	private static final long serialVersionUID = 3977863955781662264L;

	public static final int PDB 		= 0;
	public static final int PROJECT 	= 1;
	public static final int MODULE		= 2;
	public static final int TESTOBJECT 	= 3;
	public static final int TESTCASE 	= 4;
	public static final int TESTSTEP 	= 5;
	
	private int iType;//the node type (PDB, Project, Module, Testobject, Testcase)

	private int iState;//the node state

	private boolean bIsEmpty = false;//holds true if node has report attached but no data

	private boolean bHasDiff = false;

	
	private static TreeElementComparator comparator = new TreeElementComparator();


	/**
	 * constructor for nodes
	 */
	public DtTreeNode(String name, int t)
	{
		super(name);
		// New nodes start in state 10, which the first child notification overwrites.
		iState = TsElement.STATE_UNKNOWN;
		iType = t;
	}
	
	
	/**
	 * constructor for top node
	 */
	public DtTreeNode()
	{
		super();
		iState = TsElement.STATE_UNKNOWN;
		iType = -1;
	}

	
	public void setState(int i)
	{
		iState = i;
	}

	public int getState()
	{
		return iState;
	}

	public int getType()
	{
		return iType;
	}

	public void setType(int i)
	{
		iType = i;
	}

	
	@Override
	public void add(MutableTreeNode newChild)
	{
		super.add(newChild);
	}
	
	public void setIsEmpty(boolean b)
	{
		bIsEmpty = b;
	}
	
	/**
	 * tells if this node has no associated test data. (children maybe non empty)
	 * @return true if this node
	 */
	public boolean isEmpty()
	{
		return bIsEmpty;
	}
	
	public void setHasDiff(boolean b)
	{
		bHasDiff = b;
	}
	
	public boolean getHasDiff()
	{
		return bHasDiff;
	}

	/**
	 * May update this nodes state according to the new state of child
	 * and percolate the state-change up in tree.
	 * 
	 * @param child
	 * the child that sends the notifier
	 */
	public void notifyChildChanged(DtTreeNode child)
	{
		// A null child is rejected with a RuntimeException instead of failing later.
		if (child == null)
			throw new RuntimeException("Bad parameter: null child passed in.");

		int iChildState = child.getState();
		
		// if children of testobject change state (from default to error)
		// then set testobject state to error (may anything of it's children
		// has differences).

		
		if (iType == DtTreeNode.TESTOBJECT)
		{
			// A testobject takes a child's 20 or 21 directly, before the general rules below run
			// on that new state.
			if (iChildState == TsElement.STATE_COMP_MISS || 
				iChildState == TsElement.STATE_REF_MISS)
				iState = iChildState;
		}

		// Rule order matters: 20 meeting 21 in either direction becomes 22, 20 and 21 give way
		// only to 22, and 22 is never replaced by a child.
		if (iState == TsElement.STATE_UNKNOWN)
			iState = iChildState;
		else if (iChildState == TsElement.STATE_COMP_MISS && iState == TsElement.STATE_REF_MISS)
			iState = TsElement.STATE_DIFFERENCES;
		else if (iState == TsElement.STATE_COMP_MISS && iChildState == TsElement.STATE_REF_MISS)
			iState = TsElement.STATE_DIFFERENCES;		
		else if (iState == TsElement.STATE_OK && iChildState != TsElement.STATE_OK &&
				iChildState != TsElement.STATE_UNKNOWN)
			iState = iChildState;
		// if a higher priority has reached -> from lower to differences -> set it
		else if (iState != TsElement.STATE_DIFFERENCES && 
				iChildState != iState &&
				!((iState == TsElement.STATE_REF_MISS || iState == TsElement.STATE_COMP_MISS) &&
				iChildState != TsElement.STATE_DIFFERENCES))
			iState = iChildState;
			
		// ! Diese Reihenfolge ist wichtig, weil alle Knoten auf DIFF_DEFAULT sein können
		// ABER NUR, WENN ALLE DIE GLEICHEN STATUS HABEN!!!!
		// wenn also einer auf missing_reference und einer auf missing_compare steht, soll das Testobjekt differences anzeigen!
		
		// percolate state up in tree
		if (getParent() != null)
		{//if
			DtTreeNode parent = (DtTreeNode) getParent();
			parent.notifyChildChanged(this);
		}//if
		
	}// notifyChildChanged
	
		
	/**
	 * Sorts the children in place with the shared comparator; a childless node is left unchanged.
	 */
	public void sortChildrenVector()
	{
		if (children != null)
			Collections.sort(children, comparator);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultMutableTreeNode#clone()
	 */
	@Override
	public Object clone()
	{
		DefaultMutableTreeNode n = null;
		return super.clone();
	}
	
}
