/*
 * Renders a header row and content rows as a text table whose cells all share one width: the
 * length of the longest string anywhere, header included. Each cell is a TableEntry, a fixed-width
 * character buffer into which the text is centered. Cells are separated by "|", and a row of "+"
 * and dashes follows the header.
 */
package com.obbebex.tessy.coverageviewer.misc.monitoring;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.util.Arrays;

public class TextTable {
	/**
	 * Both arrays are replaced on every createTextTable call and hold the last call's data.
	 */
	private String[][] tempContent;
	private TableEntry[][] cellMatrix;
	
	public class TableEntry { 
		int size;
		char[] content;
		public static final int LEFT    = 0;
		public static final int CENTER  = 1;
		public static final int RIGHT   = 2;
		
		/**
		 * Filling with spaces makes any position the text does not cover print as blank.
		 */
		public TableEntry(int size){
			this.size = size;
			content = new char[size];
			Arrays.fill(content, ' ');
		}
		
		public TableEntry(int size, String text, int alignment){
			this(size);
			setText(text, alignment);
		}
		
		public void setText(String text, int alignment){
			// Text longer than the cell is not truncated; the cell simply stays blank.
			if (text.length() > content.length)
				return;
			
			char[] tmp = text.toCharArray();
			int i = 0;
			
			if (alignment == LEFT){
				for (i = 0; i < size && i < tmp.length; i++){
					content[i] = tmp[i];
				}
			}else if (alignment == CENTER){
				// Centering with size 8 and "abc": half 4, halfText 1, so the text starts at index
				// 3 and fills 3 to 5.
				int half = size / 2;
				int halfText = text.length() / 2;
				int start = half - halfText;
				i = 0;
				while (start < size && i < tmp.length){
					content[start] = tmp[i];
					i = i + 1;
					start = start + 1;
				}
			}else if (alignment == RIGHT) {
				// Copies backwards from the last character, so "abc" in a cell of 8 lands at
				// indexes 5 to 7.
				int start = text.length() - 1;
				i = size - 1;
				while (i >= 0 && start >= 0){
					content[i] = tmp[start];
					start = start - 1;
					i = i - 1;
				}
			}
		}
		
		public String toString(){
			return new String(content);
		}
		
	}
	
	/**
	 * content needs at least one row, and no cell may be null. The column count is taken from
	 * header, so every content row needs at least that many entries or the fill loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String createTextTable(String[] header, String[][] content){
		
		StringBuilder b = new StringBuilder();
		//create copy of content an add a headerline
		tempContent = new String[content.length + 1][content[0].length];
		
		//add header content at the first position
		tempContent[0] = header;
		
		// Index 0 holds the header, so content row k is copied to row k + 1.
		int contentPos = 1; //start position with the first position because 0 is reserved for the header
		int headerPos = 0;
		while (contentPos < tempContent.length && headerPos < content.length){
			tempContent[contentPos] = content[headerPos];
			headerPos = headerPos + 1;
			contentPos = contentPos + 1;
		}
		
		//create matrix
		cellMatrix = new TableEntry[tempContent.length][tempContent[0].length];
		
		//evaluate max size of table entries
		int maxTableEntry = 0;
		// The widest string sets every cell's width; with "Branches" as the longest, each cell is
		// 8 characters.
		for (int i = 0; i < tempContent.length; i++){
			for (int y = 0; y < tempContent[i].length; y++){
				int tmpMaxTableEntry = tempContent[i][y].length();
				if (maxTableEntry < tmpMaxTableEntry)
					maxTableEntry = tmpMaxTableEntry;
			}
		}
		
		//fill cell matrix with the TableEntry Objects containing the content
		for (int i = 0; i < tempContent.length; i++){
			for (int y = 0; y < tempContent[0].length; y++){
				cellMatrix[i][y] = new TableEntry(maxTableEntry, tempContent[i][y], TableEntry.CENTER);
			}
		}
		
		int v = 0, z = 0;
		//create table
		//print header
		for (v = 0; v < cellMatrix[0].length; v++){
			b.append("|");
			b.append(cellMatrix[0][v].toString());
		}
		//header line
		b.append(SysWrap.NL);
		// One "+" and width dashes per column, so the separator matches the header row's length.
		for (v = 0; v < cellMatrix[0].length; v++){
			b.append("+");
			for (z = 0; z < maxTableEntry; z++){
				b.append("-");
			}
		}
		b.append(SysWrap.NL);
		// Data rows start at 1 because row 0 was printed as the header.
		for (z = 1; z < cellMatrix.length; z++){
			for (v = 0; v < cellMatrix[1].length; v++){
				b.append("|");
				b.append(cellMatrix[z][v].toString());
			}
			b.append(SysWrap.NL);
		}		
		
		return b.toString();
	}
}
