/*
 * Static SWT menu helpers and a value formatter that makes an edited number follow the style of
 * the value it replaces.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import java.util.IllegalFormatException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class Helper {

	public static MenuItem createMenuItem(Menu parent, String text, Image img, Listener listener) { 
		MenuItem menuItem = new MenuItem(parent, SWT.PUSH); 
		menuItem.setText(text); 
		menuItem.setImage(img); 
		menuItem.addListener(SWT.Selection, listener); 
		return menuItem; 
	} 

	public static void addActionToMenu(Menu menu, Action action) {
		ActionContributionItem item = new ActionContributionItem(action);
		// A negative index makes the item append at the end of the menu.
		item.fill(menu, -1);
	}

	/**
	 * A non-numeric newVal, such as a macro name, comes back unchanged. If oldVal is "0x00FF" and
	 * newVal is "10", getLeadingZero gives 2, the width is 3 and the result is "0x00a", in
	 * lowercase. If oldVal is "5" and newVal is "0x1F", the result is "31".
	 */
	public static String adaptHexDecValues(String oldVal, String newVal) {
		/* get value in decimal format */
		int iVal = 0;

		boolean isDecValue = true;
		try {
			// accepts decimal, octal (leading 0) and hex (0x, 0X, #)
			iVal = Integer.decode(newVal).intValue();
		}
		catch (NumberFormatException e) {
			isDecValue = false;
		}

		if (!isDecValue) {
			// newVal is not a number
			// e.g.: a macroname
			// --> nothing to do
		}

		else if (isDecValue && oldVal.startsWith("0x")) {
			// adapt format of newVal to oldVal
			int iLeadingZeros = getLeadingZero(oldVal) + 1;
			try {
				newVal = String.format("0x%0" + iLeadingZeros + "x", iVal);
			}
			catch( IllegalFormatException e ) {
				System.out.println( "exception while formatting: " + e );
			}
		}

		// transform hex to dec
		else if (isDecValue && newVal.startsWith("0x") && !oldVal.startsWith("0x")) {
			newVal = Integer.toString(iVal);
		}

		return newVal;
	}

	/**
	 * Counts zeros after an optional "0x" prefix: "0x00FF" gives 2 and "000" gives 3.
	 */
	private static int getLeadingZero(String s) {
		if (s.startsWith("0x")) {
			s = s.replaceFirst("0x","");
		}
		int leading0count = 0;
		for (; leading0count < s.length() ; leading0count++) {
			if (s.charAt(leading0count) != '0')
				break;
		}
		return leading0count;
	}

	public static void disposeImage(Image image) {
		if (image != null) { 
			image.dispose();
		}
	}
}
