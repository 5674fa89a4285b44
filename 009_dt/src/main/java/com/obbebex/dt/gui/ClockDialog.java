package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.utils.CompUt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress dialog that disables its owner frame while it is shown and records a cancel request,
 * which the work loop has to check.
 */
public class ClockDialog extends JDialog
{
	// serializationID
	private static final long serialVersionUID = 756153909238887827L;
	// the button
	private JButton bCancel;

	// flag, user interrupted the analysing process
	private boolean bInterrupted = false;
	
	private JProgressBar progressbar;
	private JFrame owner;

	/**
	 * Constructor
	 * 
	 * @param owner
	 */
    public ClockDialog(JFrame owner)
    {
        super(owner);
        this.owner = owner;

        // set dialog title and disable resizing
        super.setTitle("Processing ...");
        setResizable(false);
        // The owner is disabled at once; setVisible(false) turns it back on.
        owner.setEnabled(false);
        setLayout(new BorderLayout());
        // create content pane, layout and elements
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JPanel p2 = new JPanel();

        // the animation
        JLabel lab = new JLabel(new ImageIcon(ClassLoader.getSystemResource("pictures/clock.gif")));
        lab.setText("Please wait ...");
        // the progress bar
        JPanel p3 = new JPanel(new BorderLayout());
        progressbar = new JProgressBar();
        progressbar.setMinimum(0);
        // Starts indeterminate until setProgressStart gives the number of steps.
        progressbar.setIndeterminate(true);
        progressbar.setStringPainted(true);
        progressbar.setString("Collecting files ...");
        p3.add(progressbar);
        // add animation to layout
        CompUt.sizeComponent(lab, new Dimension(200, 50), true);
        p.add(lab);

        // the button
        bCancel = new JButton(new ImageIcon(ClassLoader.getSystemResource("pictures/stop.gif")));
        bCancel.setFocusPainted(false);
        bCancel.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        interrupt();
                    }
                });
        p2.add(bCancel);

        add(p3, BorderLayout.SOUTH);
        add(p, BorderLayout.NORTH);
        add(p2, BorderLayout.CENTER);
        pack();
        
        setLocationRelativeTo(owner);
    }
    
    /**
     * Owner input and the global key listener are off while the dialog is visible and come back
     * when it is hidden.
     */
    public void setVisible(boolean visible)
    {
        owner.setEnabled(!visible);
        DiffTool.getMainControl().setGlobalKeyListener(!visible);
        super.setVisible(visible);
    }

	/**
	 * Reset the progress bar and set max limit. Use this on each following
	 * processing step and init the max num of snippes to process.
	 * 
	 * @param max
	 */
    public void setProgressStart(int max)
    {
        // Switches to a determinate bar; the value passed to incProgress should stay between 0 and
        // max.
        progressbar.setIndeterminate(false);
        progressbar.setString("Analyzing files ...");
        progressbar.setMaximum(max);
    }

	/**
	 * Increase the progress bar
	 * 
	 * @param value
	 */
    public void incProgress(int value)
    {
        // Sets the absolute bar value; it does not add to the current one.
        progressbar.setValue(value);
        
    }

	/**
	 * Press button to interrupt operation
	 */
	public void interrupt()
	{
		// Only sets the flag; the running operation stops once it polls isInterrupted.
		bInterrupted = true;
	}

	/**
	 * @return true, if user interrupted the operation
	 */
	public boolean isInterrupted()
	{
		return bInterrupted;
	}
}
