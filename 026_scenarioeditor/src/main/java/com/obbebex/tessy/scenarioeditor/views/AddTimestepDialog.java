package com.obbebex.tessy.scenarioeditor.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddTimestepDialog extends Dialog {
	private Integer value;
	private Shell shell;
	private String title;
	private String question;

	public AddTimestepDialog(Shell parent, String title, String question) {
		super(parent);
		this.title = title;
		this.question = question;
		create();
	}

	private void create() {
		final Shell parent = getParent();
		shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setImage(null);
		
		final GridLayout layout = new GridLayout(2, true);
		shell.setLayout(layout);

		Label label = new Label(shell, SWT.NONE);
		label.setText(question);

		final Text text = new Text(shell, SWT.SINGLE | SWT.BORDER);

		final Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText("  Ok  ");
		final GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		okButton.setLayoutData(data);

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText("Cancel");

		text.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {

			}

			public void keyReleased(KeyEvent e) {
				// Enter closes the dialog only while OK is enabled, that is while the text holds a
				// non-negative integer.
				if (e.keyCode == SWT.CR && okButton.isEnabled()) {
					shell.dispose();
				} else if (e.keyCode == SWT.ESC) {
					// If the Escape key is pressed, return null
					value = null;
					shell.dispose();
				}
			}
		});

		/*
		 * Only enable the 'OK' button for a non-negative integer input
		 */
		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {

				try {
					// Every modify event overwrites value, so after an unparsable edit value keeps
					// the last parsed number even though OK is disabled.
					value = new Integer(text.getText());
					if (value >= 0) {
						okButton.setEnabled(true);
					} else {
						okButton.setEnabled(false);
					}
				} catch (Exception ex) {
					okButton.setEnabled(false);
				}

			}
		});

		/*
		 * The 'OK' button was pressed, so keep the entered value and
		 * dispose of the shell.
		 */
		okButton.setSize(cancelButton.getSize());
		okButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				shell.dispose();
			}
		});

		/*
		 * The 'Cancel' button was pressed, so dispose of the shell and return a
		 * null value.
		 */
		cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				value = null;
				shell.dispose();
			}
		});

		/*
		 * Suppress the default escape traversal of the shell; the key
		 * listener of the text handles the Escape key.
		 */
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					e.doit = false;
				}
			}
		});

		// Setting the empty text fires the modify listener once, so OK starts out disabled.
		text.setText("");
		shell.pack();
	}

	public Rectangle getBounds() {
		return shell.getBounds();
	}

	/**
	 * Opens the dialog centered in the given control and returns the input.
	 */
	public int openCenteredInControl(Control ctrl) {
		Rectangle r = ctrl.getBounds();
		Rectangle sr = getBounds();

		/* Determine the center of the given bounds */
		int x = (r.width / 2) - (sr.width / 2);
		int y = (r.height / 2) - (sr.height / 2);
		Point p = ctrl.toDisplay(x, y);
		return open(p.x, p.y);
	}

	/**
	 * Wait for input from the user.
	 */
	private void waitForInput() {
		Display display = getParent().getDisplay();
		// Runs a nested event loop, so open blocks until one of the listeners disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Opens the dialog and returns the input.
	 */
	public int open(int x, int y) {
		// Returns -1 on cancel or Escape, which cannot clash with an accepted entry because only
		// non-negative values enable OK.
		int value = -1;
		shell.setLocation(x, y);
		shell.open();
		waitForInput();
		if (this.value != null) {
			value = this.value.intValue();
		}
		return value;
	}

}
