/*
 * Stacks two three-column tables of TableEntry cells in a vertical split pane: properties above,
 * attributes below. Each sits in a white scroll pane whose row header is a vertically formatted
 * raised label. Both tables use DtTableModel directly, without a sorter. Their renderer shows an
 * entry's first line in its background colour, with an HTML tooltip of the full text.
 * Double-clicking a row in either table opens a DiffWindow for the current tree selection and that
 * row's Reference and Comparison texts. setEnabled switches headers and side labels together
 * between the enabled and disabled colours captured at construction.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.models.DtTableModel;
import com.obbebex.dt.models.TableEntry;
import com.obbebex.dt.utils.StringUtils;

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

public class TestobjectPropertiesPane extends JSplitPane
{

	private static final long serialVersionUID = -9094092372296329230L;
	private JLabel labAttr;
    private JLabel labProp;
    private TestobjectPropertiesTable top;
    private TestobjectPropertiesTable tattrib;
    private Color colorDisabled;
	private Color colorEnabled;

    public TestobjectPropertiesPane(String name)
    {
        this.setName(name);
        this.setOrientation(JSplitPane.VERTICAL_SPLIT);
        labProp = new JLabel(StringUtils.formatVerticalLabelText("Properties"));
        labAttr = new JLabel(StringUtils.formatVerticalLabelText("Attributes"));
        labProp.setBorder(new BevelBorder(BevelBorder.RAISED));
        labAttr.setBorder(new BevelBorder(BevelBorder.RAISED));
        top = new TestobjectPropertiesTable(new DtTableModel(new String[]{"Property","Reference","Comparison"}));
        tattrib = new TestobjectPropertiesTable(new DtTableModel(new String[]{"Name","Reference","Comparison"}));
        JScrollPane sTop = new JScrollPane(top);
        JScrollPane sAttr = new JScrollPane(tattrib);
        sTop.getViewport().setBackground(new Color(0xFF,0xFF,0xFF));
        sTop.setRowHeaderView(labProp);
        sAttr.getViewport().setBackground(new Color(0xFF,0xFF,0xFF));
        sAttr.setRowHeaderView(labAttr);
        this.setLeftComponent(sTop);
        this.setRightComponent(sAttr);
        this.setDividerLocation(.5);
        // A resize weight of 0.5 splits any height gained or lost evenly between the two tables.
        this.setResizeWeight(.5);
        this.setBorder(new EmptyBorder(0, 0, 0, 0));
        colorEnabled = top.getTableHeader().getForeground();
		// Colours are taken from the properties table's header only and applied to both headers
		// and both labels; the disabled one is a darker shade of that header's background.
		colorDisabled = top.getTableHeader().getBackground().darker();
    }

    public TestobjectPropertiesTable getPropTable()
    {
        return top;
    }

    public TestobjectPropertiesTable getAttribTable()
    {
        return tattrib;
    }

    @Override
	public void setEnabled(boolean enabled)
 	{
    	top.setEnabled(enabled);
	    tattrib.setEnabled(enabled);
	          
    	// Each branch sets all four components, so headers and labels stay in step with the
    	// tables.
    	if(enabled == false)
    	{
    		top.getTableHeader().setForeground(colorDisabled);
    		tattrib.getTableHeader().setForeground(colorDisabled);
    		labProp.setForeground(colorDisabled);
    		labAttr.setForeground(colorDisabled);
    	}
	    else
	    {
	    	top.getTableHeader().setForeground(colorEnabled);
    		tattrib.getTableHeader().setForeground(colorEnabled);
    		labProp.setForeground(colorEnabled);
    		labAttr.setForeground(colorEnabled);
	    }
	    super.setEnabled(enabled);
	}
    class TestobjectPropertiesTable extends JTable
    {
		private static final long serialVersionUID = 1L;

		public TestobjectPropertiesTable(DtTableModel model)
        {
            super(model);
            this.getTableHeader().setReorderingAllowed(false);
            this.setDefaultRenderer(Object.class, new TestobjectPropertiesTableCellRenderer());
            this.setRowSelectionAllowed(true);

            this.setColumnSelectionAllowed(false);

            // Column 0 starts at 110 pixels and is held between 30 and 130, leaving the rest of
            // the width to the Reference and Comparison columns.
            this.getColumnModel().getColumn(0).setPreferredWidth(110);
            this.getColumnModel().getColumn(0).setMinWidth(30);
            this.getColumnModel().getColumn(0).setMaxWidth(130);
            this.addMouseListener(new MouseAdapter() {
                @Override
				public void mousePressed(MouseEvent e)
                {
                    if(e.getClickCount() == 2)
                    {
                        // getSelectedRow gives the view row; with no sorter here it is also the
                        // model row, so getValueAt reads the selected row's columns 1 and 2.
                        int row = TestobjectPropertiesTable.this.getSelectedRow();
                        @SuppressWarnings("unused")
						DiffWindow dw = new DiffWindow(
                                                       DiffTool.getMainControl().getMainFrame(),
                                                       DiffTool.getMainControl().getTree().getSelectionPartAsString(),
                                                       ((TableEntry)TestobjectPropertiesTable.this.getModel().getValueAt(row,1)).toString(),
                                                       ((TableEntry)TestobjectPropertiesTable.this.getModel().getValueAt(row,2)).toString());
                    }
                }
            });
        }

        /**
         * Empties the model and notifies its listeners so the table repaints with no rows.
         */
        public void clear()
        {
            ((DtTableModel)this.getModel()).clearContent();
            ((DtTableModel)this.getModel()).fireTableDataChanged();
        }
    }

    class TestobjectPropertiesTableCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public TestobjectPropertiesTableCellRenderer()
        {
            setOpaque(true);
        }
        @Override
		public void setValue(Object value)
        {
            if(value != null && value instanceof TableEntry)
            {
                setBackground(((TableEntry)value).getBgColor());
                // Only the first line of a multi-line entry is shown; for "x\ny" the cell reads
                // "x".
                setText(((TableEntry)value).toString().split("\\n")[0]);
            }
        }
        @Override
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Resets the colours to the table's own, which discards selection highlighting, before
            // the entry's colour replaces the background.
            super.setForeground(table.getForeground());
            super.setBackground(table.getBackground());
            setBackground(((TableEntry)value).getBgColor());

            if(value instanceof TableEntry)
            {
            	if(((TableEntry)value).toString().equals("-") ||
                    	((TableEntry)value).toString().equals("")	)
                {
                	setToolTipText(null);
                }
                else
                {
                	// Entries that are "-" or empty get no tooltip; any other text appears with
                	// each newline turned into a line break, followed by a rule and a small
                	// double-click hint.
                	setToolTipText("<html><body>"+
                			((TableEntry)value).toString().replace("\n", "<br>")+
                			"<hr><p align=right><font size=2>double-click to compare");
                }
            }
            else
            {
            	setToolTipText(null);
            }
            return this;
        }
    }
}
