/*
 * Modal search dialog that collects a search string, a case-sensitivity flag and a forward or
 * backward direction. It starts from the values stored in DiffTool. The constructor shows the
 * dialog itself and returns only after it is hidden, so callers read getText, searchForward and
 * caseSensitive afterwards. OK, or Enter in the text field, stores the three values back in
 * DiffTool and sets ok. Cancel and Escape hide the dialog without setting ok, so getText returns
 * null.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.utils.CompUt;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class FindTextDialog extends JDialog implements ActionListener, AWTEventListener
{
	
	private static final long serialVersionUID = 3258408447916587314L;
	private JTextField tfString;
	private JButton butOk;
	private JButton butCancel;
	private JCheckBox cbCaseSensitive;
	private JRadioButton rbUp;
	private JRadioButton rbDown;
	
	/**
	 * Set only on OK or Enter; getText returns the typed text only when this is true.
	 */
	private boolean ok = false;
	
	public FindTextDialog(JFrame owner)
	{
		// true makes the dialog modal, so the setVisible call at the end of this constructor
		// blocks.
		super(owner, "Search Text", true);
		
		
		// listens to key events
		Toolkit.getDefaultToolkit().addAWTEventListener
		(this, AWTEvent.KEY_EVENT_MASK);

		JPanel p1 = new JPanel();
		JPanel p2 = new JPanel();
		JPanel p3 = new JPanel();
		
		p2.setBorder(new EmptyBorder(10,10,10,10));
		
		cbCaseSensitive = new JCheckBox("Case sensitive");
		
		butOk = new JButton("OK");
		butOk.setActionCommand("ok");
		butOk.addActionListener(this);
		// OK starts disabled and is enabled only by earlier stored text or by a non-empty field.
		butOk.setEnabled(false);
		
		
		butCancel = new JButton("Cancel");
		butCancel.setActionCommand("cancel");
		butCancel.addActionListener(this);		
		
		ButtonGroup bg = new ButtonGroup();
		rbUp = new JRadioButton("Backward");
		rbDown = new JRadioButton("Forward");
		
		// The direction and case options start from the last confirmed settings held in DiffTool.
		if (DiffTool.getForwardSearch())
			rbDown.setSelected(true);
		else
			rbUp.setSelected(true);
		
		cbCaseSensitive.setSelected(DiffTool.getCaseSensitive());
		
		bg.add(rbUp);
		bg.add(rbDown);
		
		tfString = new JTextField();

		// Earlier search text is prefilled and fully selected, so typing replaces it, and OK
		// becomes usable at once.
		if (DiffTool.getLastSearchedText() != null)
		{
			tfString.setText(DiffTool.getLastSearchedText());
			tfString.selectAll();
			butOk.setEnabled(true);
		}
		
		tfString.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Enter_Keycode == 10
				if (e.getKeyCode() == 10)
				{
					// Enter acts like OK: it sets ok and saves the settings.
					ok = true;
					closeDialog(true);
				}
				
			}
			
			@Override
			public void keyReleased(KeyEvent e)
			{
				// OK is re-enabled after each key release, so clearing the field disables it
				// again.
				if (tfString.getDocument().getLength() > 0)
					butOk.setEnabled(true);
				else
					butOk.setEnabled(false);
			}
		});
		
		
		
		p2.add(new JLabel("Search String:"));
		p2.add(tfString);
		
		p3.setBorder(new TitledBorder("Search Options"));
		
		p3.add(cbCaseSensitive);
		p3.add(rbDown);
		p3.add(rbUp);
		
		p1.add(butOk);
		p1.add(butCancel);
		
		CompUt.sizeComponent(tfString, new Dimension(180, 20),true);
		CompUt.sizeComponent(butOk, new Dimension(70, 25),true);
		CompUt.sizeComponent(butCancel, new Dimension(70, 25),true);
		
		this.setLayout(new BorderLayout());
		this.add(p2, BorderLayout.NORTH);
		this.add(p3, BorderLayout.CENTER);
		this.add(p1, BorderLayout.SOUTH);
		
		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(owner);
		
		// Blocks until one of the close paths hides the dialog.
		setVisible(true);
		// The global key listener lives only while the dialog is open; Escape also removes it, and
		// a second removal has no effect.
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Any command other than "ok" counts as cancel.
		if (e.getActionCommand().equals("ok"))
		{
			ok = true;
			closeDialog(true);
		}
		else
		{
			ok = false;
			closeDialog(false);
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.AWTEventListener#eventDispatched(java.awt.AWTEvent)
	 */
	@Override
	public void eventDispatched(AWTEvent event)
	{
		// Catches Escape for the whole application while the dialog is open, by checking the key
		// event's parameter string for "ESC". The dialog is hidden without saving anything, and ok
		// stays false.
		if (     event.getID() == KeyEvent.KEY_PRESSED && 
				 event.paramString().contains("ESC"))
		{
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
			this.setVisible(false);
		}
	}
	
	/**
	 * With saveSettings, the text, case flag and direction are written to DiffTool so the next
	 * dialog starts from them.
	 */
	private void closeDialog(boolean saveSettings)
	{
		if (saveSettings)
		{
			DiffTool.setLastSearchedText(tfString.getText());
			DiffTool.setCaseSensitive(cbCaseSensitive.isSelected());
			DiffTool.setForwardSearch(rbDown.isSelected());
		}
		
		this.setVisible(false);
	}
	
	/**
	 * Returns null after Cancel or Escape, even when the field holds text.
	 */
	public String getText()
	{
		if (ok)
			return tfString.getText();
		else
			return null;
	}
	
	/**
	 * Reads the radio button directly, so this works even after a cancel, although DiffTool is
	 * updated only on OK.
	 */
	public boolean searchForward()
	{
		return rbDown.isSelected();
	}
	
	public boolean caseSensitive()
	{
		return cbCaseSensitive.isSelected();
	}
		
	
}
