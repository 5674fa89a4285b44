/*
 * Keeps a two-dimensional string array with an optional header and copies it into an SWT Table.
 * Setters change only the model; fillTable rebuilds the table from scratch each time. Row and
 * column counts are fixed by the constructor and not updated by setContent, so setElementAt checks
 * against those sizes.
 */
package com.obbebex.tessy.coverageviewer.model;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class RFTableModel {

	private int iRows;
	private int iColumns;
	private String[] header = null;
	private String[][] content = null;

	private Table table;

	/**
	 * Allocates empty content without drawing; header stays null, so fillTable adds nothing until
	 * a header is set.
	 */
	public RFTableModel(Table table, int rows, int columns) {
		this.iRows = rows;
		this.iColumns = columns;
		content = new String[rows][columns];
		this.table = table;
	}

	public RFTableModel(Table table, String[] header, String[][] content) {
		this.content = content;
		iRows = content.length;
		// The column count comes from the first row, so content needs at least one row.
		iColumns = content[0].length;
		this.header = header;
		this.table = table;
		fillTable(true);
	}

	public void setElementAt(int row, int column, String element) {
		if (row < iRows && column < iColumns)
			content[row][column] = element;
		else
			throw new ArrayIndexOutOfBoundsException();

	}

	public String getElementAt(int row, int column) {
		return content[row][column];
	}

	public void setHeader(String[] header) {
		this.header = header;
	}

	public String[] getHeader() {
		return header;
	}

	public String[][] getContent() {
		return content;
	}

	public void setContent(String[][] content) {
		this.content = content;
	}

	public void fillTable(boolean showModified) {
		if (table == null || table.isDisposed()) {
			return;
		}
		removeColumns();

		if (header != null && content != null) {
			for (int n = 0; n < header.length; n++) {
				TableColumn col = new TableColumn(table, SWT.NONE);
				col.setText(header[n]);
				col.setWidth(30);
			}
			for (int n = 0; n < content.length; n++) {

				TableItem item = new TableItem(table, SWT.NONE);
				boolean isLabel = false;

				for (int m = 0; m < content[n].length; m++) {
					try {
						item.setText(m, content[n][m]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// With showModified false, a row whose last cell is the empty string gets a red
				// last cell; every other row is set to white.
				if (!showModified) {
					// highlight rows whose last cell is empty
					if (content[n][content[n].length - 1].equals("")) {
						isLabel = true;
					} else {
						isLabel = false;
					}

				}

				if (isLabel) {
					item.setBackground(content[n].length-1, SysWrap.RED);
				} else {
					item.setBackground(SysWrap.WHITE);
				}
			}

			table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	}

	/**
	 * Two blank columns and one empty row, drawn white since showModified is true.
	 */
	public void clear() {
		String[] header = { " ", " " };
		String[][] tableData = { { "", "" } };

		setHeader(header);
		setContent(tableData);

		fillTable(true);
	}

	private void removeColumns() {
		if (table == null || table.isDisposed()) {
			return;
		}
		table.removeAll();
		TableColumn[] cols = table.getColumns();
		for (int i = 0; i < cols.length; i++) {
			cols[i].dispose();
		}
	}
}
