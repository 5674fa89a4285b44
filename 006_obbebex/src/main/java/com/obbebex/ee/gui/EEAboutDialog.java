package com.obbebex.ee.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EEAboutDialog extends JDialog {
	
	public EEAboutDialog(JFrame parentFrame) {
		// The third argument makes the dialog modal, which is why the setVisible(true) call at the
		// end of this constructor does not return until the dialog is hidden.
		super( parentFrame, "About Environment Editor", true );
		
		setResizable( false );
		setLayout( new BorderLayout() );
		getContentPane().setBackground( Color.white );
		
		JPanel panelText = new JPanel();
		JPanel panelButton = new JPanel();
		JButton closeButton = new JButton( "OK" );
		closeButton.addActionListener( new ActionListener () {
			public void actionPerformed( ActionEvent ae ) {
				// OK only hides the dialog and does not dispose it; hiding is enough to release
				// the blocked constructor.
				setVisible( false );
			}
		});
		
		panelText.setBackground( Color.white );
		StringBuffer text = new StringBuffer();
		// The leading html tag makes JLabel render the text as HTML, so the headings and centring
		// below take effect.
		text.append( "<html>" );
		text.append( "<body bgcolor=\"#ffffff\">" );
		text.append( "<h2 align=\"center\">Tessy Environment Editor</h2>" );
		text.append( "<h3 align=\"center\">Version 2.1</h3>" );
		text.append( "<p align=\"center\">&copy; 2007 Example Software Ltd." );
		text.append( "</body>" );
		text.append( "</html>" );
		JLabel lblText = new JLabel( text.toString() );
		panelText.add( lblText );
				
		panelButton.setBackground( Color.white );
		panelButton.add( closeButton );
		
		// The image path is resolved through the system class loader, so the pictures folder must
		// be on the application class path.
		JLabel icon = new JLabel( new ImageIcon( ClassLoader.getSystemResource( "pictures/razorlogo.jpg") ) );
		
		getContentPane().add( icon, BorderLayout.NORTH );
		getContentPane().add( panelText, BorderLayout.CENTER );
		getContentPane().add( panelButton, BorderLayout.SOUTH );

		// The size is fixed and resizing is turned off, so the content must fit 330 by 240 pixels.
		setSize( 330, 240 );
		setLocationRelativeTo( parentFrame );
		setVisible( true );
	}
}
