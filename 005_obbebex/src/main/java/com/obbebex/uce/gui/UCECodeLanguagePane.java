/*
 * Shows a bottom-tabbed pane with a Source tab, plus a script tab (HiScript or PRACTICE) and a
 * Python tab when the document's language mask asks for them; each tab is a PrologEpilogTabPane.
 * All work goes through the single static instance THIS. displayDocument builds the tabs and must
 * run before save, showGeneratedCode, setPrologEpilogObject or clearAll, which use fSourceEditor
 * unchecked. Text and editor events from the sub-panes come back to THIS and are re-sent to the
 * listeners registered here. A user tab switch keeps the sub-tab position and tells language
 * listeners, while setSelectedLanguage switches silently.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.event.EditorChangeEvent;
import com.obbebex.uce.event.EditorChangeListener;
import com.obbebex.uce.event.LanguageChangeEvent;
import com.obbebex.uce.event.LanguageChangeListener;
import com.obbebex.uce.event.ObjectChangeEvent;
import com.obbebex.uce.event.TextChangeListener;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.TestCase;
import com.obbebex.uce.model.TestObject;
import com.obbebex.uce.model.TestStep;
import com.obbebex.uce.model.UsercodeDocument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the main editor window, where several programming languages can be edited depending
 * on the language mask in the calling usercode document.
 * Additionally this class serves as LanguageChange- and TextChangeEvent
 * forwarder for the several used editor components.
 *
 * The EditorChangeEvents are passed through only - no modification is done by this class.
 */
public class UCECodeLanguagePane extends JTabbedPane implements UCEEditorPane, ChangeListener, TextChangeListener, EditorChangeListener
{
    /**
     * Tab indices. Source is always tab 0. SCRIPT is tab 1 when a script tab exists; otherwise the
     * Python tab sits at index 1. PYTHON (2) is a real index only when both optional tabs exist.
     */
    public final static int SOURCE  = 0;
    public final static int SCRIPT  = 1;
    public final static int PYTHON  = 2;
    /**
     * PRACTICE and HISCRIPT are not tab indices here, since there are at most three tabs. They are
     * only passed as the last constructor argument of the script PrologEpilogTabPane, chosen by
     * the document's script language.
     */
    public final static int PRACTICE  = 3;
    public final static int HISCRIPT = 4;
    
    /**
     * Loaded once, at class initialisation, from the class path through the system class loader.
     */
    public final static ImageIcon  fSourceIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/c.png"));
    public final static ImageIcon  fHiScriptIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/hiscript.png"));
    public final static ImageIcon  fPracticeIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/practice.png"));
    public final static ImageIcon  fPythonIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/python.png"));
    
    /**
     * Shared instance used by every static method; the constructor is package-private, so code
     * outside the package reaches the pane only through this field.
     */
    public final static UCECodeLanguagePane THIS = new UCECodeLanguagePane();

    private PrologEpilogTabPane     fSourceEditor;
    private PrologEpilogTabPane     fScriptEditor;
    private PrologEpilogTabPane     fPythonEditor;

    /**
     * Tab index that was selected before the current change; handleStateChange reads it to find
     * the pane whose sub-tab position is copied. It starts at SOURCE because the Source tab is
     * added first.
     */
    private int                     fLastSelectedEditor = SOURCE;
    
    /**
     * HashSets, so registering the same listener twice still delivers each event to it once;
     * delivery order is not defined.
     */
    private Set                 fTextChangeListeners        = new HashSet();
    private Set                 fEditorChangeListeners      = new HashSet();
    private Set                fLanguageChangeListener     = new HashSet();
    /**
     * Cleared by setSelectedLanguage just before it changes the tab, so the resulting stateChanged
     * skips sub-tab syncing and language events; stateChanged sets it back to true in its finally
     * block.
     */
    private boolean             fForwardEvent               = true;


    UCECodeLanguagePane()
    {
        // Tabs sit along the bottom edge. The JTabbedPane constructor installs the look-and-feel
        // UI, which registers its own listener through addChangeListener; that is why the override
        // below lets javax.swing.plaf classes through.
        super(JTabbedPane.BOTTOM);
    }


    /**
     * Builds the tabs for doc: Source always, the script tab only with the SCRIPT bit in the mask,
     * Python only with the PYTHON bit. Insertion order fixes the indices; for example, a mask with
     * SOURCE and PYTHON but no SCRIPT puts Source at 0 and Python at 1. Each sub-pane reports its
     * text and editor changes to THIS.
     */
    public final static void displayDocument(UsercodeDocument doc, HashMap imageHash)
    {
        final int languageMask = doc.getLanguageMask();

        // SOURCE -- This is default
        UCECodeLanguagePane.THIS.fSourceEditor = new PrologEpilogTabPane(imageHash, PrologEpilogObject.SOURCE, SOURCE);
        UCECodeLanguagePane.THIS.addTab("Source", fSourceIcon, UCECodeLanguagePane.THIS.fSourceEditor);
        UCECodeLanguagePane.THIS.fSourceEditor.addTextChangeListener(UCECodeLanguagePane.THIS);
        UCECodeLanguagePane.THIS.fSourceEditor.addEditorChangeListener(UCECodeLanguagePane.THIS);
        
        // SCRIPT
        if ((languageMask & PrologEpilogObject.SCRIPT) == PrologEpilogObject.SCRIPT)
        {   
            final int value = doc.getScriptLanguage();
            if (UsercodeDocument.SCRIPT_HISCRIPT == value)
            {
                UCECodeLanguagePane.THIS.fScriptEditor = new PrologEpilogTabPane(imageHash, PrologEpilogObject.SCRIPT, HISCRIPT);
                UCECodeLanguagePane.THIS.addTab("HiScript", fHiScriptIcon, UCECodeLanguagePane.THIS.fScriptEditor);     
            }
            else if (UsercodeDocument.SCRIPT_PRACTICE == value)
            {
                UCECodeLanguagePane.THIS.fScriptEditor = new PrologEpilogTabPane(imageHash, PrologEpilogObject.SCRIPT, PRACTICE);
                UCECodeLanguagePane.THIS.addTab("PRACTICE", fPracticeIcon, UCECodeLanguagePane.THIS.fScriptEditor);      
            }
            UCECodeLanguagePane.THIS.fScriptEditor.addTextChangeListener(UCECodeLanguagePane.THIS);
            UCECodeLanguagePane.THIS.fScriptEditor.addEditorChangeListener(UCECodeLanguagePane.THIS);
        }
        
        // PYTHON
        if ((languageMask & PrologEpilogObject.PYTHON) == PrologEpilogObject.PYTHON)
        {           
            UCECodeLanguagePane.THIS.fPythonEditor = new PrologEpilogTabPane(imageHash, PrologEpilogObject.PYTHON, SOURCE);
            UCECodeLanguagePane.THIS.addTab("Python", fPythonIcon, UCECodeLanguagePane.THIS.fPythonEditor);   
            UCECodeLanguagePane.THIS.fPythonEditor.addTextChangeListener(UCECodeLanguagePane.THIS);
            UCECodeLanguagePane.THIS.fPythonEditor.addEditorChangeListener(UCECodeLanguagePane.THIS);
        }
        // always start editing with source
        UCECodeLanguagePane.THIS.fSourceEditor.setSelectedEditor(SOURCE, false);
        // connect the state listener
        UCECodeLanguagePane.THIS.addChangeListener(UCECodeLanguagePane.THIS);
    }
 
    
    
    
    /** We don't want to get the real focus. We only accept the focus to 
    pass it to the text areas. */
    public boolean isFocusable()
    {
        return false;
    }
    public void addChangeListener(ChangeListener listener)
    {
        // Only this pane and look-and-feel listeners may register. The test matches the text of
        // getClass().toString(), which is "class " followed by the full class name. Any other
        // ChangeListener gets a RuntimeException.
        if (listener == UCECodeLanguagePane.THIS)
        {
            super.addChangeListener(listener);
        }
        // listeners installed by the look and feel are accepted
        else if (listener.getClass().toString().indexOf("javax.swing.plaf.") != -1)
        {
            super.addChangeListener(listener);
        }
        else
        {
            throw new RuntimeException("Don't use 'addChangeListener' directly.");
        }
    }

    public void removeChangeListener(ChangeListener listener)
    {
        // Only look-and-feel listeners may be removed, so THIS stays attached once displayDocument
        // has connected it. Any other listener, including THIS, makes the call throw.
        if (listener.getClass().toString().indexOf("javax.swing.plaf.") != -1)
        {
            super.removeChangeListener(listener);
        }
        else
        {
            throw new RuntimeException("Don't use 'removeChangeListener' directly.");
        }
    }
    
    /**
     * Switches to the tab for lang without syncing sub-tabs or firing language events. For
     * example, PYTHON (2) with no script tab becomes SCRIPT (1), the Python tab's real index. The
     * flag is cleared only when the index really changes; without a change no stateChanged would
     * follow to reset it, and the next user switch would be swallowed.
     */
    static void setSelectedLanguage(int lang)
    {
        // without a script tab the Python tab has the script tab's index
        if (PYTHON == lang && null == UCECodeLanguagePane.THIS.fScriptEditor)
        {
            lang = SCRIPT;
        }
        if (lang != UCECodeLanguagePane.THIS.getSelectedIndex())
        {
            UCECodeLanguagePane.THIS.fForwardEvent = false;
            UCECodeLanguagePane.THIS.setSelectedIndex(lang);
        }
    }
    
    public static int getSelectedLanguage()
    {
        // Maps the tab index to a PrologEpilogObject language constant. Index 1 means Python when
        // there is no script tab. Index -1, meaning no tab is selected, matches nothing and
        // throws.
        final int selected = UCECodeLanguagePane.THIS.getSelectedIndex();
        if (SOURCE == selected)
        {
            return PrologEpilogObject.ANY_SOURCE;
        }
        else if (PYTHON == selected)
        {
            return PrologEpilogObject.ANY_PYTHON;
        }
        else if (SCRIPT == selected)
        {
            return null != UCECodeLanguagePane.THIS.fScriptEditor ? PrologEpilogObject.ANY_SCRIPT : PrologEpilogObject.ANY_PYTHON;
        }
        throw new RuntimeException("No editor selected.");
    }

    /**
     * Returns the sub-pane behind the selected tab, resolving index 1 to the Python pane when no
     * script tab exists; it throws when nothing is selected.
     */
    public static PrologEpilogTabPane getActivePETabPane()
    {
        final int selected = UCECodeLanguagePane.THIS.getSelectedIndex();
        if (SOURCE == selected)
        {
            return UCECodeLanguagePane.THIS.fSourceEditor;
        }
        else if (PYTHON == selected)
        {
            return UCECodeLanguagePane.THIS.fPythonEditor;
        }
        else if (SCRIPT == selected)
        {
            return null != UCECodeLanguagePane.THIS.fScriptEditor ? UCECodeLanguagePane.THIS.fScriptEditor : UCECodeLanguagePane.THIS.fPythonEditor;
        }
        throw new RuntimeException("No editor selected.");
    }

    /**
     * Same lookup as getActivePETabPane, but by a tab-index constant instead of the current
     * selection. PYTHON returns null when no Python tab was built, and PRACTICE, HISCRIPT or any
     * other value throws.
     */
    public static PrologEpilogTabPane getPETabPane(int type)
    {
        if (SOURCE == type)
        {
            return UCECodeLanguagePane.THIS.fSourceEditor;
        }
        else if (PYTHON == type )
        {
            return UCECodeLanguagePane.THIS.fPythonEditor;
        }
        else if (SCRIPT == type)
        {
            return null != UCECodeLanguagePane.THIS.fScriptEditor ? UCECodeLanguagePane.THIS.fScriptEditor : UCECodeLanguagePane.THIS.fPythonEditor;
        }
        throw new RuntimeException("No editor selected.");
    }
    
    /**
     * Instance methods, unlike the static text and editor listener methods; these listeners are
     * told only after user-driven tab switches.
     */
    void addLanguageListener(LanguageChangeListener listener)
    {
        fLanguageChangeListener.add(listener);
    }
    
    void removeLanguageListener(LanguageChangeListener listener)
    {
        fLanguageChangeListener.remove(listener);
    }
    /**
     * Listeners added here receive the prolog and epilog events forwarded from every sub-pane.
     */
    public static void addTextChangeListener(TextChangeListener listener)
    {
        UCECodeLanguagePane.THIS.fTextChangeListeners.add(listener);
    }

    public static void removeTextChangeListener(TextChangeListener listener)
    {
        UCECodeLanguagePane.THIS.fTextChangeListeners.remove(listener);
    }

    public static void addEditorChangeListener(EditorChangeListener listener)
    {
        UCECodeLanguagePane.THIS.fEditorChangeListeners.add(listener);
    }

    public static void removeEditorChangeListener(EditorChangeListener listener)
    {
        UCECodeLanguagePane.THIS.fEditorChangeListeners.remove(listener);
    }
    
    
    /**
     * Applies the flag to each sub-pane that exists; fSourceEditor has no null check, so
     * displayDocument must have run.
     */
    static void showGeneratedCode(boolean show)
    {
        UCECodeLanguagePane.THIS.fSourceEditor.showGeneratedCode(show);
        if (null != UCECodeLanguagePane.THIS.fScriptEditor)
        {
            UCECodeLanguagePane.THIS.fScriptEditor.showGeneratedCode(show);
        }
        if (null != UCECodeLanguagePane.THIS.fPythonEditor)
        {
            UCECodeLanguagePane.THIS.fPythonEditor.showGeneratedCode(show);
        } 
    }
    
    /**
     * Saves each existing sub-pane in turn, Source first, then script, then Python.
     */
    static void save()
    {
        UCECodeLanguagePane.THIS.fSourceEditor.save();
        if (null != UCECodeLanguagePane.THIS.fScriptEditor)
        {
            UCECodeLanguagePane.THIS.fScriptEditor.save();
        }
        if (null != UCECodeLanguagePane.THIS.fPythonEditor)
        {
            UCECodeLanguagePane.THIS.fPythonEditor.save();
        }
    }

    public void clearAll()
    {
        fSourceEditor.clearAll();
        if (null != fScriptEditor)
        {
            fScriptEditor.clearAll();

        }
        if (null != fPythonEditor)
        {
            fPythonEditor.clearAll();
        }
    }
    /**
     * Hands obj to every existing sub-pane, then recurses up the model: a TestStep also sets its
     * TestCase, and that TestCase sets its TestObject, so one step selection updates all three
     * levels. Other types and null change nothing.
     */
    static void setPrologEpilogObject(PrologEpilogObject obj)
    {
        if (obj instanceof TestObject)
        {
            UCECodeLanguagePane.THIS.fSourceEditor.setTestObject((TestObject) obj);
            if (null != UCECodeLanguagePane.THIS.fScriptEditor)
            {
                UCECodeLanguagePane.THIS.fScriptEditor.setTestObject((TestObject) obj);
            }
            if (null != UCECodeLanguagePane.THIS.fPythonEditor)
            {
                UCECodeLanguagePane.THIS.fPythonEditor.setTestObject((TestObject) obj);
            }

        }
        else if (obj instanceof TestCase)
        {
            UCECodeLanguagePane.THIS.fSourceEditor.setTestCase((TestCase) obj);

            if (null != UCECodeLanguagePane.THIS.fScriptEditor)
            {
                UCECodeLanguagePane.THIS.fScriptEditor.setTestCase((TestCase) obj);
            }
            if (null != UCECodeLanguagePane.THIS.fPythonEditor)
            {
                UCECodeLanguagePane.THIS.fPythonEditor.setTestCase((TestCase) obj);
            }
            setPrologEpilogObject(((TestCase) obj).getTestObject());
        }
        else if (obj instanceof TestStep)
        {
            UCECodeLanguagePane.THIS.fSourceEditor.setTestStep((TestStep) obj);

            if (null != UCECodeLanguagePane.THIS.fScriptEditor)
            {
                UCECodeLanguagePane.THIS.fScriptEditor.setTestStep((TestStep) obj);
            }
            if (null != UCECodeLanguagePane.THIS.fPythonEditor)
            {
                UCECodeLanguagePane.THIS.fPythonEditor.setTestStep((TestStep) obj);
            }
            setPrologEpilogObject(((TestStep) obj).getTestCase());
        }
    }
    
    /*
     * Handling the "EditorPane" Interface
     * 
     */

    /**
     * Returns the editor component, this Interface is
     * responsible for.
     */
    public Editor getEditorComponent()
    {
        // Delegates to the active editor of the selected language tab, so it throws when no tab is
        // selected; the result may be null, which the clipboard methods check.
        return getActivePETabPane().getActiveEditor();
    }
    
    /**
     *  Handle Copy event. 
     *  This MUST not search for the correct native copy command!
     */
    public void copy()
    {
        if (getEditorComponent() != null)
        {
            getEditorComponent().copy();
        }
    }
    
    /**
     *  Handle Cut event. 
     *  This MUST not search for the correct native cut command!
     */
    public void cut()
    {
        if (getEditorComponent() != null)
        {
            getEditorComponent().cut();
        }
    }
    
    /**
     *  Handle paste event. 
     *  This MUST not search for the correct native paste command!
     */
    public void paste()
    {
        if (getEditorComponent() != null)
        {
            getEditorComponent().paste();
        }
    }
    /**
     * This pane handles always GENERATED code.
     */
    public boolean hasGeneratedCode()
    {
        return true;
    }
    
    /**
     * This pane does not handle SPECIFIC code.
     * No matter which "tab" is active
     */
    public boolean hasSpecificCode()
    {
        return false;
    }
    
    /**
     * Unused.
     */
    public void setSpecificCode(boolean select)
    {
    }

    /**
     * Return true if there is some selection
     */
    public boolean hasSelection()
    {
        // A missing editor, null selected text and an empty selection all count as no selection.
        if (getEditorComponent() == null)
        {
            return false;
        }
        String selection = getEditorComponent().getSelectedText(); 
        if (null == selection)
        {
            return false;
        }
        return selection.length() > 0;
    }


    /*
     * observer methods 
     */
    
    public void prologAdded( ObjectChangeEvent evt )
    {
        // Re-sends the same event object to each registered text listener; an empty set skips the
        // iterator.
        if (!fTextChangeListeners.isEmpty())
        {
            for (Iterator iter = fTextChangeListeners.iterator(); iter.hasNext();)
            {
                ((TextChangeListener)iter.next()).prologAdded( evt );
            }
        }
    }

    public void prologRemoved( ObjectChangeEvent evt )
    {
        if (!fTextChangeListeners.isEmpty())
        {
            for (Iterator iter = fTextChangeListeners.iterator(); iter.hasNext();)
            {
                ((TextChangeListener)iter.next()).prologRemoved( evt );
            }
        }
    }

    public void epilogAdded( ObjectChangeEvent evt )
    {
        if (!fTextChangeListeners.isEmpty())
        {
            for (Iterator iter = fTextChangeListeners.iterator(); iter.hasNext();)
            {
                ((TextChangeListener)iter.next()).epilogAdded( evt );
            }
        }
    }

    public void epilogRemoved( ObjectChangeEvent evt )
    {
        if (!fTextChangeListeners.isEmpty())
        {
            for (Iterator iter = fTextChangeListeners.iterator(); iter.hasNext();)
            {
                ((TextChangeListener)iter.next()).epilogRemoved( evt );
            }
        }
    }

    /**
     * Definition and declaration events from the sub-panes are dropped here, not forwarded.
     */
    public void definitionAdded( ObjectChangeEvent evt ){}
    public void definitionRemoved( ObjectChangeEvent evt ){}
    public void declarationAdded( ObjectChangeEvent evt ){}
    public void declarationRemoved( ObjectChangeEvent evt ){}
    
    public void editorChanged(EditorChangeEvent evt)
    {
        // forward editor change event
        if (!fEditorChangeListeners.isEmpty())    
        {
            for (Iterator iter = fEditorChangeListeners.iterator(); iter.hasNext();)
            {
                ((EditorChangeListener) iter.next()).editorChanged(evt);
            }
        }
    }
    


    /* 
     * Handling the state change
     */
    public void stateChanged(ChangeEvent evt)
    {
        // On a user switch it copies the sub-tab position first, then tells language listeners.
        // fLastSelectedEditor is updated on every change, silent ones too, so the next sync starts
        // from the tab really left. The finally block re-arms forwarding even when a listener
        // throws.
        try
        {
            if (fForwardEvent)
            {
                handleStateChange();
                fireLanguageChangeEvents();
            }
            fLastSelectedEditor = getSelectedIndex();
        }
        finally
        {
            fForwardEvent = true;
        }
    }

    private void fireLanguageChangeEvents()
    {
        if (!fLanguageChangeListener.isEmpty())
        {
            // The event carries the raw tab index, not an ANY_ constant, so with no script tab the
            // Python tab is reported as 1.
            LanguageChangeEvent evt = new LanguageChangeEvent(this, getSelectedIndex());
            for (Iterator iterator = fLanguageChangeListener.iterator(); iterator.hasNext();)
            {
                ((LanguageChangeListener) iterator.next()).languageChanged(evt);
            }
        }
    }

    
    /**
     * Each time a new editor has been selected it will show the editor
     * at the same position it has been placed previously.
     */     
    private void handleStateChange()
    {
        // By the time this runs the new tab is already selected, so getActivePETabPane returns the
        // new pane, while fLastSelectedEditor still names the old one.
        int selected;
        // Source was selected before
        if (SOURCE == fLastSelectedEditor)
        {
            // Coming from Source, the index drops by one when the new pane is too short. For
            // example, Source on sub-tab 3 and a new pane with 3 tabs gives index 2. Only one step
            // is taken, which covers a pane with one tab fewer.
            selected = fSourceEditor.getSelectedIndex();

            // the newly selected pane may have fewer tabs than the source pane
            if (selected >= getActivePETabPane().getTabCount())
            {
                selected--;
            }
        }
        // Script was selected before
        else if (SCRIPT == fLastSelectedEditor)
        {
            // Index 1 means the Python pane when no script tab exists, matching
            // getActivePETabPane.
            selected = (null != fScriptEditor ? fScriptEditor : fPythonEditor).getSelectedIndex();
        }
        // Python was selected before
        else if (PYTHON == fLastSelectedEditor)
        {
            selected = fPythonEditor.getSelectedIndex();
        }
        else
        {
            throw new RuntimeException("No last editor selected.");
        }
        getActivePETabPane().setSelectedIndex(selected);
    }
}
