/*
 * Static text helpers: decoding a fixed list of character entities, stacking a text's characters
 * vertically in an HTML table, copying text to the system clipboard, and taking a path's last
 * component, which SaxDocCreator uses as the pdb name.
 */
package com.obbebex.dt.utils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public class StringUtils {
	
	public static String decodeString(String sEncode)
	{
		if (sEncode != null) {
			// "&amp;" is replaced first, so a text like "&amp;lt;" ends up as "<" and not as
			// "&lt;".
			sEncode = sEncode.replaceAll("&amp;","&");
			sEncode = sEncode.replaceAll("&nbsp;"," ");
			sEncode = sEncode.replaceAll("&#010;","\n");
			sEncode = sEncode.replaceAll("&#220;","Ü");
			sEncode = sEncode.replaceAll("&#252;","ü");
			sEncode = sEncode.replaceAll("&#214;","Ö");
			sEncode = sEncode.replaceAll("&#246;","ö");
			sEncode = sEncode.replaceAll("&#196;","Ä");
			sEncode = sEncode.replaceAll("&#228;","ä");
			sEncode = sEncode.replaceAll("&#223;","ß");
			sEncode = sEncode.replaceAll("&#172;","€");
			sEncode = sEncode.replaceAll("&#176;","°");
			sEncode = sEncode.replaceAll("&#180;","´");
			sEncode = sEncode.replaceAll("&#181;","µ");
			sEncode = sEncode.replaceAll("&lt;","<");
			sEncode = sEncode.replaceAll("&gt;",">");
			sEncode = sEncode.replaceAll("&quot;","\"");
		}
		
		return sEncode;
	}
	
	public static String formatVerticalLabelText(String text) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<html><table cellpadding=0 border=0 cellspacing=1 >");
		// Each character becomes its own centred, bold table row, so "ab" gives two rows with "a"
		// above "b"; null text throws.
		for(int i=0; i<text.length(); i++) {
			sb.append("<tr><td align=\"center\"><b>");
			sb.append(text.charAt(i));		
			sb.append("</td></tr>");
		}
		sb.append("</table></html>");
		
		return sb.toString();
	}
	
	/**
	 * Takes a string and writes it to the clipboard.
	 * @param sText
	 */
	public static void writeStringToClipboard(final String sText)
	{
		// No clipboard owner is passed, so nothing is notified when another program replaces the
		// contents.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sText),null);
	}
	
	public static String getPDBName(final String filepath) {
		String s = getLastPathComponent(filepath);
		if (s == null)
			return null;
		
		// Only these two exact suffixes are removed: "C:\db\Demo.pdb" gives "Demo", but "Demo.Pdb"
		// is returned unchanged.
		if (s.endsWith(".pdb") || s.endsWith(".PDB")) {
			return s.substring(0,s.length()-4);
		}
		
		return s;
		
	}
	
	public static String getLastPathComponent(final String filepath) {
		String[] s = null;
		
		if (filepath == null)
			return null;
		
		// Backslashes and forward slashes both separate components.
		s = filepath.split("[\\\\/]");
		// split drops trailing empty strings, so "a/b/" yields "b", and a path made only of
		// separators gives an empty array and therefore null.
		if (s.length>0) {
			return s[s.length-1];
		}
		
		return null;
	}
}
