/*
 * Holds key-value hints passed to the layout code, such as an expand direction under EXPAND_KEY,
 * where -1 means left and +1 means right.
 */
package com.obbebex.tessy.coverageviewer.chartlayout;

import java.util.HashMap;
import java.util.Map;

public class LayoutHints implements Cloneable
{
	public static final String EXPAND_KEY = "EXPAND";

	public static final Integer EXPAND_TO_LEFT_VALUE	= -1;
	public static final Integer EXPAND_TO_RIGHT_VALUE	= +1;
		
	private HashMap<String, Object> hints;

	public LayoutHints()
	{
		this( null);
	}
	
	public LayoutHints(Map<String, Object> others)
	{
		this.hints = new HashMap<String, Object>();
		if (others != null){
			// The map is copied, so later changes to others do not affect these hints, though the
			// values themselves are shared.
			this.hints.putAll(others);
		}
	}
	
	public Object getHint(String key)
	{
		return hints.get(key);
	}
	
	public void putHint(String key, Object value)
	{
		hints.put(key, value);
	}
	
	public void setHint(String key, Object value)
	{
		// Has the same effect as putHint.
		hints.put(key, value);
	}
	
	public LayoutHints clone()
	{
		// Only the map is copied; the hint values are shared with the original.
		return new LayoutHints(hints);
	}
}
