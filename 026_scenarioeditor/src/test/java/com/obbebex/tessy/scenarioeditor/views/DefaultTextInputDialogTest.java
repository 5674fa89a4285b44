/*
 * Opens the dialog modally on a parent shell. A runnable queued with asyncExec runs inside the
 * dialog's event loop; it types a step size and closes the dialog's shell, and open must then
 * return -1.
 */
package com.obbebex.tessy.scenarioeditor.views;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * The step size dialog closed by its title bar's close button after a step size was typed.
 */
public class DefaultTextInputDialogTest {

	@Test
	public void closingTheDialogByItsTitleBarGivesNoStepSize() {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		final Shell parent = new Shell(display);
		DefaultTextInputDialog dialog = new DefaultTextInputDialog(parent, "Change Time Step Size", "New Step Size:");
		display.asyncExec(new Runnable() {
			public void run() {
				// The dialog's shell is the parent's first child shell; the text field is the
				// second child of its second child composite.
				Shell shell = parent.getShells()[0];
				((Text) ((Composite) shell.getChildren()[1]).getChildren()[1]).setText("5");
				shell.close();
			}
		});
		// open blocks until the queued runnable has closed the shell.
		assertEquals(-1, dialog.open(0, 0));
		parent.dispose();
	}
}
