package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.graphics.Font;

/**
 * A simple font cache manager. You can ask for fonts by more then on place
 * and will effectively only create a single instance of each font, that is 
 * disposed in minimum resources.
 */
public class FontManager
{

	private HashMap<String, Font> fonts;
	private static FontManager instance = null;
	
	private FontManager()
	{
		fonts = new HashMap<String, Font>();
	}
	
	public static FontManager getInstance()
	{
		if (instance == null)
		{
			instance = new FontManager();
		}
		
		return instance;
	}
	
	public Font getFont(String fontName, int style, int size)
	{
		// The cache key joins name, style and size, e.g. "Arial_1_10".
		String name = fontName + "_" + style + "_" + size;
		Font f = fonts.get(name);
		
		if (f == null)
		{
			f = new Font(SysWrap.DISPLAY, fontName, style, size);
			fonts.put(name, f);
		}
		
		return f;
	}
	
	/**
	 * Disposes every cached font; fonts handed out before become unusable, and later calls create
	 * fresh ones.
	 */
	public void dispose()
	{
		Iterator<Font> itFonts = fonts.values().iterator();
		while (itFonts.hasNext())
		{
			Font f = itFonts.next();
			f.dispose();
		}
		
		fonts.clear();
	}

}
