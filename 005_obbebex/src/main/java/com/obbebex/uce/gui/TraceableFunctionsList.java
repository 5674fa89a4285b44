/*
 * Single-column table of the traceable functions from UsercodeDocument's map whose state is 0,
 * sorted by name with a US-English collator. setTestStep rebuilds the model each time it is
 * called. A left double-click inserts the selected function into the shared CallTraceTable, and a
 * left press or a recognized drag gesture starts a drag whose transferable is the constant
 * FUNCTION. FUNCTION is both the data flavor and the transferable, and it reads the shared list's
 * selected function only when the drop side asks for the data.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.model.TestStep;
import com.obbebex.uce.model.TraceableFunction;
import com.obbebex.uce.model.UsercodeDocument;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class TraceableFunctionsList extends JTable implements MouseListener, DragGestureListener, DragSourceListener
{

	public TraceableFunctionsList()
    {
        // Single selection ties getSelectedFunction, and with it the drag payload, to exactly one
        // row.
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setTransferHandler(new FunctionsTransferHandler());
        addMouseListener(this);
        // The recognizer calls dragGestureRecognized on a move gesture; it uses the static
        // DRAG_SOURCE, which must already exist when THIS is built.
        DRAG_SOURCE.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
    }

	public static TraceableFunctionsList getSharedInstance()
	{
		return THIS;
	}

	/**
	 * Replacing the model rebuilds the column model, which drops the earlier renderer, so the
	 * renderer has to be set again after each call.
	 */
	public void setTestStep(TestStep testStep)
	{
		this.setModel(new TraceableFunctionsListModel(testStep));
		getColumnModel().getColumn(0).setCellRenderer(new TraceableFunctionsList.TraceableFunctionsListRenderer());
	}

	public TraceableFunction getSelectedFunction()
	{
		// The model stores the TraceableFunction objects themselves, so the cell value can be cast
		// directly.
		return (TraceableFunction)this.getModel().getValueAt(this.getSelectedRow(),  0);
	}

	/**
	 *
	 * MOUSE LISTENER
	 *
	 */
	public void mouseClicked(MouseEvent e)
	{
		// double click on any row of the table
		if((e.getButton() == MouseEvent.BUTTON1) && e.getClickCount() == 2)
		{
			int selectedFunctionIndex = CallTraceTable.getSharedInstance().getSelectedRow();
			// The insert position is one below the selected trace row; for no selection (-1), the
			// raw index is passed. For example, selected row 3 inserts at 4, and row 1 at 2.
			CallTraceTable.getSharedInstance().addFunctionCall(this.getSelectedFunction(), selectedFunctionIndex > -1 ? selectedFunctionIndex + 1 : selectedFunctionIndex);
			// invalidate only marks the table's layout as stale; it does not repaint by itself.
			CallTraceTable.getSharedInstance().invalidate();
		}
	}

	public void mousePressed(MouseEvent e)
	{
		if((e.getButton() == MouseEvent.BUTTON1))
		{
			// The cast holds because this listener is added only to this table.
			JComponent c = (JComponent)e.getSource();
			TransferHandler handler = c.getTransferHandler();
			// A property-based handler offers COPY as its source action, so this press-started
			// drag is a copy, while the recognizer from the constructor starts move drags.
			handler.exportAsDrag(c, e, DnDConstants.ACTION_COPY);
		}
	}

	public void mouseReleased(MouseEvent mouseevent)
	{}

	public void mouseEntered(MouseEvent mouseevent)
	{}

	public void mouseExited(MouseEvent mouseevent)
	{}

	/**
	 *
	 * DRAGGESTURE LISTENER
	 */

	public void dragGestureRecognized(DragGestureEvent event)
	{
		// The payload is read from the current selection, so a drag starts only when a row is
		// selected; the DragSourceListener callbacks below do nothing.
		if(this.getSelectedRow() > -1)
		{
			DRAG_SOURCE.startDrag(event, DragSource.DefaultMoveDrop, FUNCTION, this);
		}
	}

	/**
	 *
	 * DRAGSOURCE LISTENER
	 */
	public void dragEnter(DragSourceDragEvent dragsourcedragevent)
	{
	}

	public void dragOver(DragSourceDragEvent dragsourcedragevent)
	{
	}

	public void dropActionChanged(DragSourceDragEvent dragsourcedragevent)
	{
	}

	public void dragDropEnd(DragSourceDropEvent dragsourcedropevent)
	{
	}

	public void dragExit(DragSourceEvent dragsourceevent)
	{
	}

	protected final static TransferableFunction FUNCTION = new TransferableFunction();

	static class TransferableFunction extends DataFlavor implements Transferable
	{
		TransferableFunction()
		{
			// Builds a flavor whose representation class is TraceableFunction and whose
			// human-readable name is "Function"; the class is looked up once and cached.
			super((traceableFunctionClass == null ? (traceableFunctionClass = TraceableFunctionsList.class$("com.obbebex.uce.model.TraceableFunction")) : traceableFunctionClass), "Function");
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { FUNCTION };
		}

		public boolean isDataFlavorSupported(DataFlavor dataflavor)
		{
			// Any flavor is accepted here; the class check happens in getTransferData.
			return true;
		}

		public Object getTransferData(DataFlavor dataflavor) throws UnsupportedFlavorException, IOException
		{
			// Runtime classes are compared, so only a TransferableFunction such as FUNCTION yields
			// data; any other DataFlavor gets null, not an UnsupportedFlavorException, and the
			// function returned is whatever row is selected at that moment.
			if (dataflavor.getClass() == (transferableFunctionClass == null ? (transferableFunctionClass = TraceableFunctionsList.class$("com.obbebex.uce.gui.TraceableFunctionsList$TransferableFunction")) : transferableFunctionClass))
			{
				return TraceableFunctionsList.getSharedInstance().getSelectedFunction();
			}
			else
			{
				return null;
			}
		}
	}

	private final static DragSource DRAG_SOURCE = new DragSource();

	/**
	 * Must stay declared after DRAG_SOURCE: static fields initialize in text order and the
	 * constructor uses DRAG_SOURCE, which would otherwise still be null.
	 */
	private static final TraceableFunctionsList THIS = new TraceableFunctionsList();

	static class TraceableFunctionsListModel extends DefaultTableModel
	{
		protected TraceableFunctionsListModel(TestStep testStep)
		{
			this.testStep = testStep;
			// collect the traceable functions with state 0, sorted by name
			fTraceableFunctions = new ArrayList();
			// The static map is read once here, so later changes to it show only after setTestStep
			// builds a new model.
			Collection traceableFunctionCollection = UsercodeDocument.getTraceableFunctionsMap().values();
			Iterator iter = traceableFunctionCollection.iterator();
			while(iter.hasNext())
			{
				TraceableFunction function = (TraceableFunction)iter.next();
				if(function.getState() == 0)
				{
					fTraceableFunctions.add(function);
				}
			}
			Collections.sort(fTraceableFunctions, COMPARATOR);
		}

		public int getColumnCount()
		{
			return 1;
		}

		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		public int getRowCount()
		{
			// DefaultTableModel's constructor calls the overridden getRowCount before
			// fTraceableFunctions is assigned, so this null check is needed, not just defensive.
			return (fTraceableFunctions == null) ? 0 : fTraceableFunctions.size();
		}

		public String getColumnName(int column)
		{
				return "Function";
		}

		public Object getValueAt(int row, int col)
		{
			// The column is ignored since there is only one; the renderer turns the returned
			// object into its name.
			return (fTraceableFunctions == null) ? null : fTraceableFunctions.get(row);
		}

		public void setValueAt( Object obj, int row, int col )
		{}

		TestStep testStep;
		private static final FunctionNameComparator COMPARATOR = new FunctionNameComparator();
		private ArrayList fTraceableFunctions;
	}

	private static final class FunctionsTransferHandler extends TransferHandler
	{
		FunctionsTransferHandler()
		{
			// createTransferable is overridden, so the "text" property is never read; what the
			// property still provides is COPY as the source action.
			super("text"); //$NON-NLS-1$
		}

		public Transferable createTransferable(JComponent c)
		{
			return FUNCTION;
		}
	}

	static class TraceableFunctionsComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			return 0;
		}
		protected TraceableFunctionsComparator()
		{}
	}

	static class FunctionNameComparator implements Comparator
	{
		/**
		 * Collation differs from raw String order: by char codes "Banana" sorts before "apple",
		 * but the US-English collator puts "apple" first because the letter counts before case.
		 */
		Collator collator = (RuleBasedCollator)Collator.getInstance(new Locale("en", "US", ""));
		public int compare(Object o1, Object o2)
		{
			return this.collator.compare(((TraceableFunction)o1).getName(), ((TraceableFunction)o2).getName());
		}
		protected FunctionNameComparator()
		{}
	}

	static class TraceableFunctionsListRenderer extends JLabel implements TableCellRenderer
	{

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			// The table's own selection colours are copied so rows look like the default
			// renderer's; the constructor sets the label opaque so the background paints.
			if(isSelected)
			{
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			}
			else
			{
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}
			// A null value, returned when the model has no list, shows as empty text.
			if (value != null)
			{
                setText(((TraceableFunction)value).getName());
			}
			else
			{
			    setText("");
			}
			return this;
		}
		protected TraceableFunctionsListRenderer()
		{
		    super();
			setOpaque(true);
		}
	}

	/**
	 * Resolves the class names for the two caches below; a missing class comes out as
	 * NoClassDefFoundError.
	 */
	static Class class$(String s)
	{
		try
		{
			try
			{
				return Class.forName(s);
			}
			catch (ClassNotFoundException classnotfoundexception)
			{
				throw new NoClassDefFoundError().initCause(classnotfoundexception);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	// rethrows any throwable without having to declare it
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Filled on first use by the flavor constructor and getTransferData.
	 */
	static Class traceableFunctionClass;
	static Class transferableFunctionClass;

}
