package com.obbebex.dt.models;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import com.obbebex.dt.pdbobjects.TsElement;

/**
 * Table of diff rows under fixed column names; each row is a data set of TableEntry cells.
 */
public class DtTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * The array is used as given; its length is the column count.
     */
    private final String[] columnNames;

    private final Vector<DiffDataSet> rows = new Vector<DiffDataSet>();

    public DtTableModel(String[] columnNames) {
        this.columnNames = columnNames;
    }

    /** Shows the given rows; null entries (calls missing from the trace) are left out. */
    public void setContent(Vector<? extends DiffDataSet> content) {
        rows.clear();
        // Null content leaves the table empty.
        if (content != null) {
            for (DiffDataSet row : content) {
                if (row != null) {
                    rows.add(row);
                }
            }
        }
    }

    public void clearContent() {
        rows.clear();
    }

    /**
     * STATE_EMPTY without rows, STATE_DIFFERENCES when a row differs, else STATE_OK.
     */
    public int getState() {
        if (rows.isEmpty()) {
            return TsElement.STATE_EMPTY;
        }
        // Evaluation stops at the first differing row, so rows after it keep the marks of their
        // last evaluation.
        for (DiffDataSet row : rows) {
            if (row.evaluateState() == DiffDataSet.STATE_DIFF) {
                return TsElement.STATE_DIFFERENCES;
            }
        }
        return TsElement.STATE_OK;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getValueAt(int row, int column) {
        DiffDataSet data = rows.get(row);
        // Columns past a short row's cells show as a new empty entry.
        return column < data.size() ? data.get(column) : new TableEntry();
    }
}
