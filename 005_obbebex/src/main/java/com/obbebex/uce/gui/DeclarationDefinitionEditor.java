/*
 * Shows a test object's declarations or definitions, chosen by the mode, as two documents:
 * generated text in the top pane and user text in the bottom pane. The two Editor components are
 * shared application-wide instances, so each refresh first clears their object-change listeners,
 * points them at this panel's documents and registers this panel again. Switching test objects
 * goes through setTestObject, which saves the text of the previous object before loading the new
 * one. User edits arrive in objectChanged, are written back into the test object while the code is
 * specific or empty, and are passed on to TextChangeListeners. The divider position is kept per
 * mode in a Preferences node.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.event.ObjectChangeEvent;
import com.obbebex.uce.event.ObjectChangeListener;
import com.obbebex.uce.event.TextChangeListener;
import com.obbebex.uce.model.TestObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/** Panel for the tabs of same name. Shows the preview pane and embeds the code editor. 
 *  Sets the editor's document.
 */
public class DeclarationDefinitionEditor extends JSplitPane implements PropertyChangeListener, ObjectChangeListener {

    /**
     * Mode values; fMode is compared to them with ==, so a mode must be exactly one of them, and
     * any other value makes setCode and getCode throw.
     */
    public static final int DECLARATION = 0x01;
    public static final int DEFINITION = 0x02;

    private Editor generatedTextEditor;
    private Editor userTextEditor;
    private int fMode;
    /**
     * Listeners notified from objectChanged; a HashSet, so adding the same listener twice
     * registers it once and the call order is unspecified.
     */
    private Set fTextChangeListeners;
	private Preferences fPreferences;
	/**
	 * Whether the current test object's code is specific; passed as the specific flag whenever
	 * text is written back through setCode.
	 */
	private boolean fSpecific = false;
	/**
	 * Cleared by setSpecificCode while it reloads the documents, so objectChanged ignores the
	 * edits that reloading causes.
	 */
	private boolean fForwardEvents = true;

    /**
     * Owned by this panel, unlike the editors, which are shared; both are built without a data
     * key.
     */
    private final EditorDocument generatedTextDocument = new EditorDocument();
    private final EditorDocument userTextDocument = new EditorDocument();
    private HashMap keyBindings;
    
    public DeclarationDefinitionEditor(TestObject to, int mode, HashMap keyBindings) {
        super(JSplitPane.VERTICAL_SPLIT);

        this.keyBindings = keyBindings;
        fMode = mode;
        fTextChangeListeners = new HashSet();

        // Declaration mode stores under "Declarations", any other mode under "Definitions".
        if (DECLARATION == fMode) {
			fPreferences = UCEApplication.getPreferences().node("Declarations");
		} else {
			fPreferences = UCEApplication.getPreferences().node("Definitions");
		}

        
    	// Both editors are static shared instances, so embedding them here removes them from
    	// whatever container held them before.
    	generatedTextEditor = UCEApplication.editor2;
    	userTextEditor = UCEApplication.editor1;
        setBottomComponent(userTextEditor);
        
        // At this point userTextDocument has no test object yet, so the save() inside
        // setTestObject does nothing.
        setTestObject(to);

        // Refreshed again and marked unmodified so that loading the initial text does not count as
        // a user change.
        refreshGeneratedTextEditor();
        refreshUserTextEditor();
        
        generatedTextDocument.clearModified();
        userTextDocument.clearModified();
    }

    /**
     * Builds the pane for the current documents: generated text goes on top only when it is
     * specific and non-empty, otherwise the top pane is removed; the user editor is always put
     * back at the bottom.
     */
    public void refreshAndEmbedEditors() {
        refreshGeneratedTextEditor();
        refreshUserTextEditor();

        // refreshed a second time on purpose
        refreshGeneratedTextEditor();
        refreshUserTextEditor();

        // Example: specific generated code of length 120 shows the top pane; specific but empty,
        // or non-specific, code hides it.
        if (generatedTextDocument.isSpecific() && generatedTextDocument.getLength() > 0) {
            setTopComponent(generatedTextEditor);
        } else {
            setTopComponent(null);
        }

        // Re-adding moves the shared editor here even if another container currently holds it,
        // since a Swing component has a single parent.
        setBottomComponent(UCEApplication.editor1);
        setupDivider();
    }

    /**
     * Skipped entirely when the generated document is empty, so the shared editor keeps its
     * previous document and listeners.
     */
    private void refreshGeneratedTextEditor()  {
        if (generatedTextDocument.getLength() > 0) {
            // Clears listeners registered by other panels so their objectChanged is not called for
            // edits made here.
            generatedTextEditor.removeAllListeners();
            generatedTextEditor.displayDocument(keyBindings, 0, 2, 1, true, generatedTextDocument);
            generatedTextEditor.setCaretPosition(0);
            //clean up tokenmarker-detritus...
            generatedTextEditor.getDocument().tokenizeLines();
            generatedTextEditor.repaint();
            generatedTextEditor.addObjectChangeListener(this);
        }
    }

    /**
     * Unlike the generated editor, always refreshed, even with an empty document; fMode is passed
     * through as the object type.
     */
    private void refreshUserTextEditor()  {
        userTextEditor.removeAllListeners();
        userTextEditor.displayDocument(keyBindings, 3, fMode, 1, false, userTextDocument);
        userTextEditor.setCaretPosition(0);
        userTextEditor.repaint();
        userTextEditor.addObjectChangeListener(this);
    }

    /**
     * The split pane itself takes no focus, leaving it to the embedded editors.
     */
    public boolean isFocusable() {
        return false;
    }

    /**
     * Runs when the pane joins a displayable hierarchy; the stored divider position is restored
     * only if a top pane exists.
     */
    public void addNotify() {
        super.addNotify();
        if (null != getTopComponent()) {
            setupDivider();
        }
    }
    
    private void setupDivider() {
        // Read now but applied later: invokeLater runs after the events already queued on the
        // event thread. Without a stored value the default is 200.
        final int location = fPreferences.getInt("dividerLocation", 200);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setDividerLocation(location);
            }
        });
    }


    public Editor getEditor() {
        return userTextEditor;
    }
    
    /** Adds a listener which will be notified when declarations / definitions are added or removed */
    public void addTextChangeListener(TextChangeListener l) {
        fTextChangeListeners.add(l);
    }
    
    public void removeTextChangeListener(TextChangeListener l) {
        fTextChangeListeners.remove(l);
    }

    /**
     * Order matters: save() writes the current text into the previous test object before the
     * documents switch; saving later would store the old text into the new object. fSpecific is
     * then recomputed for the new object and given to both documents.
     */
    public void setTestObject(TestObject to) {
        save();

		fSpecific = hasSpecificCode(to);
        
        userTextDocument.setTestObject(fMode, to, false, fSpecific);
        generatedTextDocument.setTestObject(fMode, to, true, fSpecific);

        refreshAndEmbedEditors();
        // showGeneratedCode(true) only restores the divider; the top pane itself was set or
        // removed by refreshAndEmbedEditors.
        if (generatedTextEditor.getText().length() > 0) {
            showGeneratedCode(true);
        } else {
            showGeneratedCode(false);
        }
    }

    
    /**
     * Specific code exists when the non-generated, specific text for the mode is non-empty; a null
     * test object or an unknown mode gives false.
     */
    public boolean hasSpecificCode(TestObject to) {
        if (to == null) return false;
        if (DECLARATION == fMode) {
		    return to.getDeclarations(false, true).length() > 0;
	    } else if (DEFINITION == fMode) {
		   return to.getDefinitions(false, true).length() > 0;
	    }
        return false;
    }    
    
    public boolean hasSpecificCode() {
        return hasSpecificCode(userTextDocument.getTestObject());
    }    
    
    public boolean isSpecificCode() {
        return userTextDocument.isSpecific();
    }
    
    /**
     * Switches the current test object between specific and shared code. Turning it on saves the
     * current text with the old flag, then reloads both documents as specific and empties them;
     * turning it off erases the specific code first. Events are suppressed throughout and
     * re-enabled in finally even if a step throws.
     */
    public void setSpecificCode(boolean flag) {
        try {
            fForwardEvents = false;
            if (flag) {
                save();
            } else {
                setCode("", true);
            }
            
            // setSpecificDeclarationOrDefinition is used because setTestObject returns early when
            // given the test object already loaded.
            userTextDocument.setSpecificDeclarationOrDefinition(false, flag);
            generatedTextDocument.setSpecificDeclarationOrDefinition(true, flag);
          
            refreshAndEmbedEditors();

    		if (flag) {
                try {
                    // Errors from clearing the documents are ignored, so the remaining steps still
                    // run.
                    userTextDocument.remove(0, userTextDocument.getLength());
                    generatedTextDocument.remove(0, generatedTextDocument.getLength());
                } catch (Exception x) {
				}
            }
            
            // Marks the user code document changed even when no text was edited.
            UCEFrame.getUsercodeDocument().setModified();
            
            // Set last, so the save() above still used the previous flag.
            fSpecific = flag;
        } finally {
            fForwardEvents = true;
        }
    }

    /**
     * Writes the user document into the test object under the current specific flag; with no test
     * object nothing happens, and a location error is only printed.
     */
    public void save() {
        if (null != userTextDocument.getTestObject()) {
            try {
                userTextDocument.savePEObject();
                if (userTextDocument.getLength() == 0) {
                    setCode("", fSpecific);
                } else {
                    setCode(userTextDocument.getText(0, userTextDocument.getLength()), fSpecific);
                }
            } catch (BadLocationException x) {
				x.printStackTrace();
			}
        }
    }
   
    /**
     * Only false changes the layout, by removing the top pane.
     */
    public void showGeneratedCode(boolean flag) {
        if (flag) {
            setupDivider();
        } else {
            setTopComponent(null);
        }
    }

    /**
     * Stores code for the mode; throws when no test object is loaded or the mode is neither
     * constant.
     */
    private void setCode(String code, boolean specific) {
        if (null == userTextDocument.getTestObject()) {
            throw new RuntimeException("No testobject.");
        }
        
        if (DECLARATION == fMode) {
            userTextDocument.getTestObject().setDeclarations(code, specific);
        } else if (DEFINITION == fMode) {
            userTextDocument.getTestObject().setDefinitions(code, specific);
        } else {
            throw new RuntimeException("Invalid mode.");
        }
    }
    
    /**
     * Read counterpart of setCode with the same checks.
     */
    private String getCode(boolean generated, boolean specific) {
        if (null == userTextDocument.getTestObject()) {
            throw new RuntimeException("No testobject.");
        }
        
        if (DECLARATION == fMode) {
            return userTextDocument.getTestObject().getDeclarations(generated, specific);
        } else if (DEFINITION == fMode) {
            return userTextDocument.getTestObject().getDefinitions(generated, specific);
        } else {
            throw new RuntimeException("Invalid mode.");
        }
    }
    
    /** Called when the user edits the generated or user code */
    public void objectChanged(final ObjectChangeEvent evt) {
        // Edits caused by setSpecificCode are dropped here.
        if (!fForwardEvents) {
			return;
		}    
        
        // With no registered listeners nothing is done, so the test object is not updated either.
        if (!fTextChangeListeners.isEmpty()) {
            // The source is taken to be an Editor, which is what Editor.fireObjectsChangeEvents
            // sets.
            String text = ((Editor) evt.getSource()).getText();
            boolean empty = text.length() == 0;
            if (fMode == DECLARATION) {
                // Example: deleting all declaration text stores "" with the current flag and calls
                // declarationRemoved on each listener.
                if (empty) {
                    setCode("", fSpecific);
                    for (Iterator it = fTextChangeListeners.iterator(); it.hasNext();) {
                        TextChangeListener l = (TextChangeListener) it.next();
                        l.declarationRemoved(evt);
                    }
                } else {
                    // spezifischer Code ?
                    if (fSpecific) {
                        // Non-specific text is not written back here; listeners are still told of
                        // the addition.
                        setCode(text, true);
                    }
                    
                    for (Iterator it = fTextChangeListeners.iterator(); it.hasNext();) {
                        TextChangeListener l = (TextChangeListener) it.next();
                        l.declarationAdded(evt);
                    }
                }
                
            } else {
                // Definition branch, reached by every mode other than DECLARATION; same rules as
                // the declaration branch.
                if (empty) {
                    setCode("", fSpecific);
                    for (Iterator it = fTextChangeListeners.iterator(); it.hasNext();) {
                        TextChangeListener l = (TextChangeListener) it.next();
                        l.definitionRemoved(evt);
                    }
                    
                } else {
                // spezifischer Code ?
                    if (fSpecific) {
                        setCode(text, true);
                    }
                    
                    for (Iterator it = fTextChangeListeners.iterator(); it.hasNext();) {
                        TextChangeListener l = (TextChangeListener) it.next();
                        l.definitionAdded(evt);
                    }
                }
            }
        }
    }
    
    /**
     * Persists each divider move so setupDivider can restore it for the same mode.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
            fPreferences.putInt("dividerLocation", getDividerLocation());
        }
    }



}
