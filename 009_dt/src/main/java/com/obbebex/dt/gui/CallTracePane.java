/*
 * Scrollable table of eight columns that sets a reference side beside a comparison side, each
 * split into actual and expected text with a count column after every text column. The pane owns a
 * DtTableModel and an inner CallTraceTable that shares it. A single inner renderer colors each
 * cell from its TableEntry and adds tooltips. Double-clicking a cell opens a DiffWindow that
 * compares the reference cell with the matching comparison cell, titled with the tree's selected
 * part. Enabling or disabling the pane also recolors the table header.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.models.DtTableModel;
import com.obbebex.dt.models.TableEntry;
import com.obbebex.dt.utils.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CallTracePane extends JScrollPane
{
	private static final long serialVersionUID = 688845316769003549L;
	/**
	 * The table and the model are created together in the constructor, and the table's constructor
	 * also writes the same model into cttm.
	 */
	private CallTraceTable ct;
	private DtTableModel cttm;
	TableSorter model;
	private Color colorEnabled;
	private Color colorDisabled;

    public CallTracePane(String name)
    {
        this.setName(name);

        // Columns 0 to 3 hold the reference side and columns 4 to 7 hold the comparison side in
        // the same order, so a column and the column four places to its right describe the same
        // kind of value.
        cttm = new DtTableModel(new String[]{"Ref - Actual","Count","Ref - Expected","Count","Comp - Actual","Count","Comp - Expected","Count"});
        ct = new CallTraceTable(cttm);
        
        getViewport().setBackground(new Color(255,255,255));
        getViewport().setView(ct);

        // init colors depending if pane is enabled or disabled
        colorEnabled = ct.getTableHeader().getForeground(); 
        // Both colors are captured once from the header's initial state, so setEnabled can switch
        // between them any number of times.
        colorDisabled = ct.getTableHeader().getBackground().darker();

    }
    
    public CallTraceTable getTable()
    {
        return ct;
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        // The header is recolored by hand because disabling the table alone leaves the header's
        // foreground as it was.
        ct.setEnabled(enabled);
        if (!enabled)
        {
            ct.getTableHeader().setForeground(colorDisabled);
        }
        else
        {
            ct.getTableHeader().setForeground(colorEnabled);
        }
        super.setEnabled(enabled);
    }
    
    // ----------------------------------------------------
    // J table class related
    class CallTraceTable extends JTable
    {

        private static final long serialVersionUID = 1L;

        public CallTraceTable(DtTableModel dataModel)
        {
            super(dataModel);
            cttm = dataModel;
            // setup
            setShowVerticalLines(false);
            // Vertical grid lines are off, and the cell gap is zero horizontally and one pixel
            // vertically. Count columns draw their own right border in the renderer instead.
            setIntercellSpacing(new Dimension(0, 1));
            setDefaultRenderer(Object.class, new CallTraceTableCellRenderer()); 
            getTableHeader().setReorderingAllowed(false);

            // set the width of the columns containing counters
            for (int i = 1; i < this.getModel().getColumnCount(); i = i + 2)
            {
                // The loop visits the odd indexes 1, 3, 5 and 7, which are the count columns, and
                // fixes each at exactly 45 pixels by setting the preferred, minimum and maximum
                // widths alike.
                setColumnSize(getColumnModel().getColumn(i),45);
            }
            setCellSelectionEnabled(false);
            
            // add dbl click listener
            addMouseListener(new MouseAdapter()
            {
                
                public void mousePressed(MouseEvent me)
                {
                    // double click on cell shows file diff
                    if (me.getClickCount() == 2)
                    {
                        // The row and column come from the table's current selection, not from the
                        // point of the mouse event.
                        int row = ct.getSelectedRow();
                        int col = ct.getSelectedColumn();
                        // init diff source and reference column
                        int colCompare = col + 4;
                        // Example: a double click in column 1 compares column 1 with column 5,
                        // while one in column 6 takes column 2 as the reference and column 6 as
                        // the comparison.
                        int colRef = col;
                        // click in the comparison half: take the reference column from the left half
                        if (col > 3)
                        {
                            colRef = col - 4;
                            colCompare = col;
                        }
                        
                        // Every cell value must be a TableEntry. Its text becomes one side of the
                        // diff, and the window title is the tree's selected part.
                        new DiffWindow(DiffTool.getMainControl().getMainFrame(), DiffTool.getMainControl().getTree().getSelectionPartAsString(), ((TableEntry) ct.getModel().getValueAt(row, colRef)).toString(), ((TableEntry) ct.getModel().getValueAt(row,
                                colCompare)).toString());
                    }
                }
            });
        }

        public void fireTableDataChanged()
        {
            // Notifies the shared model's listeners, which makes the table reload all of its rows.
            cttm.fireTableDataChanged();
        }

        public DtTableModel getDtModel()
        {
            return cttm;
        }
        
        public void clear()
        {
            // The content is cleared before the change event, so the table repaints from the
            // emptied model.
            getDtModel().clearContent();
            fireTableDataChanged();
        }
        
        private void setColumnSize(TableColumn column, int i)
        {
            column.setPreferredWidth(i);
            column.setMaxWidth(i);
            column.setMinWidth(i);
        }

        
    }

    // ----------------------------------------------------
    // table cell renderer
    class CallTraceTableCellRenderer extends JLabel implements TableCellRenderer
    {
        private static final long serialVersionUID = 1L;
        /**
         * Set for each cell in getTableCellRendererComponent and read in paint. This relies on the
         * single renderer instance being configured just before it paints each cell.
         */
        boolean drawHorizontal = false;

        public CallTraceTableCellRenderer()
        {
            setOpaque(true); // MUST do this for background to show up.
        }

        public void setValue(Object value)
        {
            if (value instanceof TableEntry)
            {
                TableEntry te = (TableEntry) value;
                setBackground(te.getBgColor());
                setText(te.toString());
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Even columns hold text and are left aligned. Odd columns hold counts, are centered
            // and get a divider line on their right edge.
            if ((column % 2) == 0)
            {
                setHorizontalAlignment(LEFT);
                drawHorizontal = false;
            }
            else
            {
                setHorizontalAlignment(CENTER);
                drawHorizontal = true;
            }
            super.setText(value.toString());
            TableEntry te = (TableEntry) value;
            setBackground(te.getBgColor());
            
            // One space of padding on each side keeps the text away from the cell edges.
            setText(" " + te.toString() + " ");
            // Placeholder cells, meaning an empty string or a single dash, get no tooltip because
            // there is nothing to compare.
            if (te.toString().equals("-") || te.toString().equals(""))
            {
                setToolTipText(null);
            }
            else
            {
                // Newlines become HTML line breaks, so multi-line entries keep their line layout
                // inside the tooltip.
                setToolTipText("<html><body>"+((TableEntry) value).toString().replace("\n","<br>")+"<hr><p align=right><font size=2>double-click to compare");
            }
            return this;
        }
        
        public void paint(Graphics g)
        {
            super.paint(g);
            g.setColor(ct.getGridColor()); 
            if (drawHorizontal)
            {
                // Draws a vertical line in the grid color along the right edge, standing in for
                // the hidden vertical grid line of a count column.
                g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
            }
        }

    }

}
