/*
 * Asks the user for a positive whole number in a modal shell that shows a fixed warning about
 * converting all scenarios, a caller-supplied question label, a single-line text field and
 * Ok/Cancel buttons. The constructor builds every widget at once, so getBounds can be used for
 * positioning before open is called. While the user types, a Modify listener parses the text into
 * the shared value field and enables Ok only for numbers above zero. Ok or Enter closes the shell
 * and keeps the value. Cancel, Escape or closing the window clear it. open then returns the
 * number, or -1 when it was cleared.
 */
package com.obbebex.tessy.scenarioeditor.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class DefaultTextInputDialog extends Dialog 
{
	
	private Shell shell;
	/**
	 * Holds the last text that parsed as an Integer; null means the dialog was cancelled, and open
	 * turns that into -1.
	 */
	private Integer value;
	private String title;
	private String question;
	private Label info;
	
	public DefaultTextInputDialog(Shell parent, String title, String message)
	{
		super(parent);
		this.title = title;
		this.question = message;
		// Widgets are built here rather than in open, so the shell exists and has a packed size
		// before a caller asks for its bounds.
		create();
	}

	public void create()
	{
		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
		shell.setText(title);
		shell.setImage(null); // Kein Default-Icon im Shell-Header
		shell.setLayout(new GridLayout(1, true));
		 
		Composite warningDialog = new Composite(shell, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 20;
		warningDialog.setLayout(layout);
		Display display = shell.getDisplay();
		Image warning = display.getSystemImage(SWT.ICON_WARNING);
		
		Label warningImage = new Label(warningDialog, SWT.NONE);
		warningImage.setImage(warning);
		
		info = new Label(warningDialog, SWT.NONE);
		info.setText("Changing the step size will cause a conversion of all scenarios.\nTime step entries may need to be adjusted to the new time base.\n Such changes are not reversible.");
		warningDialog.pack();
		
		Composite inner = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		inner.setLayout(new GridLayout(2, false));
		inner.setLayoutData(gridData);
		
		Label label = new Label(inner,SWT.NONE);
		label.setText(question);
		
		final Text text = new Text(inner, SWT.SINGLE | SWT.BORDER);
		
		Composite buttons = new Composite(shell,SWT.NONE);
		GridLayout buttonsLayout = new GridLayout(2, false);
		buttonsLayout.horizontalSpacing = 15;
		buttons.setLayout(buttonsLayout);
		gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		buttons.setLayoutData(gridData);
		final Button buttonOK  =  new Button(buttons, SWT.PUSH);
		buttonOK.setText("  Ok  ");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		buttonOK.setLayoutData(gridData);
		
		final Button cancelButton  = new Button(buttons, SWT.PUSH);
		cancelButton.setText("Cancel");

		text.addKeyListener(new KeyListener(){

			public void keyPressed(KeyEvent e)
			{
			}

			public void keyReleased(KeyEvent event)
			{
				// Enter only closes when Ok is enabled, so a non-positive or unparsable entry
				// cannot be confirmed from the keyboard; value is left as set by the Modify
				// listener.
				if (event.keyCode == '\r' && buttonOK.isEnabled())
				{
					shell.dispose();
				}
				else
				{
					if (event.keyCode == '\u001b') // Escape key
					{
						value = null;
						shell.dispose();
					}
				}		
			}		
		});
		
		text.addListener(SWT.Modify,new Listener(){
			public void handleEvent(Event event)
			{
				try{
					// For "abc" the constructor throws before the assignment, so value keeps its
					// previous number, but Ok is disabled.
					value = new Integer(text.getText());
					// "0" or "-3" parse but leave Ok disabled, since only numbers above zero may
					// be confirmed.
					if (value.intValue() > 0)
					{
						buttonOK.setEnabled(true);
					}
					else
					{
						buttonOK.setEnabled(false);
					}
				}catch(Exception ex)
				{
					buttonOK.setEnabled(false);
				}
			}
		});
		
		buttonOK.setSize(cancelButton.getSize());
		buttonOK.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event)
			{
				shell.dispose();
				// value kommt aus Text Modify !!
			}
		});
		
		cancelButton.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event)
			{
				value = null;
				shell.dispose();
			}			
		});
		
		shell.addListener(SWT.Traverse,new Listener(){
			public void handleEvent(Event event)
			{
				if (event.detail == SWT.TRAVERSE_ESCAPE)
				{
					// Cancelling the Escape traversal stops SWT from closing the shell itself; the
					// key listener on the text field handles Escape instead and clears value.
					event.doit = false;
				}
			}
		});
		
		shell.addListener(SWT.Close, new Listener(){
			public void handleEvent(Event event)
			{
				// Runs when the window's close box is used, so closing that way counts as a
				// cancel.
				value = null;
			}
		});
		
		// Setting empty text fires the Modify listener; "" fails to parse, so Ok starts out
		// disabled.
		text.setText(""); //$NON-NLS-1$
		shell.pack();
		buttonOK.setSize(cancelButton.getSize());
	}	
	
	public Rectangle getBounds(){
		return shell.getBounds();
	}
	
	public int openCenteredInControl(Control parent)
	{
		Rectangle parentBounds= parent.getBounds();
		Rectangle bounds= getBounds();

		// Offset of the dialog relative to the parent, e.g. parent 400 wide and dialog 200 wide
		// gives x = 100, which toDisplay turns into screen coordinates.
		int x= parentBounds.width / 2 - bounds.width / 2;
		int y= parentBounds.height / 2 - bounds.height / 2;

		Point pos = parent.toDisplay(x, y);
		return open(pos.x, pos.y);

	}
	
	public int openCenteredInShell()
	{
		// Centres against the active workbench window's size rather than a given control.
		Rectangle parentBounds= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getBounds();
		Rectangle bounds= getBounds();
		
		int x= parentBounds.width / 2 - bounds.width / 2;
		int y= parentBounds.height / 2 - bounds.height / 2;

		Point pos = shell.toDisplay(x, y);
		return open(pos.x, pos.y);

	}
	
	private void waitForInput()
	{
		Display display = getParent().getDisplay();
		// Runs a nested SWT event loop that blocks the caller until one of the handlers disposes
		// the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}				
		}
	}
	
	public int open(int x, int y)
	{
		int retVal = -1;
		shell.setLocation(x, y);
		shell.open();
		waitForInput();
		if (null != value)
		{
			retVal = value;
		}
		return retVal;
	}
}
