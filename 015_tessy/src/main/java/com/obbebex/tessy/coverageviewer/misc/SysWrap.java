/*
 * Gives the UI code shared SWT colors and process-wide switches through static members only. The
 * colors come from the display that is current on the thread first loading the class. SWT's
 * Display.getCurrent() returns null on a thread that is not a UI thread, so that first load must
 * happen on the UI thread or the static initializers fail. The mode flags are plain static
 * booleans behind getters and setters with no synchronization, so all callers share one state.
 */
package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.core.Activator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class SysWrap {
	/*
	 *  stellt Colors bereit
	 */
	
	public static final Display DISPLAY = Display.getCurrent();
	public static final Color WHITE = DISPLAY.getSystemColor(SWT.COLOR_WHITE);
	public static final Color BLACK = DISPLAY.getSystemColor(SWT.COLOR_BLACK);
	public static final Color GREEN = DISPLAY.getSystemColor(SWT.COLOR_GREEN);
	public static final Color DARK_GREEN = DISPLAY.getSystemColor(SWT.COLOR_DARK_GREEN);
	public static final Color BLUE = DISPLAY.getSystemColor(SWT.COLOR_BLUE);
	public static final Color RED = DISPLAY.getSystemColor(SWT.COLOR_RED);
	public static final Color DARK_GRAY = DISPLAY.getSystemColor(SWT.COLOR_DARK_GRAY);
	public static final Color DARK_YELLOW = DISPLAY.getSystemColor(SWT.COLOR_DARK_YELLOW);
	public static final Color GRAY = DISPLAY.getSystemColor(SWT.COLOR_GRAY);
	/**
	 * Unlike the system colors above, which belong to the display and must not be disposed, these
	 * two are allocated here and hold resources until dispose() releases them.
	 */
	public static final Color LIGHT_GRAY = new Color(DISPLAY,225, 225, 225);
	public static final Color ORANGE = new Color(DISPLAY, 255, 160, 0);
	public static final Color MAGENTA = DISPLAY.getSystemColor(SWT.COLOR_MAGENTA);

	/**
	 * These four look up Display.getCurrent() again instead of using DISPLAY; during class
	 * initialization both calls run on the same thread, so they name the same display.
	 */
	public static final Color SELECTION_FOREGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
	public static final Color SELECTION_BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION);
	public static final Color INFO_FOREGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
	public static final Color INFO_BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND);

	
	/**
	 * Each flag starts false and changes only through its setter below.
	 */
	private static boolean bBackgroundMode = false;
	private static boolean bSelectionMode = false;
	
	/**
	 * Hier wird abgespeichert dass der C1 Modus enabled ist
	 */
	private static boolean bC1Mode = false;
	private static boolean bC2Mode = false;
	
	private static boolean bScenarioMode = false;
	
	
	public static final boolean logEvents = false;
	public static boolean showMessageDialogs = true;
	
	/**
	 * Platform line separator, used as the line break throughout the text reports.
	 */
	public static final String NL = System.getProperty("line.separator");

	public static boolean isBackgroundMode() {
		return bBackgroundMode;
	}
	
	/**
	 * Beschreibung   die selbst erzeugten Farben werden deallocated
	 */
	public static void dispose(){
		LIGHT_GRAY.dispose();
		ORANGE.dispose();
	}
	
	public static void setBackgroundMode(boolean background) {
		// Every change of the background mode is logged before it is stored.
		Activator.logInfo("setBackGroundMode("+ background +")");
		bBackgroundMode = background;
	}
	/**
	 * Beschreibung    wenn true wird die selektion angezeigt
	 * @return the bSelectionMode
	 */
	public static boolean isSelectionMode() {
		return bSelectionMode;
	}
	/**
	 * Beschreibung   setzt den Selektions Mode, wenn true wird die selktion angezeigt 
	 * @param bSelectionMode the bSelectionMode to set
	 */
	public static void setSelectionMode(boolean bSelectionMode) {
		SysWrap.bSelectionMode = bSelectionMode;
	}
	
	/**
	 * @return the bC1Mode
	 */
	public static boolean getC1Mode() {
		return bC1Mode;
	}

	/**
	 * @param c1Mode the bC1Mode to set
	 */
	public static void setC1Mode(boolean c1Mode) {
		bC1Mode = c1Mode;
	}


	/**
	 * @return the bC2Mode
	 */
	public static boolean getC2Mode() {
		return bC2Mode;
	}

	/**
	 * @param c2Mode the bC2Mode to set
	 */
	public static void setC2Mode(boolean c2Mode) {
		bC2Mode = c2Mode;
	}
	
	
	public static void setScenarioMode(boolean b){
		bScenarioMode = b;
	}
	public static boolean getScenarioMode(){
		return bScenarioMode;
	}
	

}
