/*
 * Wraps a DtTableModel as a sorted view by holding an array that maps each view row to a model
 * row. A click on a header registered through setTableHeader picks the model column, flips or
 * resets the direction, rebuilds the mapping and redraws the table. Any change in the wrapped
 * model drops the mapping and is passed on as a full change. modelIndex then rebuilds the mapping
 * on the next lookup.
 */
package com.obbebex.dt.utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import com.obbebex.dt.models.DtTableModel;

/**
 * Sorting view of a DtTableModel: a click on a column header sorts the rows by that column's
 * text, a second click on the same column reverses the order. The model underneath is not changed.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

    private static final long serialVersionUID = 1L;

    private final DtTableModel tableModel;

    private Integer[] viewToModel;

    /**
     * -1 means no sort yet, so sort leaves the rows in model order.
     */
    private int sortColumn = -1;

    private boolean ascending = true;

    private final MouseAdapter headerListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            JTableHeader header = (JTableHeader) e.getSource();
            int column = header.columnAtPoint(e.getPoint());
            if (column < 0) {
                return;
            }
            // The view column is turned into its model index, so a dragged column still sorts by
            // its own data.
            column = header.getColumnModel().getColumn(column).getModelIndex();
            // A new column starts ascending, and each further click on the same column flips the
            // direction: column 2 goes ascending, then descending, then ascending again.
            ascending = column != sortColumn || !ascending;
            sortColumn = column;
            sort();
            fireTableDataChanged();
        }
    };

    public TableSorter(DtTableModel tableModel) {
        this.tableModel = tableModel;
        tableModel.addTableModelListener(this);
    }

    public DtTableModel getDtTableModel() {
        return tableModel;
    }

    public void setTableHeader(JTableHeader header) {
        header.addMouseListener(headerListener);
    }

    private void sort() {
        viewToModel = new Integer[tableModel.getRowCount()];
        for (int i = 0; i < viewToModel.length; i++) {
            viewToModel[i] = i;
        }
        if (sortColumn >= 0) {
            Arrays.sort(viewToModel, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    // Compares the cells' text without regard to case. A cell past the row's end
                    // reads as a blank entry with empty text, so it sorts first when ascending.
                    // Arrays.sort keeps equal rows in model order.
                    int r = String.valueOf(tableModel.getValueAt(a, sortColumn))
                            .compareToIgnoreCase(String.valueOf(tableModel.getValueAt(b, sortColumn)));
                    return ascending ? r : -r;
                }
            });
        }
    }

    /** The model row shown in the given view row. */
    public int modelIndex(int viewRow) {
        // Also rebuilds when the row count changed without an event reaching tableChanged.
        if (viewToModel == null || viewToModel.length != tableModel.getRowCount()) {
            sort();
        }
        return viewToModel[viewRow];
    }

    public void tableChanged(TableModelEvent e) {
        viewToModel = null;
        fireTableChanged(new TableModelEvent(this));
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }
}
