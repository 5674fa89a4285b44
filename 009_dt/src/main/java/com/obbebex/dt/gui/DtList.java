/*
 * JList that shows text split into one entry per line, each entry wrapped in DtListLine with the
 * normal background color from ColorScheme. The full text is kept for getText, and selected
 * entries map back to their plain strings.
 */
package com.obbebex.dt.gui;

import java.awt.Color;

import javax.swing.JList;

public class DtList extends JList
{
	
	private static final long serialVersionUID = 1833138311711925520L;

	private String text = null;

	public DtList(String text)
	{
		this.text = text;
		// String.split drops trailing empty strings, so "a\nb\n" gives two lines, "a" and "b",
		// while "" gives one empty line.
		String[] ls = text.split("\\n");
		
		DtListLine[] lines = new DtListLine[ls.length];
		
		for (int i = 0; i < ls.length; ++i)
			lines[i] = new DtListLine(ls[i]);
		
		setListData(lines);
	}

	public String getText()
	{
		return text;
	}
	
	public String [] getSelectedTextValues()
	{
		Object[] o = getSelectedValues();
		String[] val = new String[o.length];
		for (int i = 0; i < o.length; ++i)
		{
			// Each entry's toString returns its line text, so this returns the selected lines in
			// list order.
			val[i] = ((DtListLine) o[i]).toString();
		}
		
		return val;
	}
	
	class DtListLine
	{
		private String sText = null;
		private Color bgColor = null;
		
		DtListLine(String s)
		{
			sText = s;
			bgColor = ColorScheme.getColorNormal();
		}
		
		public void setBgColor(Color c)
		{
			bgColor = c;
		}
		
		public Color getBgColor()
		{
			return bgColor;
		}
		
		@Override
		public String toString()
		{
			return sText;
		}
		
		/**
		 * Compares the two texts ignoring case, so "Abc" matches "aBC".
		 */
		public boolean equals(DtListLine o)
		{
			if (o.toString().equalsIgnoreCase(sText.toLowerCase()))
				return true;
			else
				return false;
		}
		
	}

}
