/*
 * Fills the MC/DC coverage table for an instance index. It reads header and rows from the
 * CoverageDataBuilder singleton, appends a packed column per header string and passes the data to
 * the viewer. getInstance returns the controller stored by the last constructor call, creating one
 * if none exists.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.misc.CoverageDataBuilder;
import com.obbebex.tessy.coverageviewer.misc.CoverageTableData;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class MCDCCoverageTableController extends CoverageTableController{

	private static MCDCCoverageTableController instance = null;

	public MCDCCoverageTableController() {
		instance = this;
	}
	
	/**
	 * Get the singleton instance.
	 * @return singleton instance.
	 */
	public static MCDCCoverageTableController getInstance() {
		if (instance == null)
			new MCDCCoverageTableController();
		return instance;
	}

	@Override
	public boolean fillTableContent(TableViewer viewer, int instanceIndex) {
		boolean result = false;
		
		CoverageDataBuilder instance = CoverageDataBuilder.getInstance();
		CoverageTableData yourData = new CoverageTableData();
		
		yourData.setHeader(instance.getMCDCHeaderData(instanceIndex));
		yourData.setContent(instance.getMCDCColumnData(instanceIndex));
		
		Table table = viewer.getTable();
		// Columns are appended after any the table already has, one per header entry, so a
		// three-string header adds three columns.
		for (int i = 0; i < yourData.getHeader().length; i++) {
			TableColumn temp = new TableColumn(table, SWT.NONE);
			temp.setText(yourData.getHeader()[i]);
			temp.pack();
		}
		
		// Input is set and true returned only if at least one column was added; hasData below
		// demands two or more header entries.
		if (yourData.getHeader().length > 0) {
			viewer.setInput(yourData);
			result = true;
		}
		
		return result;
	}

	@Override
	public boolean hasData(int instanceIndex) {
		boolean result = false;
		
		String[] headerData = CoverageDataBuilder.getInstance().getMCDCHeaderData(instanceIndex);
		if ((headerData != null) && (headerData.length > 1)) {
			result = true;
		}
		
		return result;
	}

	@Override
	public String getNoCoverageText(int instanceIndex) {
		return CoverageDataBuilder.getInstance().getMCDCTableDefaultText(instanceIndex);
	}
}
