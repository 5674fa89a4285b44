package com.obbebex.uce.gui;

import com.obbebex.uce.model.Stubfunction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * StubfunctionEditor class.
 * Shows Stubfunctions on the stubfunction section page.
 * The head is shown in the top editor,
 * the body is shown in the bottom editor.
 */
public class StubfunctionEditor
	extends JSplitPane
	implements PropertyChangeListener
{
	/**
	 * This field is never read; the current stubfunction is kept in bodyDocument.
	 */
	private Stubfunction fStubfunction;	

	/** Displays the head of the stubfunction. */
	private Editor fHeadTextPane;

	/** Displays the body of the stubfunction. */
	private Editor fBodyTextPane;
	
	/** Preferences. */
	private Preferences fPreferences;

	/** The list of key bindings. */
	private HashMap keyBindings;

	/* The head document */	
	private final EditorDocument headDocument = new EditorDocument(1);
	/* The body document */
	private final EditorDocument bodyDocument = new EditorDocument(1);

	/**
	 * Creates a new StubfunctionEditor.
	 * 
	 * @param keyBindings List of key bindings for edit actions.
	 */
	public StubfunctionEditor(HashMap keyBindings)
	{
		// create a vertical SplitPane (the two components are stacked from top to bottom) 
		super(VERTICAL_SPLIT);		
		
		this.keyBindings = keyBindings;

		// get the editors			
		fHeadTextPane = UCEApplication.editor2;
		fBodyTextPane = UCEApplication.editor1;
		
		// display the editors
		setTopComponent(fHeadTextPane);
		setBottomComponent(fBodyTextPane);
		
		// read and set preferences
		fPreferences = UCEApplication.getPreferences().node("Stubfunctions");
		// Listens to its own property changes so that divider moves are stored in the preferences.
		addPropertyChangeListener(this);
	}


	/** StubfunctionEditor is not focusable. */
	public boolean isFocusable()
	{
		return false;
	}


	/** Fixes the divider location. */
	public void addNotify()
	{
		super.addNotify();
		fixDivider();
	}


	/** Fixes the divider location. */
	private void fixDivider()
	{
		// read preferences for divider position
		final int location = fPreferences.getInt("dividerLocation", 200);
		// The location is applied later so it happens after layout. If set during addNotify, the
		// sizing could still override it. The default is 200 pixels.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// set the divider
				setDividerLocation(location);
			}
		}
		);
	}


	/** 
	 * Returns the editor showing the body of the stubfunction.
	 *  
	 * @return body editor
	 */
	public Editor getEditor()
	{
		return fBodyTextPane;
	}


	/**
	 * Returns the shown Stubfunction with the body
	 * saved.
	 * 
	 * @return Current stubfunction, body saved.
	 */
	public Stubfunction getStubfunction()
	{
		// save edited text
		save();

		// return current stubfunction
		return bodyDocument.getStubFunction();
	}


	/** 
	 * Sets the shown Stubfunction.
	 * 
	 * @param stubfunction Stubfunction to show on this stubfunction page.
	 */
	public void setStubfunction(Stubfunction stubfunction)
	{
		// perhaps we're shown a different stubfunction, so save edited text
		save();
		
		// remove all listeners from the two text panes
		fHeadTextPane.removeAllListeners();
		fBodyTextPane.removeAllListeners();
					
		// set the stubfunction for the documents
		headDocument.setStubFunction( stubfunction, true);
		bodyDocument.setStubFunction( stubfunction, false);
		
		// update the components
		fHeadTextPane.displayDocument(keyBindings, headDocument.dataKey, 
			1, 1, true, headDocument);
		fBodyTextPane.displayDocument(keyBindings, bodyDocument.dataKey, 
			1, 1, false, bodyDocument);
		// Loading the new text counts as an edit, so the modified flag is cleared afterwards.
		fBodyTextPane.clearModified();
		setTopComponent(fHeadTextPane);
		setBottomComponent(fBodyTextPane);
		
		// fix divider
		fixDivider();
	}


	/**
	 * Save the body of the current Stubfunction.
	 */
	public void save()
	{
		// Nothing is written before any stubfunction is set. Read errors are ignored, which leaves
		// the old body in place.
		if (null != bodyDocument.getStubFunction()) {
			bodyDocument.savePEObject();
			try {
				String body = bodyDocument.getText(0, bodyDocument.getLength());
				bodyDocument.getStubFunction().setBody(body);
			} catch (Exception e) {
			}
		}
		fBodyTextPane.clearModified();
	}


	/**
	 * Writes the divider location into the preferences
	 * when it has changed.
	 *  
	 */
	public void propertyChange(PropertyChangeEvent event)
	{
		// Has the divider location moved?
		if (event.getPropertyName().equals("dividerLocation"))
		{
			// save divider location
			fPreferences.putInt("dividerLocation", getDividerLocation());
		}
	}
}
