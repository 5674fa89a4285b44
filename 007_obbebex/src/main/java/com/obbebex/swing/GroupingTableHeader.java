/*
 * A table header that stacks one inner JTableHeader per grouping level vertically, using a
 * BoxLayout. When given a GroupingColumnModel, it builds those inner headers from the model's
 * per-level column models. setTable, setReorderingAllowed and setResizingAllowed pass their values
 * on to every inner header. The level-0 header copies its drag and resize state up to this outer
 * header.
 */
package com.obbebex.swing;

import com.obbebex.swing.table.GroupingColumnModel;

import javax.swing.BoxLayout;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GroupingTableHeader extends JTableHeader{
	
	/**
	 * Entry i holds the header for grouping level i; the add loop places them in reverse, so level
	 * 0 is shown at the bottom.
	 */
	private JTableHeader headerLevels[];// one for each grouping level

	public GroupingTableHeader() {
		this(null);
	}

	public GroupingTableHeader(GroupingColumnModel cm) {	

		super(cm);
		// Clears the UI delegate so this header paints nothing of its own; updateUI repeats this,
		// so a look-and-feel change does not install one again.
		setUI(null);
		
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	}
	
	public void setColumnModel(TableColumnModel cm) {
		if (columnModel != cm) {
			if (cm instanceof GroupingColumnModel) {
				GroupingColumnModel gcm = (GroupingColumnModel) cm;
				int levels = gcm.getMaxLevels();

				if (headerLevels == null) {
					headerLevels = new JTableHeader[levels];
				}

				// For example, with 2 levels, headerLevels[1] is added at child index 0 and
				// headerLevels[0] below it at index 1.
				for (int i = 0; i < levels; i++) {
					headerLevels[i] = 
						createGroupingHeader(gcm.getModelAt(i), i);
				}
				// add headers, top level first
				for (int i = 0; i < levels; i++)
					add(headerLevels[levels - i - 1], i);
			}
		}

		super.setColumnModel(cm);
	}
	
	protected TableColumnModel createDefaultColumnModel() {
		// When the constructor gets a null model, the base constructor uses this one, so a default
		// header has two levels.
		return new GroupingColumnModel(2);
	}
	
	public void setTable(JTable table) {
		// reflect this assignment to all our inner headers 
		for (int i = 0; i < headerLevels.length; i++)
			headerLevels[i].setTable(table);
		// call base method
		super.setTable(table);
	}

	public void setReorderingAllowed(boolean b) {
		// reflect this assignment to all our inner headers 
		for (int i = 0; i < headerLevels.length; i++)
			headerLevels[i].setReorderingAllowed(b);
		// call base method
		super.setReorderingAllowed(b);
	}

	public void setResizingAllowed(boolean b) {
		// reflect this assignment to all our inner headers 
		for (int i = 0; i < headerLevels.length; i++)
			headerLevels[i].setResizingAllowed(b);
		// call base method
		super.setResizingAllowed(b);
	}

	public TableColumn XXXgetDraggedColumn() {		
		return super.getDraggedColumn();
	}

	public void updateUI() {
		setUI(null);
	}

	protected JTableHeader createGroupingHeader(TableColumnModel cm, int level) {
		JTableHeader header = null;

		if (level == 0){
			// Only level 0 gets the subclass that copies drag and resize state to this outer
			// header; higher levels are plain headers.
			header = new Level0_TableHeader(cm);
		}
		else {
			header = new JTableHeader(cm);
		}

		return header;

	}	
	
	//
	//	Helper classes to adjust dragging area
	//
	protected class Level0_TableHeader extends JTableHeader {
		Level0_TableHeader(TableColumnModel cm) {
			super(cm);
		}

		public void setDraggedColumn(TableColumn column) {
			// Each setter updates the outer header first and then itself, so both hold the same
			// column or distance.
			GroupingTableHeader.this.setDraggedColumn(column);
			super.setDraggedColumn(column);
		}

		public void setDraggedDistance(int distance) {
			GroupingTableHeader.this.setDraggedDistance(distance);
			super.setDraggedDistance(distance);
		}

		public void setResizingColumn(TableColumn column) {
			GroupingTableHeader.this.setResizingColumn(column);
			super.setResizingColumn(column);
		}
	}	
		
}
