package com.obbebex.tessy.coverageviewer.chartlayout;

/**
 * This interface is used for keeping selection state of the
 * selectable elements.
 *
 */
public interface Selectable {
	/**
	 * Selection and coverage state of an element that can be selected.
	 */
	public void setSelected(boolean selected);
	public boolean isSelected();
	
	public boolean isCovered();
	public void setCovered(boolean covered);
}
