/*
 * Provides a lowered-bevel panel with one left-aligned text label, set through setLabelText1, that
 * never takes keyboard focus.
 */
package com.obbebex.dt.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class StatusBar extends JPanel {

	private static final long serialVersionUID = 7747743184528244767L;
	
	private JLabel label1;
	
	  public StatusBar() {
	    setLayout(new BorderLayout());

	    // A single space gives the label a text height, so the bar does not collapse before any
	    // text is set.
	    label1 = new JLabel(" ");
	    add(label1, BorderLayout.WEST);

	    setBorder(new BevelBorder(BevelBorder.LOWERED));
	    
	  }
	  
	  public void setLabelText1(String s) {
	    label1.setText(s);
	  }
	  
	  /* (non-Javadoc)
	   * @see javax.swing.JComponent#isFocusable()
	   */
	  @Override
	  public boolean isFocusable() {
	    return false;
	  }
	}
