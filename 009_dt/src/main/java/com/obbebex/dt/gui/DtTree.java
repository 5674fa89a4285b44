package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DtTree extends JTree
{
	
	private static final long serialVersionUID = 4242291636973387853L;

	public DtTree(DtTreeNode root)
	{
		super(root);
		setRowHeight(18);
		setCellRenderer(new DtTreeCellRenderer());
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	}
	
	
	public void expandAll()
	{
		// Expands on the event thread; getRowCount grows as rows open, so the loop also expands
		// newly shown descendants.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				DiffTool.getMainControl().setWaitingCursor(); 
				for (int i = 0; i < getRowCount() ; i++)
					expandRow(i);
				DiffTool.getMainControl().setNormalCursor();
			}
		});
	}

	/**
	 * Collapses all rows below the top element and waits until done.
	 */
	public void collapseAll()
	{
		Thread tCollapseAll = new Thread()
		{
			@Override
			public void run()
			{
				int rows = getRowCount();
				
				DiffTool.getMainControl().setWaitingCursor();
				// don't collapse row 0 (top element)
				for (int i = rows - 1; i >= 1 ; i--)
				{
					collapseRow(i);
				}
				DiffTool.getMainControl().setNormalCursor();
			}
		};
		
		tCollapseAll.start();
		
		// Polls every 100 ms until the worker ends, making the call synchronous for the caller.
		while (tCollapseAll.isAlive())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 
	 * @return
	 * String of TreeElements seperated by '\'
	 */
	public String getSelectionPartAsString()
	{
		// Requires a selection; with none, path is null. Selecting the root gives an empty buffer,
		// so deleteCharAt fails.
		TreePath path = getSelectionPath();
		
		
		StringBuffer sb = new StringBuffer();
		
		// Starts at 1 to leave the root out, e.g. root/A/B gives "A\B".
		for (int i = 1; i < path.getPathCount(); i++)
		{
			sb.append(path.getPathComponent(i).toString());
			sb.append("\\");
		}
		
		// delete last '\'
		sb.deleteCharAt(sb.length() - 1);
	
		return sb.toString();
	}

}
