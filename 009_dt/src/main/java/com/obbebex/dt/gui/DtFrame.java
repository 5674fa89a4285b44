/*
 * Main application window that turns a drop of one or two files or folders into a request to open
 * diff data. The constructor builds the frame from the size, position and maximize settings held
 * in DiffTool, then registers the frame as drop listener on its glass pane. A drop of one or two
 * entries that pass the .xml or directory check opens an OpenReportDialog with those paths. If the
 * user confirms with two paths, the old view and parameters are cleared before DiffTool's main
 * control opens the new pair. Closing the window is handed to the main control, and the JVM ends
 * once the frame is closed.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class DtFrame extends JFrame implements DropTargetListener
{

	private static final long serialVersionUID = -3129089101898853464L;

	/**
	 * standard constructor
	 */
	public DtFrame()
	{
		initGUI();
		
		// initGUI makes the glass pane visible, and that pane covers the whole frame, so drops
		// anywhere over the window reach drop().
		new DropTarget(this.getGlassPane(), this);
		
	}
	
	/**
	 * initialize gui
	 */
	public void initGUI()
	{
		// set close behavior to do some work before exiting
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// Because the default close operation does nothing, windowClosing only forwards to
		// closeApplication; the exit call in windowClosed runs only after the frame has been
		// disposed.
		this.addWindowListener(new WindowAdapter()
		{

			@Override
			public void windowClosed(WindowEvent e)
			{
				System.exit(0);
			}

			@Override
			public void windowClosing(WindowEvent e)
			{
				DiffTool.getMainControl().closeApplication();
			}
			
			
		});
		
		setTitle("Diff Viewer");
		
		// set frame icon
		try
		{
			// A missing icon resource is printed and the frame keeps the default icon.
			ImageIcon ic = new ImageIcon
			(ClassLoader.getSystemResource("pictures/tessy.png"));
			setIconImage(ic.getImage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		setLayout(new BorderLayout());
		// Size and position come from DiffTool's stored window settings.
		setSize(DiffTool.getWindowWidth(), DiffTool.getWindowHeight());
		setLocation(DiffTool.getWindowLocX(), DiffTool.getWindowLocY());
		
		// A stored extended state of 1 maximizes the frame; any other value keeps the size and
		// location set above.
		if (DiffTool.getWindowExState() == 1)
		{
			setExtendedState(MAXIMIZED_BOTH);
		}
		
		getGlassPane().setVisible(true);
		
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {

	}

	
	public void dropActionChanged(DropTargetDragEvent dtde) {

	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	@Override
	public void drop(DropTargetDropEvent dtde) 
	{
		// A disabled frame ignores the drop before it is accepted.
		if (!isEnabled()) 
		{
    		return;
    	}
		
		try 
		{
			Transferable transferable = dtde.getTransferable();
			
			// Only file-list drops are accepted; any other flavor ends the method without
			// accepting or rejecting.
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				
				List<?> files = (List<?>) 
					transferable.getTransferData(DataFlavor.javaFileListFlavor);

				String reference = null;
				String compare = null;
				
				// Three or more files, or an empty list, end the drop without opening anything.
				if (files.size() > 2)
					return;
				
				switch (files.size())
				{
				case 0:
					return;
					
				// With one file, only the reference path is set and compare stays null.
				case 1:
					reference = ((File) files.get(0)).getAbsolutePath();
					break;
					
				// With two files, the first is the reference and the second is the compare, in
				// list order.
				case 2:
					reference = ((File) files.get(0)).getAbsolutePath();
					compare = ((File) files.get(1)).getAbsolutePath();
					break;
					
				}
				
				dtde.dropComplete(true);
				
				// A compare path must end in .xml or .XML, or be a directory; otherwise nothing
				// opens. For example, dropping "a.xml" and "b.txt" stops here.
				if (compare != null)
				{
					if (! (compare.endsWith(".xml") || 
							compare.endsWith(".XML") || 
							new File(compare).isDirectory()))
						return;
					
				}
				
				// The reference path passes the same check; a null compare skips straight to this
				// point.
				if (reference.endsWith(".xml") || 
						reference.endsWith(".XML") ||
						new File(reference).isDirectory())
				{
					OpenReportDialog dialog = new OpenReportDialog
					(DiffTool.getMainControl().getMainFrame(), reference, compare);
						
					if (dialog.execute())
					{
						// The panes, tree and parameters are cleared only when both paths are set,
						// so a cancelled dialog or a single path leaves the current view as it is.
						if (dialog.getPath1() != null && dialog.getPath2() != null)
						{
							DiffTool.getMainControl().clearPaneContents();
							DiffTool.getMainControl().clearTree();
							DiffTool.clearParameters();
							DiffTool.getMainControl().openDiffData(dialog.getPath1(), dialog.getPath2());
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
			// Any failure while reading or casting the transfer data is printed, and the drop is
			// dropped silently.
			e.printStackTrace();
			return;
		}

	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {

	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragOver(DropTargetDragEvent dtde) 
	{

	}

}
