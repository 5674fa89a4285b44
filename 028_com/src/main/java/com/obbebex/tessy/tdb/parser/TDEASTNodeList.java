/*
 * Groups nodes in order without being a tree node itself, so that add and addAll on a
 * TDEASTAbstractNode can splice its elements in as direct children. Naming and module-flag calls
 * are ignored, and only TDEASTAbstractNode arguments are stored. A nested list passed to add or
 * addFirst is dropped, while addAll flattens its elements into this list.
 */
package com.obbebex.tessy.tdb.parser;

import java.util.ArrayList;
import java.util.List;

/** A list of AST trees. (not real tree-nodes) */
public class TDEASTNodeList implements TDEASTObject
{
	/**
	 * Read directly by TDEASTAbstractNode when a list is added to a node.
	 */
	List<TDEASTAbstractNode> elements = new ArrayList<TDEASTAbstractNode>();
	String name;

	TDEASTNodeList(String name_)
	{
		name = name_;
	}

	@Override
	public void setName(String name)
	{
	}

	@Override
	public void setName(TDEASTObject object)
	{
		// do nothing
	}

	@Override
	public void setModuleFlag()
	{
		// do nothing
	}

	@Override
	public void add(TDEASTObject obj)
	{
		// A TDEASTNodeList argument is not a TDEASTAbstractNode and is silently skipped here; use
		// addAll to merge lists.
		if (obj instanceof TDEASTAbstractNode)
		{
			TDEASTAbstractNode n = (TDEASTAbstractNode) obj;
			elements.add(n);
		}
	}

	// inserts before the first element
	@Override
	public void addFirst(TDEASTObject obj)
	{
		if (obj instanceof TDEASTAbstractNode)
			elements.add(0, (TDEASTAbstractNode) obj);
	}

	@Override
	public void addAll(TDEASTObject obj)
	{
		if (obj instanceof TDEASTNodeList)
		{
			TDEASTNodeList nl = (TDEASTNodeList) obj;
			for (TDEASTAbstractNode o : nl.elements)
				add(o);
		}
		if (obj instanceof TDEASTAbstractNode)
		{
			TDEASTAbstractNode n = (TDEASTAbstractNode) obj;
			if (n.fChildren != null)
				for (TDEASTAbstractNode o : n.fChildren)
					add(o);
		}
	}

	/**
	 * Indents one space per level and passes level+1 to each element, whose own dump then indents
	 * its children two more spaces per depth.
	 */
	private void dump(int level)
	{
		for (int i = 0; i < level; i++)
			System.out.print(" ");
		System.out.println("<" + name + ">");
		for (TDEASTAbstractNode c : elements)
			c.dump(level + 1);
	}

	public void dump()
	{
		dump(0);
	}

	public void dump(String message)
	{
		System.out.println(message);
		dump(0);
	}
}
