/*
 * Holds the fixed limits, layout sizes, font and colors the hex-editor reads.
 */
package com.obbebex.tessy.hexeditor.impl.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * Configuration class to customize this hex-editor.
 */
public class Pref {
	/**Persistent constants
	 */
	public static final int MAX_SIZE = 1024;//Bytes
	public static final int UNDOSTACK_MAXSIZE = 10;
	
	/**Changeable constants
	 */
	public static final Base DEFAULT_BASE = Base.BYTE;// Byte/Short/Int/Long
	public static final byte DEFAULT_VALUE = 0;
	/**
	 * Base divides this by its byte length, giving 16, 8, 4 and 2 cells per row for 8 to 64 Bit.
	 */
	public static final int BYTES_PER_ROW = 16;// maximum amount of bytes per row
	
	public static final int OFFSET_COLUMN_WIDTH = 100;
	public static final int ENCODING_COLUMN_WIDTH = 20;
	
	/**
	 * Each editor creates its own Font from this and disposes it with the editor.
	 */
	public static final FontData[] fontData = new FontData[]{new FontData("Courier New", 10, SWT.NORMAL)};
	
	/**
	 * These are RGB values, not allocated Colors; HexEditor.getColor turns an RGB into a cached
	 * Color.
	 */
	public static final RGB TABLECURSOR_BACKGROUND = new RGB(224, 224, 224);
	public static final RGB TABLECURSOR_FOREGROUND = new RGB(0, 0, 255);
	public static final RGB TABLE_BACKGROUND = new RGB(255, 255, 255);
	
}
