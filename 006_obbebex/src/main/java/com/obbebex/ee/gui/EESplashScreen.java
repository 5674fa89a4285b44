/*
 * Shows a borderless startup window: a centred image with a task label and an indeterminate
 * progress bar, visible as soon as it is constructed. thanks() keeps it on screen until the
 * timeout has passed since the class was loaded, then hides and disposes it. The label and bar are
 * static, so setCurrentTask updates the most recently constructed splash.
 */
package com.obbebex.ee.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;

public class EESplashScreen extends JWindow {

	private static final Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
	/**
	 * Fixed when the class is initialised, not per instance, so the timeout counts from the
	 * class's first use.
	 */
	private static final long startTime = System.currentTimeMillis();	
	/**
	 * Holds the timeout duration in milliseconds passed to the constructor, not a point in time.
	 */
	private static long endTime = 0;
	private static JLabel fCurrentTask;
	private static JProgressBar fProgressBar;
	
	public EESplashScreen(long timeout) {
		setVisible(false);
		setLayout(new BorderLayout());
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new LineBorder(Color.BLACK));
		panel.setBorder(new BevelBorder(BevelBorder.RAISED));
		panel.add(new JLabel(new ImageIcon(ClassLoader.getSystemResource("pictures/splash.png"))), BorderLayout.CENTER);
		panel.add(createProgressBar(), BorderLayout.SOUTH);
		getContentPane().add(panel);
		pack();
		setLocation(getCenterOnScreenLocation(this));
		setVisible(true);
		endTime = timeout;
	}
	
	private Point getCenterOnScreenLocation(Component window) {
		// E.g. a 1920-wide screen and a 600-wide window give x = 660.
		return new Point((screenDimension.width - window.getWidth()) / 2, (screenDimension.height - window.getHeight()) / 2);
	}
	
	private Component createProgressBar() {
		JPanel jp = new JPanel(new BorderLayout());
		fCurrentTask = new JLabel("Initializing...");
		fProgressBar = new JProgressBar();
		fProgressBar.setIndeterminate(true);
		jp.add(fCurrentTask, BorderLayout.NORTH);
		jp.add(fProgressBar, BorderLayout.SOUTH);
		return jp;
	}
	
	public void setCurrentTask(String task) {
		fCurrentTask.setText(task);
	}
	
	public void thanks() {
		// This is the remaining display time: a 3000 ms timeout with thanks called 1200 ms after
		// class load sleeps 1800 ms; zero or less skips the wait.
		long elapsedTime = startTime + endTime - System.currentTimeMillis();
		if (elapsedTime > 0) {
			try {
				// Blocks the calling thread; an interrupt just ends the wait early, and the splash
				// still closes.
				Thread.sleep(elapsedTime);
			} catch (InterruptedException ex) {
			}
		}
		setVisible(false);
		dispose();
	}
}
