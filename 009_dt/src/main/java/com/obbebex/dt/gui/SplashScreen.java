/*
 * Shows an always-on-top window holding an image loaded from the class path, with a task label and
 * an indeterminate progress bar beneath it, centered on the screen. The constructor records when
 * the minimum display time ends. setCurrentTask updates the label while startup work runs, and
 * thanks waits out whatever part of that time is left before disposing of the window.
 */
package com.obbebex.dt.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class SplashScreen extends JWindow
{

	private static final long serialVersionUID = 1L;
	private static final Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
	private static long endTime = 0;
	
	private static JLabel fCurrentTask;
	private static JProgressBar fProgressBar;

	public SplashScreen(long showTime)
	{
		this.setVisible(false);
		this.setLayout(new BorderLayout());
		
		this.getContentPane().add(new JLabel(new ImageIcon(ClassLoader.getSystemResource("pictures/splash.png"))));
		this.getContentPane().add(createProgressBar(),BorderLayout.SOUTH);
		this.pack();
		
		this.setLocation(this.getCenterOnScreenLocation(this));
		this.setVisible(true);
		this.setAlwaysOnTop(true);
		
		endTime = System.currentTimeMillis()+showTime;
	}

	private Point getCenterOnScreenLocation(Component component)
	{
		// For a 1920x1080 screen and a 400x300 window this gives (760, 390); it relies on pack
		// having already set the window's size, which is why pack runs before setLocation in the
		// constructor.
		return new Point((screenDimension.width - component.getWidth()) / 2, (screenDimension.height - component.getHeight()) / 2);
	}

	
	private Component createProgressBar()
	{
		JPanel panel = new JPanel(new BorderLayout());
		fCurrentTask = new JLabel("Initializing...");
		fProgressBar = new JProgressBar();
		fProgressBar.setIndeterminate(true);
        
		panel.add(fProgressBar, BorderLayout.CENTER);
		panel.add(fCurrentTask, BorderLayout.NORTH);
		
		return panel;
	}

	public void setCurrentTask(String task)
	{
		fCurrentTask.setText(task);
	}

	/**
	 * Keeps the splash visible until the requested show time has passed, then closes it.
	 */
	public void thanks()
	{
		// With a show time of 3000 ms and thanks called 1000 ms after construction, this sleeps
		// about 2000 ms; at or past 3000 ms it closes at once, and an interrupt cuts the wait
		// short but still closes the window.
		long remainingTime = endTime - System.currentTimeMillis(); 
		if (remainingTime > 0)
		{
			try
			{
				Thread.sleep(remainingTime);
			} catch (InterruptedException e){}
		}
		this.setVisible(false);
		this.dispose();
	}
}
