package com.obbebex.uce.gui;

import com.obbebex.uce.event.EditorChangeEvent;
import com.obbebex.uce.event.EditorChangeListener;
import com.obbebex.uce.event.ObjectChangeEvent;
import com.obbebex.uce.event.TextChangeListener;
import com.obbebex.uce.model.TestObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A <code>JTabbedPane</code> holding the declarations and definitions editors,
 * with several overridden methods.
 */
public class UCEDeclarationPane extends JTabbedPane
	implements UCEEditorPane, ChangeListener,
		TextChangeListener
{

	// =======================================================================
	// variables
	// =======================================================================

	/**
	 "This" reference.
	 */
	final static UCEDeclarationPane THIS = new UCEDeclarationPane();

	/**
	 * Tab indices: the Declarations tab is added first and so sits at index 0, Definitions at
	 * index 1. Reordering the addTab calls breaks every comparison against these constants.
	 */
	public static final int DECLARATIONS = 0;
	public static final int DEFINITIONS = 1;

	/**
	 * Static and replaced on every displayDocument call. They are null until that first call, so
	 * clearAll, save and performNodeChange must not run before it.
	 */
	static DeclarationDefinitionEditor fDeclarationsEditor;
	static DeclarationDefinitionEditor fDefinitionsEditor;

	private Set fTextChangeListeners = new HashSet();
	private Set fEditorChangeListeners = new HashSet();

	private boolean fForwardEvent = true;

	// =======================================================================
	// methods
	// =======================================================================



	/**
	 Constructs a <code>UCEDeclarationPane</code> object with the tabs on top.
	 */
	private UCEDeclarationPane()
	{
		super(JTabbedPane.TOP);

	}  // UCEDeclarationPane


	public static final void displayDocument(
		TestObject   node,
		HashMap      map)
	{
		
		
		// The editor kind passed here is 1 or 2, not the tab constants 0 and 1. The two numberings
		// are separate.
		fDeclarationsEditor = new DeclarationDefinitionEditor(node,
				1, map);

		fDefinitionsEditor = new DeclarationDefinitionEditor(node,
				2, map);

		// Add the tabs before registering this pane as change listener. Otherwise adding the first
		// tab would fire stateChanged while fDefinitionsEditor is not yet on a tab.
		THIS.addTab("Declarations",  fDeclarationsEditor);
		THIS.addTab("Definitions", fDefinitionsEditor);

		fDeclarationsEditor.addTextChangeListener(THIS);
		fDefinitionsEditor.addTextChangeListener(THIS);

		// Accepted by the addChangeListener override only because the argument is THIS. Any other
		// non-look-and-feel listener throws.
		THIS.addChangeListener(THIS);
	}


	/**
	 Called when the node has changed. Refreshes the given editor.
	 */
	protected static void performNodeChange(int editor)
	{
		
		if (DECLARATIONS == editor)
		{
			fDeclarationsEditor.refreshAndEmbedEditors();
		}
		else if (DEFINITIONS == editor)
		{
			fDefinitionsEditor.refreshAndEmbedEditors();
		}
	}  // performNodeChange


	// -----------------------------------------------------------------------
	// JTabbedPane methods
	// -----------------------------------------------------------------------

	/**
	 Overridden method throws an exception unless the listener is this pane
	 or a look-and-feel listener.
	 @throws RuntimeException for any other listener
	 */
	public void addChangeListener(ChangeListener l)
	{
		// The only non-look-and-feel listener allowed is the singleton itself. Other code must use
		// addEditorChangeListener, which reports the selected index instead of a raw ChangeEvent.
		if (l == THIS)
		{
			super.addChangeListener(l);
		}
		else if (l.getClass().toString().indexOf("javax.swing.plaf.") != -1)
		{
			super.addChangeListener(l);
		}
		else
		{
			throw new RuntimeException("Don't use 'addChangeListener' directly.");
		}
	}  // addChangeListener


	/**
	 Overridden method throws an exception unless the listener is a
	 look-and-feel listener.
	 @throws RuntimeException for any other listener
	 */
	public void removeChangeListener(ChangeListener l)
	{
		// This pane itself cannot be removed: THIS does not match the look-and-feel test and
		// throws like any other listener.
		if (l.getClass().toString().indexOf("javax.swing.plaf.") != -1)
		{
			super.removeChangeListener(l);
		}
		else
		{
			throw new RuntimeException("Don't use 'removeChangeListener' directly.");
		}
	}  // removeChangeListener


	public static void addEditorChangeListener(EditorChangeListener listener)
	{
		// Listener sets are HashSets, so adding the same listener twice keeps one entry, and
		// notification order is unspecified.
		THIS.fEditorChangeListeners.add(listener);
	}  // addEditorChangeListener


	public static void removeEditorChangeListener(EditorChangeListener listener)
	{
		THIS.fEditorChangeListeners.remove(listener);
	}  // removeEditorChangeListener


	public static void addTextChangeListener(TextChangeListener listener)
	{
		THIS.fTextChangeListeners.add(listener);
	}  // addTextChangeListener


	public static void removeTextChangeListener(TextChangeListener listener)
	{
		THIS.fTextChangeListeners.remove(listener);
	}  // removeTextChangeListener


	// -----------------------------------------------------------------------
	// JComponent methods
	// -----------------------------------------------------------------------

	/**
	 We don't want to focus the pane.
	 */
	public boolean isFocusable()
	{
		return false;
	}  // isFocusable


	// -----------------------------------------------------------------------
	// getter/setter methods
	// -----------------------------------------------------------------------

	public int getSelectedEditor()
	{
		return getSelectedIndex();
	}  // getSelectedEditor


	/**
	 Selects the given editor without forwarding the change event.
	 */
	public static void setSelectedEditor(int index)
	{
		// Selecting the already selected tab fires no ChangeEvent. stateChanged would never reset
		// the flag, so the flag is set only when the index really changes.
		if (index != THIS.getSelectedIndex())
		{
			// Cleared just before the selection so the resulting stateChanged skips the editor
			// change listeners. stateChanged sets it back to true in its finally block.
			THIS.fForwardEvent = false;
			THIS.setSelectedIndex(index);
		}
		else
		{
			// No tab change happens here, so the button is refreshed directly instead of through
			// stateChanged.
			THIS.updateButton();
		}
	}  // setSelectedEditor


	// -----------------------------------------------------------------------
	// UCEEditorPane methods
	// -----------------------------------------------------------------------

	public final void clearAll()
	{
		fDeclarationsEditor.getEditor().setText("");
		fDefinitionsEditor.getEditor().setText("");
	}  // clearAll


    /**
     * Save the declarations and definitions editors.
     */
    static void save()
    {
    	fDeclarationsEditor.save();
    	fDefinitionsEditor.save();

    }  // save

    static void showGeneratedCode(boolean show)
    {
  		fDeclarationsEditor.showGeneratedCode(show);
    }
    //=========================================================================
    //== Implementation of the method in UCEEditorPane
    //=========================================================================

    public Editor getEditorComponent()
    {
    	// Returns null while no tab is selected (index -1). Callers below check for that before
    	// using the editor.
    	if (DECLARATIONS==getSelectedIndex())
    		return fDeclarationsEditor.getEditor();
    	if (DEFINITIONS==getSelectedIndex())
    		return fDefinitionsEditor.getEditor();
    	return null;
    }  // getEditorComponent


    public void copy()
    {
        if (getEditorComponent() != null)
        {
            getEditorComponent().copy();
        }
    }  // copy


    public void cut()
    {
        if (getEditorComponent() != null)
        {
            getEditorComponent().cut();
        }
    }  // cut


    public void paste()
    {
        if (getEditorComponent() != null)
        {
            getEditorComponent().paste();
        }
    }  // paste


    public boolean hasSelection()
    {
        if (getEditorComponent() == null)
        {
            return false;
        }
        else
        {
            // A null selection and an empty selection both count as no selection.
            String selected = getEditorComponent().getSelectedText();

            if (selected == null)
            {
                return false;
            }
            else
            {
                return selected.length() > 0;
            }
        }
    }  // hasSelection


    public boolean hasGeneratedCode()
    {
        // Only the Declarations tab at index 0 shows generated code. This matches
        // showGeneratedCode, which touches only the declarations editor.
        return 0 == getSelectedIndex();
    }  // hasGeneratedCode


    public boolean hasSpecificCode()
    {
    	return true;
    }  // hasSpecificCode


    public void setSpecificCode(boolean specific)
    {
    	if (DECLARATIONS==getSelectedIndex())
    		fDeclarationsEditor.setSpecificCode(specific);
    	else
    		if (DEFINITIONS==getSelectedIndex())
        		fDefinitionsEditor.setSpecificCode(specific);

    }  // setSpecificCode


    //=========================================================================
    //==  The implementation of methods from the TextChangeListener interface
    //=========================================================================

    /**
     * Usercode has been added to prolog.
     */
	public void prologAdded(ObjectChangeEvent evt)
	{
	}  // prologAdded

	/**
	 * Usercode has been removed from prolog.
	 */
	public void prologRemoved(ObjectChangeEvent evt)
	{
	}  // prologRemoved

    /**
     * Usercode has been added to epilog.
     */
	public void epilogAdded(ObjectChangeEvent evt)
	{
	}  // epilogAdded


	/**
	 * Usercode has been removed from epilog.
	 */
	public void epilogRemoved(ObjectChangeEvent evt)
	{
	}  // epilogRemoved

    /**
     * Usercode has been added to decaration.
     */
	public void declarationAdded(ObjectChangeEvent evt)
	{
    	// Each TextChangeListener callback from the two editors is passed on unchanged to every
    	// registered listener. The prolog and epilog callbacks above are dropped.
    	if (!fTextChangeListeners.isEmpty())
		{
			for (Iterator i=fTextChangeListeners.iterator(); i.hasNext( );)

    			((TextChangeListener)i.next()).declarationAdded(evt);
		}
	}  // declarationAdded


	/**
	 * Usercode has been removed from declaration.
	 */
	public void declarationRemoved(ObjectChangeEvent evt)
	{
    	if (!fTextChangeListeners.isEmpty())
		{
			for (Iterator i=fTextChangeListeners.iterator(); i.hasNext(); )

    			((TextChangeListener)i.next()).declarationRemoved(evt);
		}
	}  // declarationRemoved

    /**
     * Usercode has been added to definition.
     */
	public void definitionAdded(ObjectChangeEvent evt)
	{
    	if (!fTextChangeListeners.isEmpty())
		{
			for (Iterator i=fTextChangeListeners.iterator(); i.hasNext(); )

    			((TextChangeListener)i.next()).definitionAdded(evt);
		}
	} // definitionAdded

	/**
	 * Usercode has been removed from definition.
	 */
	public void definitionRemoved(ObjectChangeEvent evt)
	{
    	if (!fTextChangeListeners.isEmpty())
		{
			for (Iterator i=fTextChangeListeners.iterator(); i.hasNext(); )

    			((TextChangeListener)i.next()).definitionRemoved(evt);
		}
	}  // definitionRemoved

    //=========================================================================
    //== The implementation of methods from the ChangeListener interface
    //=========================================================================

	/**
	 Forwards a tab change to the editor change listeners unless it was
	 caused by <code>setSelectedEditor</code>.
	 */
	public void stateChanged(ChangeEvent evt)
	{
		// The finally block restores forwarding even if a listener throws. Without it, one failure
		// would silence every later tab change.
		try
		{
			if (fForwardEvent)
			{
				fireEditorChangeEvents();
			}

			updateButton();
		}
		finally
		{
			fForwardEvent = true;
		}
	}  // stateChanged


	private void fireEditorChangeEvents()
	{
		if (!fEditorChangeListeners.isEmpty())
		{
			// The event carries the new tab index: 0 for Declarations, 1 for Definitions.
			EditorChangeEvent evt = new EditorChangeEvent(this, getSelectedIndex());

			for (Iterator i=fEditorChangeListeners.iterator(); i.hasNext(); )
			{
				((EditorChangeListener)i.next()).editorChanged(evt);
			}
		}
	}  // fireEditorChangeEvents


	/**
	 Updates the "show specific code" tool bar button: pressed or not.
	 Runs later on the event dispatch thread.
	 */
	private void updateButton()
	{
		// Deferred so the button reads the selection and document after the current event is fully
		// processed.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					boolean isSpecific = false;

					if (DECLARATIONS == getSelectedIndex())
					{
						isSpecific = ((EditorDocument)fDeclarationsEditor.getEditor().getDocument()).isSpecific();
					}
					else if (DEFINITIONS == getSelectedIndex())
					{
						isSpecific = ((EditorDocument)fDefinitionsEditor.getEditor().getDocument()).isSpecific();
					}


					// Any exception, such as a document that is not an EditorDocument or a button
					// not yet registered, is swallowed. The button then keeps its previous state.
					UCEAction.getToolBarButton("CMD_EDIT_SPECIFIC").setSelected(isSpecific);
				}
				catch (Exception x)
				{
				}
			}
		});
	}  // updateButton



}  // UCEDeclarationPane
