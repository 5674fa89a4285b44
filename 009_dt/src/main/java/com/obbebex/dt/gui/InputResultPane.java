/*
 * Wraps a ResultTable in a scroll pane with a white viewport. The table has five columns: a name,
 * then input and expected values for reference and comparison. The pane can dim the table header
 * when it is disabled.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.models.DtTableModel;

import java.awt.Color;

import javax.swing.JScrollPane;

public class InputResultPane extends JScrollPane {
	private static final long serialVersionUID = 7888743971213666289L;

	private DtTableModel rtm;
	private ResultTable difftable;
	
	private Color colorDisabled;
	private Color colorEnabled;
	
	public InputResultPane(String name) {
		this.setName(name);
		
		String[] colNames = {"Name", "Ref - Input", "Ref - Expected", "Comp - Input", "Comp - Expected"};
		rtm = new DtTableModel(colNames);
		
		difftable = new ResultTable(rtm);
		
		getViewport().setBackground(new Color(0xff, 0xff, 0xff));
		getViewport().setView(difftable);	
		
		//disabled colors
		colorEnabled = difftable.getTableHeader().getForeground();
		colorDisabled = difftable.getTableHeader().getBackground().darker();
	}
	
	public ResultTable getTable() {
		return difftable;
	}
	
	/**
	 * Disabling sets the header text to a darker shade of the header background captured in the
	 * constructor. Enabling restores the header foreground captured there.
	 */
	public void setEnabled(boolean b) {
		difftable.setEnabled(b);
		
		if(!b) {
			difftable.getTableHeader().setForeground(colorDisabled);
		} else {
			difftable.getTableHeader().setForeground(colorEnabled);
		}
		
		super.setEnabled(b);
	}
}
