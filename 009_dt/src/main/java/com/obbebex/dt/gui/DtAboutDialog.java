/*
 * Modal about box that builds its content, sizes itself and shows itself within its constructor. A
 * logo image sits at the top, an HTML label with the product title in the middle, and an OK button
 * in an etched panel at the bottom. The button only hides the dialog.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.utils.CompUt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class DtAboutDialog extends JDialog
{
	private static final long serialVersionUID = 8422493801603979936L;
	private JLabel labImage, labInfo;
	private Icon icObbebex;
	private JButton butOk;

	public DtAboutDialog(JFrame fParent)
	{
		// The true flag makes the dialog modal, so the setVisible call at the end blocks the
		// caller until OK hides the dialog.
		super(fParent,"About Diff Viewer",true);
		setResizable(false);
		// The white content background matches the info panel and the background set in the
		// label's HTML.
		getContentPane().setBackground(Color.WHITE);
		//add the logo
		icObbebex = new ImageIcon(ClassLoader.getSystemResource("pictures/razorlogo.jpg"));
		labImage = new JLabel(icObbebex);
		// add the labels
		labInfo = new JLabel("<html><body bgcolor=\"#ffffff\"><h3 align=\"center\">Tessy Diff Viewer</h3><p align=\"center\"> &copy; 2007 Example Software GmbH</body></html>");
		JPanel panelInfo = new JPanel();
		panelInfo.add(labInfo);
		panelInfo.setBackground(Color.WHITE);

    	// init buttons 
		butOk = new JButton("OK");
		butOk.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
			    setVisible(false);        
			}
		});
    	CompUt.sizeComponent(butOk, new Dimension(70,25), true);
 
		
		JPanel panelButtons = new JPanel();
		panelButtons.add(butOk);
		panelButtons.setBorder(new EtchedBorder());
		
	    setLayout(new BorderLayout());
	    this.getContentPane().add(labImage, BorderLayout.NORTH);
	    this.getContentPane().add(panelInfo, BorderLayout.CENTER);
	    this.getContentPane().add(panelButtons, BorderLayout.SOUTH);

		// The size is fixed rather than computed by pack, and with resizing turned off the user
		// cannot change it.
		setSize(260,200);
	    setLocationRelativeTo(fParent);
	    setVisible(true);
	    
	    
	}
}
