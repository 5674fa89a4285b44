/*
 * Text editor that keeps a PrologEpilogObject slot in step with what the user types. It listens to
 * its own document: each insert or removal, unless suppressed during setPEObject, copies the whole
 * text with CRLF line ends into the slot named by fKey and sends one ObjectChangeEvent, tagged
 * with fObjectType, to every registered ObjectChangeListener. displayDocument swaps in another
 * EditorDocument, saving the old one first and applying key bindings again. Copy and paste repeat
 * text by the input handler's repeat count and use LF line ends, and editors of the inherited type
 * 1 get a right-click menu that inserts evaluation call templates.
 */
package com.obbebex.uce.gui;

import com.obbebex.swing.jedit.JEditTextArea;
import com.obbebex.swing.jedit.SyntaxDocument;
import com.obbebex.uce.event.ObjectChangeEvent;
import com.obbebex.uce.event.ObjectChangeListener;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.tree.UCETreeNode;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class Editor extends JEditTextArea implements DocumentListener {

	/**
	 * False while setPEObject loads new content, so that load is neither written back nor
	 * reported.
	 */
	private boolean fProcessEvents = true;
    /**
     * ObjectChangeListeners; a set, so duplicates are ignored.
     */
    Set fListeners = new HashSet();
    /**
     * Code slot of the PrologEpilogObject that edits are written to.
     */
    int fKey;
    int fObjectType;
    /**
     * Tracks edits for documents that are not EditorDocuments; isModified consults it only then.
     */
    boolean fModified = false;
	boolean popupIsSet = false;

    /** Creates a new editor instance */
    public Editor(HashMap keyBindings, int objectType, boolean c) {
        super(objectType, c);
        setup(c ? null : keyBindings, 0, objectType);
    }

    /**
     * The data key comes from PrologEpilogObject.getKey; varsActive selects the epilog rather than
     * the prolog object type for events.
     */
    public Editor(HashMap keyBindings, int kind, int type, boolean b, boolean varsActive, boolean test) {
        super(type, b);
        setup(b ? null : keyBindings, PrologEpilogObject.getKey(kind, varsActive, test), varsActive ? ObjectChangeEvent.EPILOG_OBJECT : ObjectChangeEvent.PROLOG_OBJECT);
    }

    /**
     * Called from each constructor and each displayDocument, so bindings are added again every
     * time a document is shown.
     */
    private void setup(HashMap keyBindings, int key, int objectType) {
        fKey = key;
        fObjectType = objectType;
        
    	// addEvalPopupMenu sets the flag only for type 1 editors, so the menu is built at most
    	// once.
    	if (!popupIsSet) {
		    addEvalPopupMenu();
		}

        if (null != keyBindings) {
            // Each key stroke string maps to its ActionListener in the map.
            for (Iterator it = keyBindings.keySet().iterator(); it.hasNext(); ) {
                String keyStroke = it.next().toString();
                ActionListener action = (ActionListener) keyBindings.get(keyStroke);
                getInputHandler().addKeyBinding(keyStroke, action);
            }
        }
    }

    /** Sets this editor's document model */
    public void displayDocument(HashMap keyBindings, int key, int objectType, int constants, boolean c, SyntaxDocument doc) {
        if (null != document) {
            document.removeDocumentListener(this);
        }
        
        if (document instanceof EditorDocument) {
            ((EditorDocument) document).savePEObject();
        }

        setup(keyBindings, key, objectType);
        reInit(constants, c, doc);
        // Goes through setPEObject so fModified is reset and document events stay suppressed
        // during the hand-over.
        setPEObject(((EditorDocument) doc).getPEObject());
        doc.addDocumentListener(this);
    }

    /**
     * Applies the document's resolved keywords to its token marker only when the document carries
     * a variable names list.
     */
    public void reInit(int kind, boolean modifyable, SyntaxDocument doc) {
        super.reInit(kind, modifyable, doc);
        if (!doc.hasVariableNamesList()) {
			return;
		}
        doc.getTokenMarker().setKeywords(((EditorDocument) doc).getResolvedKeywordList());
    }

    /** Replaces the document, normalizing its line terminators and
     *  creating a completion popup if the document has variable names. */
    public void setDocument(SyntaxDocument document) {
        if (this.document == document) {
            return;
        }
        
        if (this.document != null) {
            this.document.removeDocumentListener(documentHandler);
        }
        
        this.document = document;

        // The undo listener is detached while line terminators are normalized, so the conversion
        // is not undoable, then attached again.
        try {
            document.removeUndoableEditListener(document.getUndoHandler());
            document.replaceAll("\r\n", "\n");
            document.addUndoableEditListener(document.getUndoHandler());
        } catch (Exception x) {
        	x.printStackTrace();
        }

        document.addDocumentListener(documentHandler);

        // Completion popup only for type 1 editors whose document has variable names.
        if (type == 1 && document.hasVariableNamesList()) {
            completionPopup = new UCECompletionPopup(this, document.getVariableNameTree());
        }

        select(0, 0);
        updateScrollBars();
        painter.repaint();
    }
    
    /**
     * Builds a menu of 11 evaluation function names; choosing one inserts that name followed by a
     * call template ending in CRLF at the caret, and a bad caret position is ignored.
     */
    private void addEvalPopupMenu() {
        if (type == 1) {
            final PopupMenuCreator pmc = new PopupMenuCreator("Evaluation Functions");

		pmc.menuItem("TESSY_EVAL_U8");
		pmc.menuItem("TESSY_EVAL_S8");
	    pmc.menuItem("TESSY_EVAL_U16");
	    pmc.menuItem("TESSY_EVAL_S16");
	    pmc.menuItem("TESSY_EVAL_U32");
	    pmc.menuItem("TESSY_EVAL_S32");
		pmc.menuItem("TESSY_EVAL_U64");
	    pmc.menuItem("TESSY_EVAL_S64");
	    pmc.menuItem("TESSY_EVAL_FLOAT");
	    pmc.menuItem("TESSY_EVAL_DOUBLE");
	    pmc.menuItem("TESSY_EVAL_LONGDOUBLE");

		pmc.addPopupMenuActionListener(new PopupMenuCreator.PopupMenuActionListener() {
		    public void popupMenuActionPerformed(String eventType) {
		        try {
				getDocument().insertString(getCaretPosition(), (eventType + "(\"name\", actual, operator, expected);\r\n"), null );
			  } catch (BadLocationException x) {
			  }
		    }
		});

		// Listener on the first child component. 4 is the value of InputEvent.BUTTON3_MASK, so
		// only modifier sets exactly equal to it, such as a plain right click, qualify.
		getComponent(0).addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent e) {
				if (e.getModifiers() == 4) {
					UCETreeNode selectedProEpiNode = UCETree.getSelectedProEpiNode();
				
					// Shown only for an editable type 1 editor whose object type fits the tree
					// selection: object type 1 when no prolog/epilog node is selected and section
					// 1 is active, object type 5 when a test step node is selected.
					if (type == 1 &&
				      (selectedProEpiNode == null && UCETree.getSection() == 1 &&
				      fObjectType == 1 ||
				      selectedProEpiNode != null && selectedProEpiNode.getClass() == UCETreeNode.TESTSTEP_NODE_CLASS &&
                      fObjectType == 5) && isEditable())
				    {
						pmc.show((JComponent)e.getSource(), e.getX(), e.getY());
					}
				}
		    }
		});
		
		popupIsSet = true;
		
		add(pmc);
	    }
    }

    /**
     * Clears only ObjectChangeListeners; document listeners stay.
     */
    public void removeAllListeners() {
        fListeners.clear();
    }
   
    /**
     * Example: mode 2 with lang 2 gives 3, mode 2 with lang 7 gives 2, mode 4 gives 0, mode 3
     * gives 1.
     */
    private static byte mapLanguage(int mode, int lang) {
        if (1 == mode) {
            return 1;
        } else if (2 == mode) {
            if (1 == lang) {
                return 2;
            } else if (2 == lang) {
                return 3;
            }
            return 2;
        } else if (4 == mode) {
            return 0;
        }
        return 1;
    }

    /** Adds listener which will be notified of changes to the PEObject (EditorDocument)
     *  belonging to this editor.
     */
    public void addObjectChangeListener(ObjectChangeListener l) {
        fListeners.add(l);
    }
    
    public void removeObjectChangeListener(ObjectChangeListener l) {
        fListeners.remove(l);
    }
    
    /**
     * Listeners are detached and fProcessEvents cleared so loading the object does not trigger
     * handleEvent; finally attaches and enables them again even when the load fails, and resets
     * fModified.
     */
    public void setPEObject(PrologEpilogObject peObject) {
        EditorDocument doc = (EditorDocument) getDocument();
        try {
            fProcessEvents = false;
            doc.removeDocumentListener(this);
            doc.setPEObject(peObject);
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            fModified = false;
            doc.addDocumentListener(this);
            fProcessEvents = true;
        }
    }

    /** Returns true if the document content has been modified */
    public boolean isModified() {
        if (!isEditable()) {
			return false;
		}
        
        if (getDocument() instanceof EditorDocument) {
            return ((EditorDocument) getDocument()).getModified();
        } else {
            return fModified;
        }
    }

    public void clearModified() {
        if (getDocument() instanceof EditorDocument) {
            ((EditorDocument) getDocument()).clearModified();
        } else {
            fModified = false;
        }
    }

    public PrologEpilogObject getPEObject() {
        return ((EditorDocument) document).getPEObject();
    }

    public int getKey() {
        return fKey;
    }
    
    /** Saves document content to PEObject */
    void save() {
        ((EditorDocument) getDocument()).savePEObject();
    }


    /**
     * Attribute changes mark the editor modified but neither update the model nor notify
     * listeners.
     */
    public void changedUpdate(DocumentEvent e) {
        fModified = true;
    }

    public void insertUpdate(DocumentEvent e) {
        fModified = true;
        if (fProcessEvents) {
            handleEvent(e, true);
        }
    }

    public void removeUpdate(DocumentEvent e) {
        fModified = true;
        if (fProcessEvents) {
            handleEvent(e, false);
        }
    }

    /** Copies the current selection (repeatCount times) to clipboard. */
    public void copy() {
        // Example: selection "ab" with repeat count 3 puts "ababab" on the clipboard. Nothing
        // happens without a selection.
        if (selectionStart != selectionEnd) {
            Clipboard clipboard = getToolkit().getSystemClipboard();
            String selection = getSelectedText();
            int repeatCount = inputHandler.getRepeatCount();
            StringBuffer buf = new StringBuffer();
            
            for (int i = 0; i < repeatCount; i++) {
                buf.append(selection);
            }
            // normalize line terminators to \n
            clipboard.setContents(new StringSelection(buf.toString().replaceAll("\r\n", "\n")), null);
        }
    }


    /** Pastes contents of clipboard (repeatCount times). */
    public void paste() {
        // Ignored when not editable; any failure, such as clipboard content that is not text, only
        // beeps.
        if (editable) {
            Clipboard clipboard = getToolkit().getSystemClipboard();
            try {
                String selection = (String) clipboard.getContents(this).getTransferData(DataFlavor.stringFlavor);
                int repeatCount = inputHandler.getRepeatCount();
                StringBuffer buf = new StringBuffer();
                
                for (int i = 0; i < repeatCount; i++) {
                    buf.append(selection);
                }
                // normalize line terminators to \n
                setSelectedText(buf.toString().replaceAll("\r\n", "\n"));
            } catch (Exception e) {
                getToolkit().beep();
            }
        }
    }

    /**
     * Every change rewrites the whole slot rather than applying the change alone, and listeners
     * are notified even when there is no PEObject.
     */
    private void handleEvent(DocumentEvent e, boolean inserting) {
        if (e.getDocument().getLength() == 0) {
            if (null != getPEObject()) {
                getPEObject().setCode(fKey, "");
            }
            fireObjectsChangeEvents();
        } else {
            // Stored text uses CRLF while the document uses LF: "a\nb" is stored as "a\r\nb".
            String str = getText().replaceAll("\n", "\r\n");
            if (null != getPEObject()) {
                getPEObject().setCode(fKey, str);
            }
            fireObjectsChangeEvents();
        }
    }


    /**
     * One event, with this editor as source, is shared by all listeners;
     * DeclarationDefinitionEditor relies on the source being an Editor.
     */
    private void fireObjectsChangeEvents() {
        if (!fListeners.isEmpty()) {
            ObjectChangeEvent evt = new ObjectChangeEvent(this, getPEObject(), fObjectType);
            for (Iterator it = fListeners.iterator(); it.hasNext(); ) {
                ((ObjectChangeListener) it.next()).objectChanged(evt);
            }
        }
    }
    
}
