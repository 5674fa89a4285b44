/*
 * Swing document for one piece of user code: a PrologEpilogObject slot selected by the data key, a
 * stub function, or the declarations or definitions of a test object. Each setter saves pending
 * text into the current PEObject and then replaces the content, and clearModified afterwards
 * discards the undo history, so loading never counts as an edit. Text is kept with LF line ends
 * here and stored in the PEObject with CRLF. The data-key constructor also builds keyword
 * highlighting and a variable name list from the user code document's name list.
 */
package com.obbebex.uce.gui;

import com.obbebex.swing.jedit.KeywordMap;
import com.obbebex.swing.jedit.SyntaxDocument;
import com.obbebex.swing.jedit.tokenmarker.CTokenMarker;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.Stubfunction;
import com.obbebex.uce.model.TestObject;
import com.obbebex.uce.model.UsercodeDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class EditorDocument extends SyntaxDocument {
    /**
     * isSpecific consults the loaded test object before the stub.
     */
    PrologEpilogObject peObject = null;
    Stubfunction stub = null;
    TestObject testobject = null;
    /**
     * Slot used for PEObject reads and writes; -1 for documents made by the no-argument
     * constructor.
     */
    final int dataKey;
    /**
     * DeclarationDefinitionEditor.DECLARATION or DEFINITION, set by setTestObject and used by
     * getCode.
     */
    int fMode;
    boolean specificTOContent = false;

    
    /**
     * Built only by the data-key constructor; stays null otherwise, and getResolvedKeywordList
     * then returns null.
     */
    KeywordMap keywords;
    
    public EditorDocument(int datakey) {
        super("3");
        dataKey = datakey;
        setTokenMarker(new CTokenMarker());
        List originalList = UCEFrame.getUsercodeDocument().getNameList();
        ArrayList voList = new ArrayList();
        
        keywords = getTokenMarker().getDefaultKeywords();

        for (Iterator it = originalList.iterator(); it.hasNext();) {
            UsercodeDocument.NameMapEntry actualEntry = (UsercodeDocument.NameMapEntry) it.next();
            String name = actualEntry.getName();
            int testobjectID = actualEntry.getID();

            // Example: "s.a.b" gives struct part ".b", taken from the last dot and including it;
            // "arr[3]" gives array part "arr". When both exist, only the struct part is added
            // besides the full name.
            int dotIndex = name.lastIndexOf('.');
            int parenthesesIndex = name.indexOf('[');
            
            String arrayPart = parenthesesIndex != -1 ? name.substring(0, parenthesesIndex) : null;
            String structPart = dotIndex != -1 ? name.substring(dotIndex) : null;
                        
            // positive ids: highlight name and its struct / array part, and list the name
           if (testobjectID > 0) {
                if (structPart != null) {
                    keywords.add(structPart, (byte) 5);
                } else if (arrayPart != null) {
                    keywords.add(arrayPart, (byte) 5);
                }                     
                keywords.add(name, (byte) 5);
                voList.add(name);
                
           } else if (testobjectID == 0) {
                keywords.add(name, (byte) 5);
                voList.add(name);
            } else { // negative ids: highlighted with a different token type, not listed
                if (structPart != null) {
                    keywords.add(structPart, (byte) 10);
                } else if (arrayPart != null) {
                    keywords.add(arrayPart, (byte) 10);
                }
                keywords.add(name, (byte) 10);
            }                 
        }
        // Only names with IDs of zero or more reach this list.
        setVariableNamesList(voList, true);
    }

    /** Creates a document without a data key. */
    public EditorDocument() {
        super("3");
        dataKey = -1;
    }

    protected KeywordMap getResolvedKeywordList() {
        return keywords;
    }

    /**
     * Passing the loaded object again does nothing. Otherwise document listeners are removed
     * during the reload so it raises no events for them, the old object receives the current text,
     * and the new object's code is loaded with CRLF turned into LF.
     */
    public void setPEObject(PrologEpilogObject peo) {
        if (peObject == peo) {
			return;
		}

        try {
            DocumentListener[] listener = getDocumentListeners();
            for (int i = listener.length - 1; i > -1; i--) {
                removeDocumentListener(listener[i]);
            }   
            savePEObject();
            remove(0, getLength());
            peObject = peo;
            if (peo == null) {
                insertString(0, "", null);
            } else {
                peObject = peo;
                insertString(0, peObject.getCode(dataKey).toString().replaceAll("\r\n", "\n"), null);
            }
            clearModified();  // insertstring causes document changed events ...
            for (int i = listener.length - 1; i > -1; i--) {
                addDocumentListener(listener[i]);
            }
        } catch (Exception x0) {
        	x0.printStackTrace();
            JOptionPane.showConfirmDialog(UCEFrame.THIS, ">>" + peo.getCode(dataKey), "setPEObject-Operation @ EditorDocument failed", JOptionPane.YES_NO_OPTION);
        } 
    }

    /**
     * Generated slots, whose data key has a bit of ANY_GENERATED_MASK, are never written back.
     * Example: "x\ny" is stored as "x\r\ny".
     */
    void savePEObject() {
        if ((null != getPEObject()) && (0 == (dataKey & PrologEpilogObject.ANY_GENERATED_MASK))) {
            try {
                String code = getText(0, getLength());
                getPEObject().setCode(dataKey, code.replaceAll("\n", "\r\n"));
            } catch (BadLocationException x) {
			}
            clearModified();
        }
    }

    public PrologEpilogObject getPEObject() {
        return peObject;
    }


    // shows either the head or the complete code of the given stub function
	public void setStubFunction(Stubfunction sf, boolean keepStubFunctionHead) {
        savePEObject();
        if (stub == sf) {
			return;
		}

        try {
            if (sf == null) {
                insertString(0, "", null);
                clearModified();  // insertstring causes document changed events ...
            } else {
                stub = sf;

                if (getLength() > 0) {
                    remove(0, getLength());
                }
                insertString(0, keepStubFunctionHead ? sf.getHead() : sf.getCodeObject().toString(), null);
                clearModified();  // insertstring causes document changed events ...
            }
        } catch (Exception x0) {
        	x0.printStackTrace();
            JOptionPane.showConfirmDialog(UCEFrame.THIS, ">>", "setStubfunction-Operation @ EditorDocument failed", JOptionPane.YES_NO_OPTION);
        } 
    }

    public Stubfunction getStubFunction() {
        return stub;
    }

    /**
     * The mode is stored before the early return, so it changes even for the same test object; the
     * generated and specific arguments are then ignored, which is why reloading with a new flag
     * uses setSpecificDeclarationOrDefinition.
     */
    public void setTestObject(int mode, TestObject testobject, boolean generated, boolean specific) {
    	fMode = mode;
        savePEObject();
        if (this.testobject == testobject) {
			return;
		}
        
        try {
            if (testobject == null) {
                insertString(0, "", null);
                remove(0, getLength() - 1);
                clearModified();
            } else {   
                specificTOContent = specific; 
                this.testobject = testobject;

                // testobject already had specific code ? then show that
                if (getLength() > 0) {
                    remove(0, getLength());
                }
                insertString(0, (getCode(generated, specific)), null);
                clearModified();  // insertstring causes document changed events ...
            }
        } catch (Exception x0) {
        	x0.printStackTrace();
            JOptionPane.showConfirmDialog(UCEFrame.THIS, ">>", "setTestObject-Operation @ EditorDocument failed", JOptionPane.YES_NO_OPTION);
        } 
    }

    public TestObject getTestObject() {
        return testobject;
    }

    /**
     * Same reload as setTestObject without the identity check and without changing the mode, so it
     * reloads the current test object under a new flag.
     */
    public void setSpecificDeclarationOrDefinition(boolean generated, boolean specific) {
        try {       
            if (testobject == null) {
                insertString(0, "", null);
                remove(0, getLength() - 1);
                clearModified();
            } else {
                specificTOContent = specific;
                
                // testobject already had specific code ? then show that
                if (getLength() > 0) {
                    remove(0, getLength());
                }
                 
                insertString(0, (getCode(generated, specific)), null);
                clearModified();  // insertstring causes document changed events ...
           }
        } catch (Exception x0) {
        	x0.printStackTrace();
            JOptionPane.showConfirmDialog(UCEFrame.THIS, ">>", "setSpecificDeclarationOrDefinition-Operation @ EditorDocument failed", JOptionPane.YES_NO_OPTION);
        }
    }
    
    /**
     * Example: with both a test object and a stub loaded, the stored specific flag wins and the
     * stub is not asked.
     */
    public boolean isSpecific() {
        if (testobject != null) {
			return specificTOContent;
		}
        if (stub != null) {
			return stub.getSpecific();
		}        
        return false;
    }
    
    /** Retrieves specific declarations / definitions depending on given mode and testobject */
    private String getCode(boolean generated, boolean specific) {
        if (null == testobject) {
            throw new RuntimeException("No testobject.");
        }
        
        if (DeclarationDefinitionEditor.DECLARATION == fMode) {
            return testobject.getDeclarations(generated, specific);
        } else if (DeclarationDefinitionEditor.DEFINITION == fMode) {
            return testobject.getDefinitions(generated, specific);
        } else {
            throw new RuntimeException("Invalid mode.");
        }
    }

    /** Overriden to leave it accessible */
    public boolean getModified() {
        return super.getModified();
    }
    
    /** Overriden to leave it accessible */
    public void clearModified() {
        // Discarding every undo edit is what clears the flag, so this also empties the undo
        // history.
        getUndoHandler().discardAllEdits();
    }

    /** Returns entire document contents */
    public String toString() {
        // Any failure yields an empty string.
        try {
            return getText(0, getLength());
        } catch (Exception x) {
			return "";
		}
    }

}
