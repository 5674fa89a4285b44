/*
 * Stacks two sortable tables in a vertical split pane, prologs above epilogs. Each sits in a white
 * scroll pane with a vertical label as its row header. Both tables have Type, Reference and
 * Comparison columns. Cells show the first line of their entry on the entry's background colour,
 * with the full text in a tooltip. Double-clicking a row opens a DiffWindow comparing that row's
 * reference and comparison text for the part selected in the main tree.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.models.DtTableModel;
import com.obbebex.dt.models.TableEntry;
import com.obbebex.dt.utils.StringUtils;
import com.obbebex.dt.utils.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class PrologEpilogPane extends JSplitPane {
	private static final long serialVersionUID = 2775052475899665421L;
	
	private PrologEpilogTable prologTable;
	private PrologEpilogTable epilogTable;
	
	private JLabel labProlog;
	private JLabel labEpilog;
	
	private Color colorDisabled;
	private Color colorEnabled;
	
	public PrologEpilogPane(String name) {
		this.setName(name);
		
		prologTable = new PrologEpilogTable(new DtTableModel(new String[] {"Type", "Reference", "Comparison"}));
		epilogTable = new PrologEpilogTable(new DtTableModel(new String[] {"Type", "Reference", "Comparison"}));
		
		labProlog = new JLabel(StringUtils.formatVerticalLabelText("Prologs"));
		labEpilog = new JLabel(StringUtils.formatVerticalLabelText("Epilogs"));
		
		labProlog.setBorder(new BevelBorder(BevelBorder.RAISED));
		labEpilog.setBorder(new BevelBorder(BevelBorder.RAISED));
				
		JScrollPane prologTableScrollPane = new JScrollPane(prologTable);
		JScrollPane epilogTableScrollPane = new JScrollPane(epilogTable);
		
		prologTableScrollPane.getViewport().setBackground(new Color(0xff, 0xff, 0xff));
		prologTableScrollPane.setRowHeaderView(labProlog);
		
		epilogTableScrollPane.getViewport().setBackground(new Color(0xff, 0xff, 0xff));
		epilogTableScrollPane.setRowHeaderView(labEpilog);
		
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setLeftComponent(prologTableScrollPane);
		setRightComponent(epilogTableScrollPane);
		setDividerLocation(0.5);
		// A resize weight of 0.5 gives each table half of any added or removed height.
		setResizeWeight(0.5);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		
		// Colours taken from the prolog header are applied to both tables and both labels in
		// setEnabled.
		colorEnabled = prologTable.getTableHeader().getForeground();
		colorDisabled = prologTable.getTableHeader().getBackground().darker();
	}
	
	public PrologEpilogTable getPrologTable() {
		return prologTable;
	}

	public PrologEpilogTable getEpilogTable() {
		return epilogTable;
	}
	
	/**
	 * Disabling greys both headers and both row-header labels with the darker header background;
	 * enabling restores the captured header foreground.
	 */
	public void setEnabled(boolean b) {
		prologTable.setEnabled(b);
		epilogTable.setEnabled(b);
		
		if(!b) {
			prologTable.getTableHeader().setForeground(colorDisabled);
			epilogTable.getTableHeader().setForeground(colorDisabled);
			labProlog.setForeground(colorDisabled);
			labEpilog.setForeground(colorDisabled);
		} else {
			prologTable.getTableHeader().setForeground(colorEnabled);
			epilogTable.getTableHeader().setForeground(colorEnabled);
			labProlog.setForeground(colorEnabled);
			labEpilog.setForeground(colorEnabled);		
		}
		
		super.setEnabled(b);
	}
	
	class PrologEpilogTableCellRenderer extends DefaultTableCellRenderer {
	    private static final long serialVersionUID = 1L;

	    public PrologEpilogTableCellRenderer() {
	    	setOpaque(true);
	    }

	    public void setValue(Object value) {
	    	if(value != null && value instanceof TableEntry) {
	    		TableEntry te = (TableEntry)value;
	    		setBackground(te.getBgColor());
	    		// Only the first line of a multi-line entry is shown, so text "a\nb" renders as
	    		// "a".
	    		setText(te.toString().split("\\n")[0]);
	    	}
	    }

	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	    	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    	
	    	// Resets to the table's colours, then paints the entry's own background. As a result
	    	// the entry colour replaces the selection highlight that the superclass call set.
	    	super.setForeground(table.getForeground());
	    	super.setBackground(table.getBackground());
	    	setBackground(((TableEntry)value).getBgColor());
			
	    	if (value instanceof TableEntry) {
	    		if (!((TableEntry)value).toString().equals("-") && !((TableEntry)value).toString().equals("")  ) {	// when no name for prolog or epilog existent, dont present a tooltip
	    			// The tooltip is HTML, so newlines become <br> to keep every line of the entry
	    			// visible, followed by a hint line.
	    			setToolTipText("<html><body>" +  ((TableEntry)value).toString().replace("\n", "<br>") +
	    				 "<hr><p align=right><font size=2>double-click to compare");	    			
			} else
			    setToolTipText(null);
		} else	
		    setToolTipText(null);
	    	
	    	return this;
	    }
	}
	
	class PrologEpilogTable extends JTable {
		private static final long serialVersionUID = 1L;
		TableSorter model;
		
		public PrologEpilogTable(DtTableModel m) {
			this.model = new TableSorter(m);
			setModel(model);
			model.setTableHeader(getTableHeader());
			getTableHeader().setReorderingAllowed(false);
			// Keeps the Type column between 30 and 65 pixels wide, starting at 65.
			getColumnModel().getColumn(0).setPreferredWidth(65);
			getColumnModel().getColumn(0).setMinWidth(30);
			getColumnModel().getColumn(0).setMaxWidth(65);
			setDefaultRenderer(Object.class, new PrologEpilogTableCellRenderer());	
			setRowSelectionAllowed(true);
		    setColumnSelectionAllowed(false);
		    
		    addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
				    if ( e.getClickCount() == 2 ) {	// double click
				    				    	
				    	// The selected view row is read back from the TableSorter, the same model
				    	// the table displays. Column 1 supplies the reference text and column 2
				    	// the comparison text.
				    	int selectedRow = PrologEpilogTable.this.getSelectedRow();
			    		new DiffWindow(DiffTool.getMainControl().getMainFrame(),
	    				DiffTool.getMainControl().getTree().getSelectionPartAsString(),
	    				((TableEntry)PrologEpilogTable.this.getModel().getValueAt(selectedRow, 1)).toString(),
	    				((TableEntry)PrologEpilogTable.this.getModel().getValueAt(selectedRow, 2)).toString());				    			
				    }
				}
			});
		}
		
		/**
		 * Empties the wrapped DtTableModel, then fires the change on the sorter, which is the
		 * model the table listens to.
		 */
		public void clear() {
			model.getDtTableModel().clearContent();
			model.fireTableDataChanged();
		}
		
		/**
		 * Fires on the wrapped DtTableModel rather than on the sorter, unlike clear.
		 */
		public void fireTableDataChanged() {
			model.getDtTableModel().fireTableDataChanged();
		}
		
		public DtTableModel getDtModel() {
			return model.getDtTableModel();
		}
	}
}
