/*
 * Shows a DtTableModel through a TableSorter tied to the table header. Cells are drawn by
 * ResultTableCellRenderer, and cell selection is turned off.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.models.DtTableModel;
import com.obbebex.dt.utils.TableSorter;

import javax.swing.JTable;

public class ResultTable extends JTable {
	private static final long serialVersionUID = 3906090044383967289L;
	
	private TableSorter model;

	public ResultTable(DtTableModel m) {
		this.model = new TableSorter(m);
		
		setModel(model);
		model.setTableHeader(getTableHeader());
		
		setCellSelectionEnabled(false);
		
		setDefaultRenderer(Object.class, new ResultTableCellRenderer());	
	}
	
	public void fireTableDataChanged() {
		model.getDtTableModel().fireTableDataChanged();
	}
	
	public DtTableModel getDtModel() {
		return model.getDtTableModel();
	}
	
	/**
	 * Empties the wrapped model, then fires the change on the sorter the table listens to.
	 */
	public void clear() {
		model.getDtTableModel().clearContent();
		model.fireTableDataChanged();
	}
}
