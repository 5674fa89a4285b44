/*
 * Shows a test step's expected sequence of function calls as a two-column Swing table of function
 * name and call count, next to the actual trace the step recorded. One shared instance is reached
 * through getSharedInstance, and setTestStep gives it a fresh model and points the row-limiting
 * selection model at the same step. Edits come from drag and drop, the +, - and delete keys, the
 * count editor and the right-click menu. Each edit changes the step's expected list through the
 * nested model, whose table events rerun a pass that merges neighbouring entries with equal names.
 * The renderer colours each row by comparing the expected entry with the actual one at the same
 * index, and column widths and order persist in user preferences.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.ApplPrefs;
import com.obbebex.uce.model.TestStep;
import com.obbebex.uce.model.TraceFunctionReference;
import com.obbebex.uce.model.TraceableFunction;

import java.awt.Color;
import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Holds the ordered list of function calls.
 */
public class CallTraceTable extends JTable implements KeyListener, DropTargetListener, MouseListener
{
	/**
	 * Set by setTestStep, but getTestStep reads the step from the current model instead of this
	 * field.
	 */
	protected TestStep testStep;
	
	/**
	 * Row the current drag is over, shared with the renderer, which draws a top border on that
	 * row; -1 means no drag is over a row, and a drop at -1 appends.
	 */
	private static int dropTargetRow = -1;
    
	/**
	 * Created lazily by getSharedInstance; the static getSelectedFunctions and addFunctionCall act
	 * on this instance rather than on a passed table.
	 */
	private static CallTraceTable THIS;

    /**
     * Keyed by the model column index as a string, holding that column's preferred width in
     * pixels.
     */
    private static final Preferences prefsColumnWidths =
		ApplPrefs.userPrefsRoot.node("tracetable/colWidths");

    /**
     * Keyed by the model column index as a string, holding the view position the column had when
     * saved.
     */
    private static final Preferences prefsColumnOrder =
		ApplPrefs.userPrefsRoot.node("tracetable/colOrder");
	
    private CallTraceTable()
    {
		// Starts with a model over a null step, which reports zero rows, so the table can be built
		// before any step is chosen.
		super(new CallTraceTableModel(null), new DefaultTableColumnModel(), new SelectionModel(null));
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// Columns are made once here and automatic creation is then turned off, so later setModel
		// calls in setTestStep keep these columns, the count editor and any restored widths and
		// order.
		super.createDefaultColumnsFromModel();
		setAutoCreateColumnsFromModel(false);
		// Model column 1 is the call count, the only column the model lets be edited.
		getColumnModel().getColumn(1).setCellEditor(new FunctionCallCountEditor());
        	 
		final FunctionRenderer tableRenderer = new FunctionRenderer();
        setDefaultRenderer(Object.class, tableRenderer);
        
		// Drawing the grid in the background colour hides the grid lines.
		setGridColor(getBackground());
		
		addKeyListener(this);
		addMouseListener(this);
		
		// Registers this table as its own drop listener; DropTarget attaches itself to the
		// component, so the reference need not be kept.
		new DropTarget(this, this);
    }
    
    /** Save table column sizes and positions
	*/
    private void saveColumnWidths() {
	// For each model column, stores its width and current view index under the model index; a
	// column absent from the view (view index -1) is skipped and keeps its old entries.
	int columns = getModel().getColumnCount();

	for (int i = 0; i < columns; i++) {
	    final TableColumnModel cm = getColumnModel();
	    int row = convertColumnIndexToView(i);

	    if (row != -1) {
		final TableColumn column = cm.getColumn(row);
		final int width = column.getPreferredWidth();
		prefsColumnWidths.putInt(String.valueOf(i), width);
		prefsColumnOrder.putInt(String.valueOf(i), row);
	    }
	}
    }

    /** restore table column sizes and positions
	*/
    private void restoreColumnWidths() {
        // Reads each column's saved width and position, with -1 meaning nothing was stored, and
        // only moves a column when the saved position lies within the current column count.
        final int columns = getModel().getColumnCount();
        
	for (int i = 0; i < columns; i++) {
	    final TableColumnModel cm = getColumnModel();
	    int row = convertColumnIndexToView(i);

	    final int width =
		prefsColumnWidths.getInt(String.valueOf(i), -1);
	    final int order =
		prefsColumnOrder.getInt(String.valueOf(i), -1);

	    if (row != -1) {
		if (width != -1) {
		    TableColumn column = cm.getColumn(row);
		    column.setPreferredWidth(width);
		}
		
		if (order >= 0 && order < cm.getColumnCount()) {
		    // moveColumn shifts the columns in between, so other columns' view indexes change
		    // while the loop runs; each pass looks its column up again through
		    // convertColumnIndexToView.
		    cm.moveColumn(row, order);
		}
	    }
	}
    }
    /**
     * Restores sizes after the superclass has made the table displayable, each time it joins a
     * shown hierarchy.
     */
    public void addNotify() {
	super.addNotify();
		
	restoreColumnWidths();
    }

    public void removeNotify() {
	// Saving runs before the superclass tears the component down, while the column model still
	// holds the user's layout.
	saveColumnWidths();
	super.removeNotify();
    }
    
    /**
     * Creates the table on the first call and returns that same table afterwards.
     */
    public static final CallTraceTable getSharedInstance()
    {
    	if(THIS == null)
			THIS = new CallTraceTable();
    	return THIS;
    }
    
    /**
     * A new model replaces the old one; the selection model is told the new step so its row clamps
     * use that step's list, and any old selection is cleared.
     */
    public void setTestStep(TestStep testStep)
    {

    	this.testStep = testStep;
    	
    	CallTraceTableModel model = new CallTraceTableModel(testStep);
		setModel(model);
		model.addTableModelListener(Listener.TraceChangeListener);
		
		((SelectionModel)selectionModel).setTestStep(testStep);
    	clearSelection();

    	getTableHeader().addMouseListener(this);
    }
    
    public void revalidate()
    {
    	// Runs the merge pass before each layout request, so the count changes made by the + and -
    	// keys, which call revalidate, are followed by merging.
    	checkMerges();
		super.revalidate();
    }
    
    public final TestStep getTestStep()
    {
    	// Null until setTestStep is first called, since the constructor's model holds no step.
    	return ((CallTraceTableModel)getModel()).getTestStep();
    }
    
    public boolean isSelectionLiftable()
    {
    	// getSelectedRows returns ascending indexes, so only the first needs checking: the
    	// selection can move up unless row 0 is selected.
    	int[] selectedRows = getSelectedRows();
    	if(selectedRows.length > 0 && selectedRows[0] > 0)
    		return true;
    	else
    		return false;
    }
    
    public boolean isSelectionDroppable()
    {
    	int[] selectedRows = getSelectedRows();
    	// True when the last selected row, the highest index, is above the final expected entry;
    	// e.g. with 4 expected entries and rows 1 and 2 selected, 2 < 3 gives true, while
    	// selecting row 3 gives false.
    	if(selectedRows.length != 0 && selectedRows[selectedRows.length-1] != -1 && selectedRows[selectedRows.length-1] < getTestStep().getCallTraceList().size()-1)
    		return true;
    	else
    		return false;
    }
    
    public boolean isSelectionRemovable()
    {
    	int[] selectedRows = getSelectedRows();
    	return selectedRows.length != 0;
    }
    
    private void checkMerges()
    {
    	if(getModel() instanceof CallTraceTableModel)
			((CallTraceTableModel)getModel()).checkForMergableEntries();
    }
	
	/**
	 * Walks the shared table's selection backwards, so the array runs from the highest row to the
	 * lowest; an empty selection gives an empty array.
	 */
	public static TraceFunctionReference[] getSelectedFunctions()
	{
		int[] selectedRows = CallTraceTable.getSharedInstance().getSelectedRows();
		List<TraceFunctionReference> returnList = new ArrayList<TraceFunctionReference>();
		if(selectedRows.length > 0)
		{
			for(int i=selectedRows.length-1;i>-1;i--)
			{
				returnList.add((TraceFunctionReference)CallTraceTable.getSharedInstance().getTestStep().getCallTraceList().get(selectedRows[i]));
			}
			return returnList.toArray(new TraceFunctionReference[0]);
		}
		else
		{
			return new TraceFunctionReference[0];
		}
	}
    
    /**
     * Delegates to the model, where -1 means append, then calls setCallTraceInvalid on the shared
     * table's step and flags the document as changed.
     */
    public void addFunctionCall(TraceableFunction functionToInclude, int indexToIncludeIn)
    {
    	((CallTraceTableModel)getModel()).addFunctionCall(functionToInclude,indexToIncludeIn);
    	CallTraceTable.getSharedInstance().getTestStep().setCallTraceInvalid();
    	UCEFrame.getUsercodeDocument().setModified();
    	repaint();
    }
    
    /**
     * Remove the function at index indexToRemoveAt. If -1 is passed in instead, remove the last index.
     * @param indexToRemoveAt
     */
    public void removeFunctionCallAt(int indexToRemoveAt)
    {
    	((CallTraceTableModel)getModel()).removeFunctionCall(indexToRemoveAt);
    	UCEFrame.getUsercodeDocument().setModified();
    }
    
    /**
     * Empties the expected list through the model and flags the document as changed.
     */
    public void removeAllFunctions()
    {
    	((CallTraceTableModel)getModel()).removeAllFunctionCalls();
    	UCEFrame.getUsercodeDocument().setModified();
    }
    
    /**
     * Replaces the expected list with copies of the recorded actual trace and flags the document
     * as changed.
     */
    public void applyActualTrace()
    {
    	((CallTraceTableModel)getModel()).applyActualTrace();
    	UCEFrame.getUsercodeDocument().setModified();
    }

    /**
     * With a row selected, + raises that entry's count up to Integer.MAX_VALUE and - lowers it but
     * never below 1; each change revalidates, which runs the merge pass. The delete key's
     * character hands off to the remove action, which acts on the whole selection.
     */
    public void keyPressed(KeyEvent e)
    {
		if(getSelectedRow() == -1)
			return;
	    if(e.getKeyChar() == '+')
	    {
			// getSelectedRow is the lowest selected row, and the selection model keeps it inside
			// the expected list, so this get never reaches an actual-only row.
			TraceFunctionReference tempFRef = (TraceFunctionReference)getTestStep().getCallTraceList().get(getSelectedRow());
			if(tempFRef.getExecutionCount() < Integer.MAX_VALUE)
			{
				tempFRef.setExecutionCount(tempFRef.getExecutionCount()+1);
				revalidate();
				repaint();
				UCEFrame.getUsercodeDocument().setModified();
			}
	    }
	    else if(e.getKeyChar() == '-') 
	    {
	    	TraceFunctionReference tempFRef = (TraceFunctionReference)getTestStep().getCallTraceList().get(getSelectedRow());
	    	if(tempFRef.getExecutionCount() > 1)
			{
				tempFRef.setExecutionCount(tempFRef.getExecutionCount()-1);
				revalidate();
				repaint();
				UCEFrame.getUsercodeDocument().setModified();
			}
	    }
	    else if(e.getKeyChar() == KeyEvent.VK_DELETE)
	    {
	    	((UCEAction.RemoveFunctionFromTraceAction)UCEAction.getAction("CMD_REMOVE_FUNC_FROM_TRACE")).deleteSelectedFunctions();
	    }
    }
    
    public void keyReleased(KeyEvent e)
    {
    	
    }
    public void keyTyped(KeyEvent e)
    {
    	
    }

    public void drop(DropTargetDropEvent event)
    {
		// The drop is accepted as a link before the data is read, so a failure while reading still
		// leaves it accepted.
		event.acceptDrop(DnDConstants.ACTION_LINK);
	try
	{
	    // dropTargetRow is -1 when the drag was over no row, which the model treats as append.
	    addFunctionCall((TraceableFunction)event.getTransferable().getTransferData(TraceableFunctionsList.FUNCTION),dropTargetRow);
	    // Reset here and in the catch so the renderer stops drawing the insertion border.
	    dropTargetRow = -1;
	    requestFocus();
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    dropTargetRow = -1;
	}
    }
    
    public void dragEnter(DropTargetDragEvent dropTargetDragEvent)
    {
    }
    
    public void dragExit(DropTargetEvent dtde)
    {
    	// Clears the insertion marker when the drag leaves the table and repaints to remove the
    	// border.
    	dropTargetRow = -1;
    	repaint();
    }
    
    public void dragOver(DropTargetDragEvent dtde)
    {
    	// rowAtPoint gives -1 below the last row, meaning append; an actual-only row is clamped to
    	// the expected size, e.g. 3 expected entries and 5 shown rows, hovering row 4 sets 3, so
    	// the drop appends.
    	dropTargetRow = rowAtPoint(dtde.getLocation());
    	if(dropTargetRow > getTestStep().getCallTraceList().size())
    		dropTargetRow = getTestStep().getCallTraceList().size();
    	repaint();
    }
    
    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    	
    }
    
    public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e)
	{
		// Only the right button (BUTTON3) opens the menu; setTestStep also adds this listener to
		// the table header, so the menu opens there as well.
		if(e.getButton() != MouseEvent.BUTTON3)
	    	return;
		
		// A new menu is built from the shared named actions on each press and shown at the click
		// point in the clicked component's coordinates.
		JPopupMenu popup = new JPopupMenu();
		popup.add(new CallTraceMenuItem(UCEAction.getAction("CMD_APPLY_TRACE_ON_THE_WHOLE")));
		popup.addSeparator();
		popup.add(new CallTraceMenuItem(UCEAction.getAction("CMD_LIFT_FUNC_IN_TRACE")));
		popup.add(new CallTraceMenuItem(UCEAction.getAction("CMD_DROP_FUNC_IN_TRACE")));
		popup.addSeparator();
		popup.add(new CallTraceMenuItem(UCEAction.getAction("CMD_ADD_FUNC_TO_TRACE")));
		popup.add(new CallTraceMenuItem(UCEAction.getAction("CMD_REMOVE_FUNC_FROM_TRACE")));
		popup.addSeparator();
		popup.add(new CallTraceMenuItem(UCEAction.getAction("CMD_CLEAR_TRACE")));
		popup.show(e.getComponent(), (int)e.getPoint().getX(), (int)e.getPoint().getY());
	}

	public void mouseReleased(MouseEvent e) {}
    
	/**
	 * Menu item bound to an action but reporting no tooltip, so action tooltips do not pop up over
	 * the menu.
	 */
	static class CallTraceMenuItem extends JMenuItem
	{
		public CallTraceMenuItem(Action action)
		{
			super(action);
		}
    	
		public String getToolTipText()
		{
			return null;
		}
	}
    	
	/**
	 * Limits selection to rows that hold expected entries, so rows shown only because the actual
	 * trace is longer cannot be selected; with no step set, no limit applies.
	 */
	static class SelectionModel extends DefaultListSelectionModel
	{
		private TestStep step;
		protected SelectionModel(TestStep ts)
		{
			setTestStep(ts);
		}
		
		public void setTestStep(TestStep ts)
		{
			step = ts;
			clearSelection();
		}
		public void addSelectionInterval(int index0, int index1)
		{
			if(step != null)
			{
				// An interval starting past the expected list is ignored, and one running past it
				// is cut to the last entry, e.g. with 3 expected entries, 1 to 4 becomes 1 to 2.
				if(index0 >= step.getCallTraceList().size())
					return;
				if(index1 >= step.getCallTraceList().size())
					index1 = step.getCallTraceList().size()-1;
			}
			
			super.addSelectionInterval(index0, index1);
		}
				
		public void setSelectionInterval(int index0, int index1)
		{
			// Same clamp as addSelectionInterval, so clicking an actual-only row leaves the
			// selection unchanged.
			if(step != null && index0 >= step.getCallTraceList().size())
			{				
				return;
			}
			
			if(step != null && index1 >= step.getCallTraceList().size())
			{				
				index1 = step.getCallTraceList().size()-1;
			}

			super.setSelectionInterval(index0, index1);
		}
	}
		
	/**
	 * Right-aligned text editor for the count column; the committed text goes to the model's
	 * setValueAt.
	 */
	static class FunctionCallCountEditor extends DefaultCellEditor implements FocusListener
	{
		protected FunctionCallCountEditor()
		{
			super(new JTextField());
			
			editorComponent.addFocusListener(this);
			((JTextField)editorComponent).setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// A null value is shown as ? instead of an empty field.
			if(value == null) value = "?";
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
		public void focusGained(FocusEvent e)
		{
			
		}
		/**
		 * Cancelling drops the typed text rather than passing it to setValueAt.
		 */
		public void focusLost(FocusEvent e)
		{
			// editing is only cancelled on permanent focus loss
			if(!e.isTemporary())
				cancelCellEditing();
		}
		
	}
	
	/**
	 * Colours and tooltips each cell by comparing the expected entry at its row with the actual
	 * entry at the same index.
	 */
	static class FunctionRenderer extends DefaultTableCellRenderer
	{
		/**
		 * One-pixel black line along a cell's top, marking where a dragged function would be
		 * inserted.
		 */
		protected static Border dropTargetBorder = BorderFactory.createMatteBorder(1,0,0,0,Color.BLACK);
		
		protected FunctionRenderer()
		{
            super();
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// hasFocus is passed as false so no focus border is drawn; the superclass resets the
			// border on each call, so only the hovered drop row keeps the line set below.
			super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			
			// Uses the model index, so the count column stays right-aligned after the user moves
			// columns.
			int mc = table.convertColumnIndexToModel(column);
			
			if(mc >= 1)
				setHorizontalAlignment(SwingConstants.RIGHT);
			else
				setHorizontalAlignment(SwingConstants.LEFT);
			
			if(row == CallTraceTable.dropTargetRow)
				setBorder(FunctionRenderer.dropTargetBorder);
			
			if(!isSelected)
			{
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}
			else
			{
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			}
			
			String toolTipText = null;
			CallTraceTable ctTable = (CallTraceTable)table;
			TestStep testStep = ctTable.getTestStep();
			// The branches below are tried in order and the first match sets colour and tooltip;
			// when none matches, the colours chosen above stay and no tooltip is set.
			int actualLength = testStep.getActualCallTraceList().size();
			int listLength = testStep.getCallTraceList().size();
			
			// Null for rows that exist only because the actual trace is longer.
			TraceFunctionReference expectedTFRef = row<listLength ? (TraceFunctionReference)testStep.getCallTraceList().get(row) : null;
			
			// No recorded trace: only the entry's own state matters, black when 0, bright red with
			// the state message otherwise. Here the row count equals the expected size, so
			// expectedTFRef is set.
			if(actualLength == 0 && !testStep.isActualCallTraceIsValid())
			{	
				setToolTipText(null);
				if(expectedTFRef.getState() == 0)
				{
					if(!isSelected)
						setForeground(Color.black);
				}		
				else
				{
					toolTipText = makeToolTipText(expectedTFRef.getState());
					setToolTipText(toolTipText);
					if(!isSelected)
						setForeground(Color.red.brighter().brighter());
				}
			}		
			else if(row >= listLength)
			{	// value less than the actual trace:  display in PINK
				if(!isSelected)
					setForeground(Color.PINK);
				// Only the name column gets parentheses, e.g. an unexpected call foo shows as
				// (foo).
				if(mc == 0)
					setText("(" + value + ")");
				toolTipText = "<html>&nbsp;Actual Function: <b><font color=red>Unexpected call</font></b>&nbsp;</html>";				
			}
			else if(row >= actualLength)
			{	// value more than the actual trace:  display in RED
				if(!isSelected)
					setForeground(Color.RED);
				// Expected entry with no actual entry at this index; the state message wins,
				// otherwise the tooltip says no actual function.
				toolTipText = makeToolTipText(expectedTFRef.getState());
				if(toolTipText.length() == 0)
				{		
					toolTipText = "<html>&nbsp;Actual Function: <b><font color=red>*none*</font></b>&nbsp;</html>";
				}
				
			}
			else if(expectedTFRef.getState() != 0)
			{
				// A nonzero state marks the expected entry itself, whatever the actual trace holds
				// at this row.
				toolTipText = makeToolTipText(expectedTFRef.getState());
				
				if(!isSelected)
					setForeground(Color.red.brighter().brighter());
			}
			else if(actualLength != 0)
			{
				// Both lists have an entry at this row, and the model's values for it come from
				// the expected list.
				TraceFunctionReference actualTFRef = (TraceFunctionReference)(ctTable).getTestStep().getActualCallTraceList().get(row);
				
				String tfRefName = actualTFRef.getFunctionName();
				int tfRefCount = actualTFRef.getExecutionCount();
				
				String tableFname = ctTable.getModel().getValueAt(row,0).toString();
				Object tableFcount = ctTable.getModel().getValueAt(row,1);
				// The model returns the count as a string, so it is parsed back for comparison.
				Integer tableFcountInteger = new Integer(Integer.parseInt(tableFcount.toString()));
				
				// Same name and count keeps the default colours and no tooltip; same name with
				// another count turns red and shows the actual count, e.g. expected foo 2 against
				// actual foo 3 shows foo (3).
				if(tableFname.equals(tfRefName))
				{
					if(tableFcountInteger.intValue() != tfRefCount)
					{
						toolTipText = makeToolTipText(expectedTFRef.getState());
						if(!isSelected)
							setForeground(Color.red);
						if(toolTipText.length() == 0)
							toolTipText = "<html>&nbsp;Actual Function: <b>" + tfRefName  + "</b>" + " (<b><font color=red>" + tfRefCount + "</font></b>)&nbsp;</html>";
					}
				}
				else
				{		
					if(!isSelected)
						setForeground(Color.red);
					
					// A differing name is always red; the count appears in red too only when it
					// also differs.
					if(tableFcountInteger.intValue() != tfRefCount)
						toolTipText = "<html>&nbsp;Actual Function: <b><font color=red>" + tfRefName  + "</font></b>" + " (<b><font color=red>" + tfRefCount + "</font></b>)&nbsp;</html>";
					else
						toolTipText = "<html>&nbsp;Actual Function: <b><font color=red>" + tfRefName  + "</font></b>" + " (<b>" + tfRefCount + "</b>)&nbsp;</html>";
				}
			}
			setToolTipText(toolTipText);
			return this;
		}
		
		/**
		 * Maps a state code to its warning; 0 and unknown codes give an empty string, which
		 * callers test by length to choose a fallback.
		 */
		private String makeToolTipText(int state)
		{
			switch(state)
			{
			case 1:
				return "<html>&nbsp;<b><font color=red>Function is not traceable</font></b>&nbsp;</html>";
			case 2:
				return "<html>&nbsp;<b><font color=red>Function no longer called from test object</font></b>&nbsp;</html>";
			case 3:
				return "<html>&nbsp;<b><font color=red>Function no longer exists in interface</font></b>&nbsp;</html>";
			default: return "";
			} 
		}
	}
	
	/**
	 * Model over the step's expected list, padded with actual-only rows when the actual trace is
	 * longer; each event it fires is followed by a merge pass.
	 */
	static class CallTraceTableModel extends AbstractTableModel
	{
		private final TestStep step;
		protected CallTraceTableModel(TestStep ts)
		{
			step = ts;
			checkForMergableEntries();
		}
		
		public TestStep getTestStep()
		{
			return step;
		}
		
		public int getColumnCount()
		{
			return 2;
		}
		
		public String getColumnName(int column)
		{
			return column == 0 ? "Function" : "Calls";
		}
		
		public boolean isCellEditable(int row, int col)
		{
			// Only counts of expected entries are editable; names and actual-only rows are
			// read-only.
			return (col == 1 && row < step.getCallTraceList().size());
		}
		
		/**
		 * Merges adjacent entries of the same function into one entry
		 * whose execution count is the sum of both.
		 */
		protected void checkForMergableEntries()
		{
			// Returns early with no step, or when the actual list is not longer than the expected
			// one and there is exactly one row, which has no neighbour.
			if(step == null || getRowCount() == (isMappingActualTrace() ? 1 : 0))
				return;
			
			List list = step.getCallTraceList();
			
			// Each removal fires a row event and fireTableChanged reruns this pass, so longer runs
			// collapse too, e.g. foo 1, foo 2, foo 4, bar 1 ends as foo 7, bar 1.
			for(int i=0;i+1<list.size(); i++)
			{
				if(((TraceFunctionReference)list.get(i)).getFunctionName().equals(
						((TraceFunctionReference)list.get(i+1)).getFunctionName()))
						{
					((TraceFunctionReference)list.get(i)).setExecutionCount(
							((TraceFunctionReference)list.get(i)).getExecutionCount() +
							((TraceFunctionReference)list.get(i+1)).getExecutionCount());
							removeFunctionCall(i+1);
						}
			}
		}
		
		/**
		 * True when the actual list is no longer than the expected list, a null list counting as
		 * empty.
		 */
		private boolean isMappingActualTrace()
		{
			List actualList = step.getActualCallTraceList();
			List callList = step.getCallTraceList();
			int actualLen = actualList == null ? 0 : actualList.size();
			int callListLen = callList == null ? 0 : callList.size();
			return actualLen > callListLen == false;
		}
		
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			try
			{
				int intValue = Integer.parseInt(aValue.toString());
				// Only positive whole numbers are stored; zero, negatives and non-numbers leave
				// the count as it was and put a message in the status bar.
				if(intValue > 0)
				{
					((TraceFunctionReference)step.getCallTraceList().get(rowIndex)).setExecutionCount(intValue);
					UCEFrame.getStatusBar().setText(" ");
					UCEFrame.getUsercodeDocument().setModified();
				}
				else
				{
					UCEFrame.getStatusBar().setText("\""+intValue+"\"" + " is not a valid execution count number.");
				}
			}
			catch(NumberFormatException nfe)
			{
				UCEFrame.getStatusBar().setText("\""+aValue+"\"" + " is not a valid execution count number.");
			}
		}
		
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Rows past the expected list read from the actual list; the count is returned as a
			// string, which the editor and renderer parse.
			if(columnIndex == 0)
				return rowIndex < step.getCallTraceList().size() ? ((TraceFunctionReference)step.getCallTraceList().get(rowIndex)).getFunctionName()
							:((TraceFunctionReference)step.getActualCallTraceList().get(rowIndex)).getFunctionName();
            
			return rowIndex < step.getCallTraceList().size() ? ((TraceFunctionReference)step.getCallTraceList().get(rowIndex)).getExecutionCount() + ""
						: ((TraceFunctionReference)step.getActualCallTraceList().get(rowIndex)).getExecutionCount() + "";
		}
		
		public int getRowCount()
		{
			if(step == null)
				return 0;
			
			List actualList = step.getActualCallTraceList();
			List callList = step.getCallTraceList();
			
			int actualLen = actualList == null ? 0 : actualList.size();
			int callListLen = callList == null ? 0 : callList.size();
			
			// e.g. 3 expected and 5 actual entries give 5 rows, the last two actual-only.
			return Math.max(actualLen,callListLen);
		}
		 
		public void fireTableChanged(TableModelEvent event)
		{
			// Listeners hear the event first, then neighbours are merged; merging fires more
			// events, which reenter here until nothing is left to merge.
			super.fireTableChanged(event);
			checkForMergableEntries();
		}
		 
		protected void addFunctionCall(TraceableFunction functionToInclude, int insertAtIndex)
		{
			// -1 appends after the last expected entry.
			if(insertAtIndex == -1)
				insertAtIndex = step.getCallTraceList().size();
			
			List list = step.getCallTraceList();
			
			/* actual trace list length <= test step trace list length */
			if(step.getActualCallTraceList().size() <= step.getCallTraceList().size())
			{
				// When the actual list is not longer, a function equal by id to the entry before
				// or at the insert point raises that entry's count instead of adding a row, e.g.
				// [A 1, B 2] with B dropped at 2 gives B 3. Ids are compared here, names in the
				// merge pass.
				if(getRowCount() > 0 && insertAtIndex > 0 && ((TraceFunctionReference)list.get(insertAtIndex-1)).getId() == functionToInclude.getId())
				{
					TraceFunctionReference tFRef = ((TraceFunctionReference)list.get(insertAtIndex-1));
					tFRef.setExecutionCount(tFRef.getExecutionCount() + 1);
					fireTableCellUpdated(insertAtIndex-1,1);
				}
				else if(getRowCount() > 0 && insertAtIndex < list.size() && ((TraceFunctionReference)list.get(insertAtIndex)).getId() == functionToInclude.getId())
				{
					TraceFunctionReference tFRef = (TraceFunctionReference)list.get(insertAtIndex);
					tFRef.setExecutionCount(tFRef.getExecutionCount()+1);
					fireTableCellUpdated(insertAtIndex,1);
				}
				else
				{
					// A new entry is added only on this path, followed by setCallTraceInvalid on
					// the step and a row-insert event.
					step.getCallTraceList().add(insertAtIndex,new TraceFunctionReference(functionToInclude));
					step.setCallTraceInvalid();
					fireTableRowsInserted(insertAtIndex,insertAtIndex);
				}
			}
			else
			{
				// When the actual list is longer, the entry before counts only if the index is
				// above 1 and below the expected size; the entry at the index is checked as in the
				// other branch.
				if(getRowCount() > 1 && insertAtIndex > 1 && insertAtIndex < list.size() && ((TraceFunctionReference)list.get(insertAtIndex-1)).getId() == functionToInclude.getId())
				{
					TraceFunctionReference tFRef = (TraceFunctionReference)list.get(insertAtIndex-1);
					tFRef.setExecutionCount(tFRef.getExecutionCount() + 1);
					fireTableCellUpdated(insertAtIndex-1,1);
				}
				else if(getRowCount() > 0 && insertAtIndex < list.size() && ((TraceFunctionReference)list.get(insertAtIndex)).getId() == functionToInclude.getId())
				{
					TraceFunctionReference tFRef = ((TraceFunctionReference)list.get(insertAtIndex));
					tFRef.setExecutionCount(tFRef.getExecutionCount() + 1);
					fireTableCellUpdated(insertAtIndex,1);
				}
				else
				{
					// The index may point at an actual-only row, so it is clamped to append, e.g.
					// 2 expected and 5 actual with index 4 inserts at 2.
					int rowToInsertAt = Math.min(insertAtIndex,list.size());
					step.getCallTraceList().add(rowToInsertAt,new TraceFunctionReference(functionToInclude));
					step.setCallTraceInvalid();
					fireTableRowsInserted(rowToInsertAt,rowToInsertAt);
				}
			}
		}
		 
		// rowIndex must satisfy -1 <= rowIndex < step.getCallTraceList().size(); -1 removes the last entry
		protected void removeFunctionCall(int rowIndex)
		{
			// The deletion event reaches fireTableChanged, so entries on either side of the
			// removed one merge if their names match.
			if(rowIndex == -1)
				rowIndex = step.getCallTraceList().size()-1;
			
			step.getCallTraceList().remove(rowIndex);
			step.setCallTraceInvalid();
			fireTableRowsDeleted(rowIndex,rowIndex);
		}
		
		protected void removeAllFunctionCalls()
		{
			// Clears the expected list in place, so the step keeps the same list object.
			step.getCallTraceList().clear();
			step.setCallTraceInvalid();
			fireTableDataChanged();
		}
		
		protected void applyActualTrace()
		{
			List actualList = step.getActualCallTraceList();
			List callList = step.getCallTraceList();
				
			step.setIsCallTraceMonitored();
				
			// The expected list is refilled with a clone of each actual entry rather than the
			// entries themselves.
			callList.clear();
			
			// clone the actualList into the callList
			TraceFunctionReference rTFRef;
			for(Iterator iter = actualList.iterator(); iter.hasNext(); )
			{
				rTFRef = (TraceFunctionReference)iter.next();
				callList.add(rTFRef.clone());
			}
			
			// This data-changed event also triggers a merge pass through fireTableChanged.
			fireTableDataChanged();
		}
		 
	}
}
