package com.obbebex.ee.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * An icon made of a stack of icons painted on top of each other.
 */
public class ComposedImageIcon implements Icon {
	
	private List<Icon> fIcons=new ArrayList<Icon>();
	private int fWidth=0;
	private int fHeight=0;
	
	/**
	 * A null icon leaves the stack empty and the size 0 by 0.
	 */
	public ComposedImageIcon(Icon icon) {
		addIcon(icon);
	}
	
	

	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		for (Icon icon : fIcons) {
			// Icons are painted in the order added, so later icons cover earlier ones; all share
			// the same top-left corner.
			icon.paintIcon(component,graphics,x,y);
		}
	}

	public int getIconWidth() {
		return fWidth;
	}

	public int getIconHeight() {
		return fHeight;
	}
	
	/**
	 * Add a image to the icon stack.
	 * @param icon
	 */
	public void addIcon(Icon icon) {
		if (icon==null) {
			return;
		}
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();
		if (width>fWidth) {
			// The size only grows: it is the largest width and height over all icons, e.g. 16x8
			// and 8x16 give 16x16.
			fWidth=width;
		}
		if (height>fHeight) {
			fHeight=height;
		}
		fIcons.add(icon);
	}
	
	/**
	 * Add all the icons from a list to the stack.
	 * @param imageStack
	 */
	public void addAll(java.util.List imageStack) {
		// Unchecked cast; an element that is not an Icon throws ClassCastException when the loop
		// reaches it.
		for (Icon icon : (List<Icon>)imageStack) {
			addIcon(icon);
		}
	}
}
