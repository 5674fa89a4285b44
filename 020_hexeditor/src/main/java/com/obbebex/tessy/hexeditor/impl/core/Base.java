package com.obbebex.tessy.hexeditor.impl.core;

/**
 * Enum to determine the base to display the hex values.
 */
public enum Base {
	
	
	BYTE  ("8 Bit", 1, 30),
	SHORT ("16 Bit", 2, 45),
	INT   ("32 Bit", 4, 80),
	LONG  ("64 Bit", 8, 140);

	/**
	 * String representation of this base (e.g. "32 Bit").
	 */
	public final String name;
	
	/**
	 * Amount of bytes in this base (e.g. 4 for 32 Bit).
	 */
	public final int length;
	
	/**
	 * Amount of cells per row in this base.
	 * 16 Bytes per row, divided by the base's byte-length
	 * (e.g. 16 / 4 = 4 for 32 Bit length).
	 */
	public final int cellsPerRow;
	
	/**
	 * Width of the columns (the value display respectively).
	 */
	public final int columnWidth;
	
	/**
	 * Constructs a new Base element.
	 * 
	 * @param name
	 * @param length
	 * @param columnWidth
	 */
	Base(String name, int length, int columnWidth) {
		this.name = name;
		this.length = length;
		// Cells per row come from the fixed row width, e.g. 16 / 8 = 2 cells for 64 Bit; a length
		// that does not divide 16 would drop bytes from the row.
		this.cellsPerRow = Pref.BYTES_PER_ROW / length;
		this.columnWidth = columnWidth;
	} 
	
	/**
	 * Returns a fresh array in declaration order, so callers may change it without affecting the
	 * enum.
	 */
	public static Base[] getAll() {
		return new Base[]{BYTE, SHORT, INT, LONG};
	}
}
