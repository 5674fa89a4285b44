/*
 * Shows the user-written and generated prolog and epilog code of a test object, a test case and a
 * test step, each on its own tab, plus an optional call-trace tab, and keeps editors, documents
 * and listeners in step as tabs change. Each tab owns four EditorDocuments, but all three tabs
 * draw their editors from the same four UCEApplication editors. A display*Editors call therefore
 * rebinds those editors to one tab's documents and moves them into that tab's split panes before
 * the tab is selected. The setTest* methods bind model objects to a tab's documents, objectChanged
 * turns editor edits into prolog or epilog added/removed events, and tab switches reach editor
 * listeners through stateChanged.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.Main;
import com.obbebex.uce.event.EditorChangeEvent;
import com.obbebex.uce.event.EditorChangeListener;
import com.obbebex.uce.event.ObjectChangeEvent;
import com.obbebex.uce.event.ObjectChangeListener;
import com.obbebex.uce.event.TextChangeListener;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.TestCase;
import com.obbebex.uce.model.TestObject;
import com.obbebex.uce.model.TestStep;
import com.obbebex.uce.model.UsercodeDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registers itself as its own tab change listener, as property listener on its split panes and as
 * object change listener on the editors; outside code must use the text and editor change listener
 * registrations, since plain change listeners are refused.
 */
public class PrologEpilogTabPane extends JTabbedPane implements ObjectChangeListener, ChangeListener,
        PropertyChangeListener {

    /**
     * Every tab's slots are filled from the same four UCEApplication editors (editor1 prolog user,
     * editor2 epilog user, editor3 prolog generated, editor4 epilog generated), so the to*, tc*
     * and ts* fields of one kind name one component, which only one split pane can hold at a time.
     */
    private Editor toPrologGeneratedEditor = UCEApplication.editor3;
    private Editor toPrologUserEditor = UCEApplication.editor1;
    private Editor toEpilogGeneratedEditor = UCEApplication.editor4;
    private Editor toEpilogUserEditor = UCEApplication.editor2;

    private Editor tcPrologGeneratedEditor = UCEApplication.editor3;
    private Editor tcPrologUserEditor = UCEApplication.editor1;
    private Editor tcEpilogGeneratedEditor = UCEApplication.editor4;
    private Editor tcEpilogUserEditor = UCEApplication.editor2;

    private Editor tsPrologGeneratedEditor = UCEApplication.editor3;
    private Editor tsPrologUserEditor = UCEApplication.editor1;
    private Editor tsEpilogGeneratedEditor = UCEApplication.editor4;
    private Editor tsEpilogUserEditor = UCEApplication.editor2;

    /**
     * Created only when setup adds the call-trace tab; null otherwise.
     */
    private TSCallTraceEditor tsCallTraceEditor;

    /**
     * Twelve documents, four per tab, created once in setup with a key from
     * PrologEpilogObject.getKey whose two flags pick epilog over prolog and generated over user
     * code; later only the model object bound to them changes.
     */
    private EditorDocument toPrologGeneratedDocument;
    private EditorDocument toPrologUserDocument;
    private EditorDocument toEpilogGeneratedDocument;
    private EditorDocument toEpilogUserDocument;

    private EditorDocument tcPrologGeneratedDocument;
    private EditorDocument tcPrologUserDocument;
    private EditorDocument tcEpilogGeneratedDocument;
    private EditorDocument tcEpilogUserDocument;

    private EditorDocument tsPrologGeneratedDocument;
    private EditorDocument tsPrologUserDocument;
    private EditorDocument tsEpilogGeneratedDocument;
    private EditorDocument tsEpilogUserDocument;

    /**
     * Repeat count of the current test step; setTestStep and displayTSEditors write it, and user
     * edits go to Listener.RepeatCountChangeListener.
     */
    private RepeatSpinner tsRepeatcountSpinner = new RepeatSpinner();

    /**
     * Filled once, when the pane is built, with the test steps of the module's first test object;
     * setup disables it, so it only shows the step that setTestStep selects.
     */
    private JComboBox tsSelectionCombobox = new JComboBox(UCEFrame.getUsercodeDocument().getModule().getFirstTestObject().getTestSteps()
            .toArray());

    /**
     * Raw sets created in setup; a listener added twice is kept once, and listeners are called in
     * hash order.
     */
    private Set fTextChangeListeners;
    private Set fEditorChangeListeners;

    /**
     * Editor codes shared by setSelectedEditor, getSelectedEditor, getUsercodeEditor and
     * EditorChangeEvent; the ranges in setSelectedEditor put each prolog/epilog pair on one tab,
     * so the tab index equals code / 2, for example TESTCASE_EPILOG 3 on tab 1 and
     * TESTSTEP_CALLTRACE 6 on tab 3.
     */
    public static final int TESTOBJECT_PROLOG = 0;
    public static final int TESTOBJECT_EPILOG = 1;
    public static final int TESTCASE_PROLOG = 2;
    public static final int TESTCASE_EPILOG = 3;
    public static final int TESTSTEP_PROLOG = 4;
    public static final int TESTSTEP_EPILOG = 5;
    public static final int TESTSTEP_CALLTRACE = 6;


    private HashMap keyBindings;

    /**
     * When false, the stateChanged of setSelectedEditor's own tab change does not fire
     * EditorChangeEvents; it is true again once that call returns.
     */
    private boolean fForwardEvent;

    /**
     * Passed to PrologEpilogObject.getKey for every document key, in setup and in each
     * displayDocument call.
     */
    private int code = 0;
    /**
     * Language flag handed to every displayDocument call; the value 1 is also one of the
     * conditions for adding the call-trace tab.
     */
    private int jeditLangtypeFlag;


    /**
     * One vertical split pane per prolog or epilog area; the user editor always sits in the bottom
     * (right) slot, the generated editor in the top (left) slot only while its document has text.
     */
    private JSplitPane toPrologSplitter;
    private JSplitPane toEpilogSplitter;

    private JSplitPane tcPrologSplitter;
    private JSplitPane tcEpilogSplitter;

    private JSplitPane tsPrologSplitter;
    private JSplitPane tsEpilogSplitter;

    /**
     * Node holding the single dividerLocation value that all six split panes store and restore.
     */
    private Preferences fPreferences;
    private TSCallTraceTrigger tsCallTraceTrigger;


    /**
     * Maps langType to the editor flag and builds the whole pane in setup; the pane starts on tab
     * 0 with the test-object editors in place.
     */
    public PrologEpilogTabPane(HashMap keyBindings, int code, int langType) {
        super(JTabbedPane.TOP);
        this.keyBindings = keyBindings;
        this.code = code;
        // Sprachtyp des Moduls auf den Sprachtyp des Editors abbilden
        if (langType == 0)
            this.jeditLangtypeFlag = 1;
        else if (langType == 2)
            this.jeditLangtypeFlag = 0;
        else if (langType == 4)
            this.jeditLangtypeFlag = 2;
        else if (langType == 3)
            this.jeditLangtypeFlag = 3;

        // A langType other than 0, 2, 3 or 4 leaves jeditLangtypeFlag at its default 0, the same
        // flag as langType 2; only langType 0 yields flag 1, which setup requires for the
        // call-trace tab.
        setup(keyBindings, code, jeditLangtypeFlag);

    }

    /**
     * Only listeners whose class name contains javax.swing.plaf., such as those a look-and-feel UI
     * delegate installs, get through; any other listener throws a RuntimeException. setup
     * registers this pane with super.addChangeListener, which skips the check.
     */
    public void addChangeListener(ChangeListener l) {
        if (l.getClass().toString().indexOf("javax.swing.plaf.") != -1)
            super.addChangeListener(l);
        else
            throw(new RuntimeException("Don't use 'addChangeListener' directly."));
    }

    /**
     * Same class-name check as addChangeListener, so only look-and-feel listeners can be removed.
     */
    public void removeChangeListener(ChangeListener l) {
        if (l.getClass().toString().indexOf("javax.swing.plaf.") != -1)
            super.removeChangeListener(l);
        else throw(new RuntimeException("Don't use 'removeChangeListener' directly."));
    }


    /**
     * The listener set is created in setup, which the constructor runs, so registration works on
     * any constructed pane.
     */
    public void addTextChangeListener(TextChangeListener listener) {
        fTextChangeListeners.add(listener);
    }

    public void removeTextChangeListener(TextChangeListener listener) {
        fTextChangeListeners.remove(listener);
    }

    public void addEditorChangeListener(EditorChangeListener listener) {
        fEditorChangeListeners.add(listener);
    }

    public void removeEditorChangeListener(EditorChangeListener listener) {
        fEditorChangeListeners.remove(listener);
    }


    /**
     * Keeps the tab strip out of the focus cycle, so keyboard focus goes to the editors inside the
     * tabs.
     */
    public boolean isFocusable() {
        return false;
    }

    /**
     * Returns the focused user editor of the selected tab, prolog checked first; null when neither
     * has focus, on the call-trace tab or with no tab selected. As the tabs share editors, tabs 0
     * to 2 all check the same two components.
     */
    public Editor getActiveEditor() {
        if (0 == getSelectedIndex()) {
            if (this.toPrologUserEditor.hasFocus()) return this.toPrologUserEditor;
            if (this.toEpilogUserEditor.hasFocus()) return this.toEpilogUserEditor;
            return null;
        } else if (1 == getSelectedIndex()) {
            if (this.tcPrologUserEditor.hasFocus()) return this.tcPrologUserEditor;
            if (this.tcEpilogUserEditor.hasFocus()) return this.tcEpilogUserEditor;
            return null;
        } else if (2 == getSelectedIndex()) {
            if (this.tsPrologUserEditor.hasFocus()) return this.tsPrologUserEditor;
            if (this.tsEpilogUserEditor.hasFocus()) return this.tsEpilogUserEditor;
            return null;
        } else {
            return null;
        }
    }

    /**
     * TESTSTEP_CALLTRACE and any unknown code give null.
     */
    public Editor getUsercodeEditor(int editorCode) {
        if (editorCode == TESTOBJECT_PROLOG)
            return this.toPrologUserEditor;
        else if (editorCode == TESTOBJECT_EPILOG)
            return this.toEpilogUserEditor;
        else if (editorCode == TESTCASE_PROLOG)
            return this.tcPrologUserEditor;
        else if (editorCode == TESTCASE_EPILOG)
            return this.tcEpilogUserEditor;
        else if (editorCode == TESTSTEP_PROLOG)
            return this.tsPrologUserEditor;
        else if (editorCode == TESTSTEP_EPILOG)
            return this.tsEpilogUserEditor;
        else return null;
    }

    /**
     * Generated-editor counterpart of getActiveEditor, with the same tab and focus rules.
     */
    private Editor getGeneratedEditor() {
        if (0 == getSelectedIndex()) {
            if (toPrologGeneratedEditor.hasFocus()) return toPrologGeneratedEditor;
            if (toEpilogGeneratedEditor.hasFocus()) return toEpilogGeneratedEditor;
            return null;
        } else if (1 == getSelectedIndex()) {
            if (tcPrologGeneratedEditor.hasFocus()) return tcPrologGeneratedEditor;
            if (tcEpilogGeneratedEditor.hasFocus()) return tcEpilogGeneratedEditor;
            return null;
        } else if (2 == getSelectedIndex()) {
            if (tsPrologGeneratedEditor.hasFocus()) return tsPrologGeneratedEditor;
            if (tsEpilogGeneratedEditor.hasFocus()) return tsEpilogGeneratedEditor;
            return null;
        } else
            return null;
    }

    /**
     * Derives the code from the selected tab and which generated editor has focus, falling back to
     * the tab's prolog code; tab 3 gives TESTSTEP_CALLTRACE and no selection (-1) gives
     * TESTOBJECT_PROLOG. For example, tab 1 with focus in the epilog generated editor yields
     * TESTCASE_EPILOG 3.
     */
    public int getSelectedEditor() {
        if (0 == getSelectedIndex()) {
            if (toPrologGeneratedEditor.hasFocus()) return TESTOBJECT_PROLOG;
            if (toEpilogGeneratedEditor.hasFocus()) return TESTOBJECT_EPILOG;
            return TESTOBJECT_PROLOG;
        } else if (1 == getSelectedIndex()) {
            if (tcPrologGeneratedEditor.hasFocus()) return TESTCASE_PROLOG;
            if (tcEpilogGeneratedEditor.hasFocus()) return TESTCASE_EPILOG;
            return TESTCASE_PROLOG;
        } else if (2 == getSelectedIndex()) {
            if (tsPrologGeneratedEditor.hasFocus()) return TESTSTEP_PROLOG;
            if (tsEpilogGeneratedEditor.hasFocus()) return TESTSTEP_EPILOG;
            return TESTSTEP_PROLOG;
        } else if (3 == getSelectedIndex()) {
            return TESTSTEP_CALLTRACE;
        } else
            return TESTOBJECT_PROLOG;
    }

    /**
     * Tab 3 and no selection fall into the test-step branch; since the three fields hold the same
     * editor component, the tab index does not pick a different editor.
     */
    public PrologEpilogObject getPEObject() {
        int tabIndex = this.getSelectedIndex();

        if (tabIndex == 0)
            return toPrologUserEditor.getPEObject();
        else if (tabIndex == 1)
            return tcPrologUserEditor.getPEObject();
        else
            return tsPrologUserEditor.getPEObject();
    }


    /**
     * editorCode sagt welcher editor gewaehlt werden soll
     * editorCode =
     * 0 (TESTOBJECT_PROLOG)
     * 1 (TESTOBJECT_EPILOG)
     * 2 (TESTCASE_PROLOG)
     * 3 (TESTCASE_EPILOG)
     * 4 (TESTSTEP_PROLOG)
     * 5 (TESTSTEP_EPILOG)
     * 6 (TESTSTEP_CALLTRACE)
     *
     * @param editorCode    code des editor
     * @param fForwardEvent ob der Editorwechsel an die EditorChangeListener gemeldet wird
     */
    public void setSelectedEditor(int editorCode, boolean fForwardEvent) {
        // Stored before setSelectedIndex so the stateChanged triggered by the index change sees
        // the caller's choice; reset at the end, so a call that changes no tab leaves no
        // suppression behind.
        this.fForwardEvent = fForwardEvent;
        // Codes 0 and 1 go to tab 0, 2 and 3 to tab 1, 4 and 5 to tab 2, and 6 or more to tab 3; a
        // negative code falls into the first branch and is handled there as the epilog.
        if (editorCode < TESTCASE_PROLOG) {
            // The tab's documents are loaded and the shared editors moved into this tab's split
            // panes before the index changes, so the tab is filled when it appears.
            displayTOEditors();
            displayTOEditors();
            // When the index really changes, Swing calls stateChanged synchronously, which calls
            // setSelectedEditor again with the tab's prolog code; that nested call finds the index
            // already set, so no further event fires and the recursion stops after one level.
            this.setSelectedIndex(0);
            if (editorCode == TESTOBJECT_PROLOG) {
                // Focus is requested after setSelectedIndex, so the caller's editor replaces the
                // prolog focus set by the nested stateChanged call; the caret goes to the start of
                // the text.
                this.toPrologUserEditor.requestFocus();
                this.toPrologUserEditor.setCaretPosition(0);
            } else {
                this.toEpilogUserEditor.requestFocus();
                this.toEpilogUserEditor.setCaretPosition(0);
            }
        } else if (editorCode < TESTSTEP_PROLOG) {
            displayTCEditors();
            displayTCEditors();
            this.setSelectedIndex(1);
            if (editorCode == TESTCASE_PROLOG) {
                this.tcPrologUserEditor.requestFocus();
                this.tcPrologUserEditor.setCaretPosition(0);
            } else {
                this.tcEpilogUserEditor.requestFocus();
                this.tcEpilogUserEditor.setCaretPosition(0);
            }
        } else {
            displayTSEditors();
            displayTSEditors();
            if (editorCode < TESTSTEP_CALLTRACE) {
                this.setSelectedIndex(2);
                if (editorCode == TESTSTEP_PROLOG) {
                    this.tsPrologUserEditor.requestFocus();
                    this.tsPrologUserEditor.setCaretPosition(0);
                } else {
                    this.tsEpilogUserEditor.requestFocus();
                    this.tsEpilogUserEditor.setCaretPosition(0);
                }
            } else {
                // Requires the fourth tab, which setup adds only under its call-trace condition;
                // with three tabs, setSelectedIndex(3) throws IndexOutOfBoundsException.
                displayTSCallTraceEditor();
                this.setSelectedIndex(3);
            }
        }
        // Restores forwarding for the next tab change, also when no tab changed and stateChanged
        // never ran.
        this.fForwardEvent = true;
    }

    /**
     * Saves user editors first, then generated ones; with the shared editors each of the four
     * components receives save three times.
     */
    public void save() {
        this.toPrologUserEditor.save();
        this.toEpilogUserEditor.save();
        this.tcPrologUserEditor.save();
        this.tcEpilogUserEditor.save();
        this.tsPrologUserEditor.save();
        this.tsEpilogUserEditor.save();

        this.toPrologGeneratedEditor.save();
        this.toEpilogGeneratedEditor.save();
        this.tcPrologGeneratedEditor.save();
        this.tcEpilogGeneratedEditor.save();
        this.tsPrologGeneratedEditor.save();
        this.tsEpilogGeneratedEditor.save();
    }


    /**
     * true puts the generated editors into the top slot of all six split panes and halves them
     * afterwards; false empties every top slot, leaving only the user editors.
     */
    public void showGeneratedCode(boolean selected) {
        if (selected) { //User wants to set generated code visible
            toPrologSplitter.setLeftComponent(this.toPrologGeneratedEditor);
            toEpilogSplitter.setLeftComponent(this.toEpilogGeneratedEditor);
            tcPrologSplitter.setLeftComponent(this.tcPrologGeneratedEditor);
            tcEpilogSplitter.setLeftComponent(this.tcEpilogGeneratedEditor);
            tsPrologSplitter.setLeftComponent(this.tsPrologGeneratedEditor);
            tsEpilogSplitter.setLeftComponent(this.tsEpilogGeneratedEditor);
            // Deferred to the event queue because JSplitPane turns a proportion into pixels from
            // its current size, which is recalculated only after the pending layout.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    toPrologSplitter.setDividerLocation(0.5);
                    toEpilogSplitter.setDividerLocation(0.5);
                    tcPrologSplitter.setDividerLocation(0.5);
                    tcEpilogSplitter.setDividerLocation(0.5);
                    tsPrologSplitter.setDividerLocation(0.5);
                    tsEpilogSplitter.setDividerLocation(0.5);
                }
            });
        } else {
            toPrologSplitter.setLeftComponent(null);
            toEpilogSplitter.setLeftComponent(null);
            tcPrologSplitter.setLeftComponent(null);
            tcEpilogSplitter.setLeftComponent(null);
            tsPrologSplitter.setLeftComponent(null);
            tsEpilogSplitter.setLeftComponent(null);
        }
    }



    /**
     * An editor whose document is empty after the change reports its prolog or epilog as removed,
     * any other length as added; for example, deleting the last character of an epilog gives
     * epilogRemoved, typing into an empty prolog gives prologAdded. Nothing happens while no text
     * listener is registered.
     */
    public void objectChanged(ObjectChangeEvent e) {
        if (!fTextChangeListeners.isEmpty()) {
            // Precondition: the event source is an Editor; any other source throws
            // ClassCastException.
            Editor editor = (Editor)e.getSource();
            boolean removed = editor.getDocument().getLength() == 0;
            // Any object type other than PROLOG_OBJECT is handled as an epilog change.
            if (e.getObjectType() == ObjectChangeEvent.PROLOG_OBJECT) { // A prolog has changed
                if (removed) {
                    for (Iterator listeners = fTextChangeListeners.iterator(); listeners.hasNext();) {
                        ((TextChangeListener)listeners.next()).prologRemoved(e);
                    }
                } else {
                    for (Iterator listeners = fTextChangeListeners.iterator(); listeners.hasNext();) {
                        ((TextChangeListener)listeners.next()).prologAdded(e);
                    }
                }
            } else { // An epilog has changed
                if (removed) {
                    for (Iterator listeners = fTextChangeListeners.iterator(); listeners.hasNext();) {
                        ((TextChangeListener)listeners.next()).epilogRemoved(e);
                    }
                } else {
                    for (Iterator listeners = fTextChangeListeners.iterator(); listeners.hasNext();) {
                        ((TextChangeListener)listeners.next()).epilogAdded(e);
                    }
                }
            }
        }
    }

    /**
     * Clears all twelve slots, that is the four shared editors.
     */
    public void clearAll() {
        toPrologUserEditor.setText("");
        toEpilogUserEditor.setText("");
        tcPrologUserEditor.setText("");
        tcEpilogUserEditor.setText("");
        tsPrologUserEditor.setText("");
        tsEpilogUserEditor.setText("");
        toPrologGeneratedEditor.setText("");
        toEpilogGeneratedEditor.setText("");
        tcPrologGeneratedEditor.setText("");
        tcEpilogGeneratedEditor.setText("");
        tsPrologGeneratedEditor.setText("");
        tsEpilogGeneratedEditor.setText("");
    }

    /**
     * Runs for every tab change. It re-displays the tab's editors through setSelectedEditor and
     * then notifies editor listeners unless the change comes from setSelectedEditor called with
     * false.
     */
    public void stateChanged(ChangeEvent e) {
        try {
            // Read before the nested setSelectedEditor call, which sets the flag back to true, so
            // a caller's false is still seen here.
            boolean forward = fForwardEvent;
            // Each tab is redisplayed with its prolog code, so a tab switch by mouse also moves
            // the shared editors into the newly shown tab.
            switch (getSelectedIndex()) {
                case 0:
                    setSelectedEditor(TESTOBJECT_PROLOG, true);
                    break;
                case 1:
                    setSelectedEditor(TESTCASE_PROLOG, true);
                    break;
                case 2:
                    setSelectedEditor(TESTSTEP_PROLOG, true);
                    break;
                case 3:
                    setSelectedEditor(TESTSTEP_CALLTRACE, true);
                    break;
            }
            if (forward) {
                fireEditorChangeEvents();
            }
        } finally {
            //Reset the flag
            fForwardEvent = true;
        }
    }

    /**
     * Tabs 0, 1 and 2 report their prolog code; any other index, including 3, reports
     * TESTSTEP_CALLTRACE.
     */
    private void fireEditorChangeEvents() {
        if (!fEditorChangeListeners.isEmpty()) {
            EditorChangeEvent e;
            int selectedIndex = getSelectedIndex();
            if (selectedIndex == 0) {
                e = new EditorChangeEvent(this, TESTOBJECT_PROLOG);
            } else if (selectedIndex == 1) {
                e = new EditorChangeEvent(this, TESTCASE_PROLOG);
            } else if (selectedIndex == 2) {
                e = new EditorChangeEvent(this, TESTSTEP_PROLOG);
            } else {
                e = new EditorChangeEvent(this, TESTSTEP_CALLTRACE);
            }
            for (Iterator listeners = fEditorChangeListeners.iterator(); listeners.hasNext();) {
                ((EditorChangeListener)listeners.next()).editorChanged(e);
            }
        }
    }


    /**
     * Order matters: documents and listener sets first, then split panes, editor display and tabs,
     * and the change listener last, because the first addTab selects tab 0 and fires a change that
     * must not reach stateChanged in a half-built pane.
     */
    private void setup(HashMap keyBindings, int code, int jeditLangtypeFlag) {
        fForwardEvent = true;

        // The keys are the same for all three tabs, but each tab gets its own document objects, so
        // each tab keeps separate text under the same keys.
        toPrologUserDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                false,
                false));
        toPrologGeneratedDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                false,
                true));
        toEpilogUserDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                true,
                false));
        toEpilogGeneratedDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                true,
                true));

        tcPrologUserDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                false,
                false));
        tcPrologGeneratedDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                false,
                true));
        tcEpilogUserDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                true,
                false));
        tcEpilogGeneratedDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                true,
                true));

        tsPrologUserDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                false,
                false));
        tsPrologGeneratedDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                false,
                true));
        tsEpilogUserDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                true,
                false));
        tsEpilogGeneratedDocument = new EditorDocument(PrologEpilogObject.getKey(code,
                true,
                true));

        fTextChangeListeners = new HashSet();
        fEditorChangeListeners = new HashSet();

        // One node for all six split panes; see propertyChange and createSplitPane.
        fPreferences = UCEApplication.getPreferences().node("Testobject");

        toPrologSplitter = createSplitPane();
        toEpilogSplitter = createSplitPane();

        tcPrologSplitter = createSplitPane();
        tcEpilogSplitter = createSplitPane();

        tsPrologSplitter = createSplitPane();
        tsEpilogSplitter = createSplitPane();

        // Every divider move reaches propertyChange, which stores it.
        toPrologSplitter.addPropertyChangeListener(this);
        toEpilogSplitter.addPropertyChangeListener(this);
        tcPrologSplitter.addPropertyChangeListener(this);
        tcEpilogSplitter.addPropertyChangeListener(this);
        tsPrologSplitter.addPropertyChangeListener(this);
        tsEpilogSplitter.addPropertyChangeListener(this);


        // Each tab is displayed once so documents, spinner and call trace get their initial state;
        // the test-object display runs last so the shared editors end up in tab 0's split panes,
        // the tab that addTab selects first.
        displayTOEditors();
        displayTOEditors();
        displayTCEditors();
        displayTCEditors();
        displayTSEditors();
        displayTSEditors();

        displayTSCallTraceEditor();

        displayTOEditors();
        displayTOEditors();


        // GridLayout(2, 0) stacks the prolog split pane above the epilog one at equal heights.
        JPanel TOPanel = new JPanel(new GridLayout(2, 0));
        TOPanel.add(toPrologSplitter);
        TOPanel.add(toEpilogSplitter);
        addTab("Testobject Prolog / Epilog", TOPanel);

        JPanel TCPanel = new JPanel(new GridLayout(2, 0));
        TCPanel.add(tcPrologSplitter);
        TCPanel.add(tcEpilogSplitter);
        addTab("Testcase Prolog / Epilog", TCPanel);


        JPanel TSPanel = new JPanel(new BorderLayout(0, 0));
        JPanel TS_SubPanel = new JPanel(new GridLayout(2, 0));

        TS_SubPanel.add(tsPrologSplitter);
        TS_SubPanel.add(tsEpilogSplitter);
        TSPanel.add(TS_SubPanel, BorderLayout.CENTER);
        // Widens the combobox by 50 pixels over its preferred width, keeping its preferred height.
        tsSelectionCombobox.setPreferredSize(new Dimension(
                (int)tsSelectionCombobox.getPreferredSize().getWidth() + 50,
                (int)tsSelectionCombobox.getPreferredSize().getHeight()));
        tsSelectionCombobox.setEnabled(false);

        tsRepeatcountSpinner.setMaximumSize(tsRepeatcountSpinner.getMinimumSize());
        tsRepeatcountSpinner.addChangeListener(Listener.RepeatCountChangeListener);

        JPanel tsComboPanel = new JPanel(new BorderLayout(5, 5));
        JPanel tsRepeatCountPanel = new JPanel(new BorderLayout(0, 0));

        tsComboPanel.add(new JLabel("Teststep "), BorderLayout.WEST);
        tsComboPanel.add(tsSelectionCombobox, BorderLayout.CENTER);
        tsComboPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 2, 5));
        tsRepeatCountPanel.add(tsComboPanel, BorderLayout.WEST);

        // A 100-pixel strut in the centre separates the step selector on the left from the repeat
        // count on the right.
        tsRepeatCountPanel.add(Box.createHorizontalStrut(100), BorderLayout.CENTER);

        JPanel rCountPanel = new JPanel(new BorderLayout(5, 5));
        rCountPanel.add(new JLabel("Repeat Count "), BorderLayout.WEST);
        rCountPanel.add(this.tsRepeatcountSpinner, BorderLayout.CENTER);
        rCountPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 2, 5));
        tsRepeatCountPanel.add(rCountPanel, BorderLayout.EAST);

        TSPanel.add(tsRepeatCountPanel, BorderLayout.NORTH);
        addTab("Teststep Prolog / Epilog", TSPanel);

        // The call-trace tab, index 3, is added only when the flag is 1, at least one traceable
        // function exists and the trace feature is enabled; otherwise the pane has three tabs.
        if ((jeditLangtypeFlag == 1) &&
                (UsercodeDocument.getTraceableFunctionsMap().size() > 0) && Main.isTraceFeatureEnabled()) {
            tsCallTraceEditor = new TSCallTraceEditor();
            JPanel TSCallTracePanel = new JPanel(new BorderLayout(0, 0));
            TSCallTracePanel.add(TSCallTraceTrigger.getSharedInstance(), BorderLayout.NORTH);
            TSCallTracePanel.add(tsCallTraceEditor, BorderLayout.CENTER); //Panel
            addTab("Teststep Call Trace", TSCallTracePanel);
        }
        super.addChangeListener(this);
    }

    /**
     * While tab 0 shows, the shared editors display these documents, so their listeners are
     * removed while the object is bound and only this pane is added back; on another tab the
     * editors show other documents and are left alone.
     */
    public void setTestObject(TestObject object) {
        if (getSelectedIndex() == 0) {
            toPrologUserEditor.removeAllListeners();
            toEpilogUserEditor.removeAllListeners();

            toPrologGeneratedEditor.removeAllListeners();
            toEpilogGeneratedEditor.removeAllListeners();
        }
        toPrologUserDocument.setPEObject(object);
        toEpilogUserDocument.setPEObject(object);
        toPrologGeneratedDocument.setPEObject(object);
        toEpilogGeneratedDocument.setPEObject(object);

        // The generated documents are bound to the object too, but only the user documents are
        // handed to it.
        object.setPrologEditorDocument(toPrologUserDocument);
        object.setEpilogEditorDocument(toEpilogUserDocument);
        if (getSelectedIndex() == 0) {
            toPrologUserEditor.addObjectChangeListener(this);
            toEpilogUserEditor.addObjectChangeListener(this);

            toPrologGeneratedEditor.addObjectChangeListener(this);
            toEpilogGeneratedEditor.addObjectChangeListener(this);
        }
    }

    /**
     * Same steps as setTestObject for the test-case documents, guarded by tab 1.
     */
    public void setTestCase(TestCase tc) {
        if (getSelectedIndex() == 1) {
            tcPrologUserEditor.removeAllListeners();
            tcEpilogUserEditor.removeAllListeners();

            tcPrologGeneratedEditor.removeAllListeners();
            tcEpilogGeneratedEditor.removeAllListeners();
        }

        tcPrologUserDocument.setPEObject(tc);
        tcEpilogUserDocument.setPEObject(tc);
        tcPrologGeneratedDocument.setPEObject(tc);
        tcEpilogGeneratedDocument.setPEObject(tc);

        tc.setPrologEditorDocument(tcPrologUserDocument);
        tc.setEpilogEditorDocument(tcEpilogUserDocument);

        if (getSelectedIndex() == 1) {
            tcPrologUserEditor.addObjectChangeListener(this);
            tcEpilogUserEditor.addObjectChangeListener(this);

            tcPrologGeneratedEditor.addObjectChangeListener(this);
            tcEpilogGeneratedEditor.addObjectChangeListener(this);
        }
    }

    /**
     * Same steps for the test-step documents, guarded by tab 2, plus the repeat count, the step
     * selector and the shared call-trace table.
     */
    public void setTestStep(TestStep ts) {
        // The repeat listener is detached while the spinner is set, so loading a step's count is
        // not reported as a user edit.
        tsRepeatcountSpinner.removeChangeListener(Listener.RepeatCountChangeListener);
        // The count reaches the spinner as a Long built from its decimal string.
        tsRepeatcountSpinner.setValue(new Long(ts.getRepeatCount() + ""));
        tsRepeatcountSpinner.addChangeListener(Listener.RepeatCountChangeListener);

        if (getSelectedIndex() == 2) {
            tsPrologUserEditor.removeAllListeners();
            tsEpilogUserEditor.removeAllListeners();

            tsPrologGeneratedEditor.removeAllListeners();
            tsEpilogGeneratedEditor.removeAllListeners();
        }

        tsPrologUserDocument.setPEObject(ts);
        tsEpilogUserDocument.setPEObject(ts);
        tsPrologGeneratedDocument.setPEObject(ts);
        tsEpilogGeneratedDocument.setPEObject(ts);

        ts.setPrologEditorDocument(tsPrologUserDocument);
        ts.setEpilogEditorDocument(tsEpilogUserDocument);

        // Searches from last item to first by identity and selects the first match; a step not in
        // the list leaves the selection unchanged. For example, with three items and ts at index
        // 1, the loop checks 2, then 1, selects 1 and stops.
        int i = tsSelectionCombobox.getModel().getSize() - 1;
        while (i > -1) {
            if (((TestStep)tsSelectionCombobox.getItemAt(i)) == ts) {
                tsSelectionCombobox.setSelectedIndex(i);
                break;
            }
            i--;
        }
        // The call-trace table follows the step even while another tab is showing.
        CallTraceTable.getSharedInstance().setTestStep(ts);
        if (getSelectedIndex() == 2) {
            tsPrologUserEditor.addObjectChangeListener(this);
            tsEpilogUserEditor.addObjectChangeListener(this);

            tsPrologGeneratedEditor.addObjectChangeListener(this);
            tsEpilogGeneratedEditor.addObjectChangeListener(this);
        }
    }

    /**
     * Loads the test-object documents into the shared editors and places them in the test-object
     * split panes; listeners are removed while the documents load and this pane is added back at
     * the end.
     */
    private void displayTOEditors() {
        toPrologUserEditor.removeAllListeners();
        toEpilogUserEditor.removeAllListeners();

        toPrologGeneratedEditor.removeAllListeners();
        toEpilogGeneratedEditor.removeAllListeners();

        toPrologUserEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        false,
                        false), //Key
                ObjectChangeEvent.PROLOG_OBJECT,
                jeditLangtypeFlag,
                false,
                this.toPrologUserDocument);
        toPrologGeneratedEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        false,
                        true), //Key
                ObjectChangeEvent.PROLOG_OBJECT,
                jeditLangtypeFlag,
                true,
                this.toPrologGeneratedDocument);

        toEpilogUserEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        true,
                        false), //Key
                ObjectChangeEvent.EPILOG_OBJECT,
                jeditLangtypeFlag,
                false,
                this.toEpilogUserDocument);
        toEpilogGeneratedEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        true,
                        true), //Key
                ObjectChangeEvent.EPILOG_OBJECT,
                jeditLangtypeFlag,
                true,
                this.toEpilogGeneratedDocument);

        // On a vertical split the right component is the bottom one; a non-empty generated
        // document puts its editor on top and starts the split at half height.
        toPrologSplitter.setRightComponent(toPrologUserEditor);
        if (toPrologGeneratedDocument.getLength() > 0) {
            toPrologSplitter.setLeftComponent(toPrologGeneratedEditor);
            toPrologSplitter.setDividerLocation(0.5);
        } else {
            toPrologSplitter.setLeftComponent(null);
        }

        toEpilogSplitter.setRightComponent(toEpilogUserEditor);
        if (toEpilogGeneratedDocument.getLength() > 0) {
            toEpilogSplitter.setLeftComponent(toEpilogGeneratedEditor);
            toEpilogSplitter.setDividerLocation(0.5);
        } else {
            toEpilogSplitter.setLeftComponent(null);
        }


        // The moved editors are revalidated so their layout is recomputed in their new parents.
        this.toPrologUserEditor.revalidate();
        this.toEpilogUserEditor.revalidate();

        this.toPrologGeneratedEditor.revalidate();
        this.toEpilogGeneratedEditor.revalidate();

        toPrologUserEditor.addObjectChangeListener(this);
        toEpilogUserEditor.addObjectChangeListener(this);

        toPrologGeneratedEditor.addObjectChangeListener(this);
        toEpilogGeneratedEditor.addObjectChangeListener(this);

    }

    /**
     * Same sequence as displayTOEditors for the test-case documents and split panes, without the
     * revalidate calls.
     */
    private void displayTCEditors() {
        tcPrologUserEditor.removeAllListeners();
        tcEpilogUserEditor.removeAllListeners();

        tcPrologGeneratedEditor.removeAllListeners();
        tcEpilogGeneratedEditor.removeAllListeners();

        tcPrologUserEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        false,
                        false), //Key
                ObjectChangeEvent.PROLOG_OBJECT,
                jeditLangtypeFlag,
                false,
                this.tcPrologUserDocument);
        tcPrologGeneratedEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        false,
                        true), //Key
                ObjectChangeEvent.PROLOG_OBJECT,
                jeditLangtypeFlag,
                true,
                this.tcPrologGeneratedDocument);

        tcEpilogUserEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        true,
                        false), //Key
                ObjectChangeEvent.EPILOG_OBJECT,
                jeditLangtypeFlag,
                false,
                this.tcEpilogUserDocument);
        tcEpilogGeneratedEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        true,
                        true), //Key
                ObjectChangeEvent.EPILOG_OBJECT,
                jeditLangtypeFlag,
                true,
                this.tcEpilogGeneratedDocument);

        tcPrologSplitter.setRightComponent(tcPrologUserEditor);
        if (tcPrologGeneratedDocument.getLength() > 0) {
            tcPrologSplitter.setLeftComponent(tcPrologGeneratedEditor);
            tcPrologSplitter.setDividerLocation(0.5);
        } else {
            tcPrologSplitter.setLeftComponent(null);
        }

        tcEpilogSplitter.setRightComponent(tcEpilogUserEditor);
        if (tcEpilogGeneratedDocument.getLength() > 0) {
            tcEpilogSplitter.setLeftComponent(tcEpilogGeneratedEditor);
            tcEpilogSplitter.setDividerLocation(0.5);
        } else {
            tcEpilogSplitter.setLeftComponent(null);
        }

        tcPrologUserEditor.addObjectChangeListener(this);
        tcEpilogUserEditor.addObjectChangeListener(this);

        tcPrologGeneratedEditor.addObjectChangeListener(this);
        tcEpilogGeneratedEditor.addObjectChangeListener(this);
    }

    /**
     * Same sequence for the test-step documents, and also syncs the repeat spinner.
     */
    private void displayTSEditors() {
        tsPrologUserEditor.removeAllListeners();
        tsEpilogUserEditor.removeAllListeners();

        tsPrologGeneratedEditor.removeAllListeners();
        tsEpilogGeneratedEditor.removeAllListeners();

        tsPrologUserEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        false,
                        false), //Key
                ObjectChangeEvent.PROLOG_OBJECT,
                jeditLangtypeFlag,
                false,
                this.tsPrologUserDocument);
        tsPrologGeneratedEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        false,
                        true), //Key
                ObjectChangeEvent.PROLOG_OBJECT,
                jeditLangtypeFlag,
                true,
                this.tsPrologGeneratedDocument);

        tsEpilogUserEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        true,
                        false), //Key
                ObjectChangeEvent.EPILOG_OBJECT,
                jeditLangtypeFlag,
                false,
                this.tsEpilogUserDocument);
        tsEpilogGeneratedEditor.displayDocument(keyBindings,
                PrologEpilogObject.getKey(
                        code,
                        true,
                        true), //Key
                ObjectChangeEvent.EPILOG_OBJECT,
                jeditLangtypeFlag,
                true,
                this.tsEpilogGeneratedDocument);

        tsPrologSplitter.setRightComponent(tsPrologUserEditor);
        if (tsPrologGeneratedDocument.getLength() > 0) {
            tsPrologSplitter.setLeftComponent(tsPrologGeneratedEditor);
            tsPrologSplitter.setDividerLocation(0.5);
        } else {
            tsPrologSplitter.setLeftComponent(null);
        }

        tsEpilogSplitter.setRightComponent(tsEpilogUserEditor);
        if (tsEpilogGeneratedDocument.getLength() > 0) {
            tsEpilogSplitter.setLeftComponent(tsEpilogGeneratedEditor);
            tsEpilogSplitter.setDividerLocation(0.5);
        } else {
            tsEpilogSplitter.setLeftComponent(null);
        }


        // Without a bound object the spinner keeps its value; otherwise the object is read as a
        // TestStep, the type setTestStep binds.
        if (tsPrologUserDocument.getPEObject() != null) {
            tsRepeatcountSpinner.setValue(new Long(((TestStep)tsPrologUserDocument.getPEObject()).
                    getRepeatCount() +
                    ""));
        }
        tsPrologUserEditor.addObjectChangeListener(this);
        tsEpilogUserEditor.addObjectChangeListener(this);

        tsPrologGeneratedEditor.addObjectChangeListener(this);
        tsEpilogGeneratedEditor.addObjectChangeListener(this);
    }


    /**
     * Hands whatever object the test-step prolog document holds to the shared call-trace table and
     * traceable-functions list.
     */
    private void displayTSCallTraceEditor() {
        CallTraceTable.getSharedInstance().setTestStep((TestStep)tsPrologUserDocument.getPEObject());
        TraceableFunctionsList.getSharedInstance().setTestStep((TestStep)tsPrologUserDocument.getPEObject());
    }


    /**
     * Builds a vertical split pane that never takes focus and restores the shared divider location
     * each time it is added to a displayed hierarchy.
     */
    private JSplitPane createSplitPane() {
        return new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
            public boolean isFocusable() {
                return false;
            }


            // Restores only while a top component, the generated editor, is present; the stored
            // value defaults to 200 pixels.
            public void addNotify() {
                super.addNotify();
                if (null != this.getTopComponent()) {
                    final int location = fPreferences.getInt("dividerLocation", 200);

                    // Runs on the event queue, after addNotify and the work queued before it have
                    // finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setDividerLocation(location);
                        }
                    });
                }
            }
        };
    }

    /**
     * Stores the divider location of any split pane that has a top component; panes showing only
     * the user editor store nothing. All six share one key, so the last moved divider sets the
     * location every pane restores, and the 0.5 splits in the display methods are stored here too,
     * as pixels.
     */
    public void propertyChange(java.beans.PropertyChangeEvent e) {
        if (e.getSource() instanceof JSplitPane) {
            JSplitPane splitPane = (JSplitPane)e.getSource();

            if (e.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
                if (null != splitPane.getTopComponent()) {
                    fPreferences.putInt("dividerLocation", splitPane.getDividerLocation());
                }
            }
        }
    }

    /**
     * Spinner for the repeat count that takes over its text field's key handling: it keeps the
     * field's original key listeners, removes them from the field and forwards only digit,
     * backspace and delete presses to them.
     */
    class RepeatSpinner extends JSpinner implements KeyListener {
        ArrayList keylisteners = new ArrayList();


        public RepeatSpinner() {
            // Starts at 1 and steps by 1 between 1 and 100000000.
            super(new SpinnerNumberModel(1, 1, 100000000, 1));

            JTextField textField = ((DefaultEditor)super.getEditor()).getTextField();

            // The original listeners are copied before removal so keyPressed can still hand
            // allowed keys to them.
            this.keylisteners.addAll(Arrays.asList(textField.getKeyListeners()));

            for (Iterator i = this.keylisteners.iterator(); i.hasNext(); ) {
                textField.removeKeyListener((KeyListener)i.next());
            }

            // After this the spinner is the field's only key listener from construction.
            textField.addKeyListener(this);

        }

        /**
         * An allowed key goes to the original listeners; then, on the event queue, the text is
         * committed to the model and the caret moved to the end, and a failed commit, such as
         * unparseable text, is ignored so the model keeps its value. Any other key queues a reset
         * of the field to the current value, undoing its edit.
         */
        public void keyPressed(final KeyEvent e) {
            final JFormattedTextField field = ((DefaultEditor)super.getEditor()).getTextField();
            // Key codes 8 and 127 are KeyEvent.VK_BACK_SPACE and KeyEvent.VK_DELETE.
            if (Character.isDigit(e.getKeyChar()) || e.getKeyCode() == 8 || e.getKeyCode() == 127) {
                for (Iterator i = this.keylisteners.iterator(); i.hasNext(); ) {
                    ((KeyListener)i.next()).keyPressed(e);
                }

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            commitEdit();

                            field.setCaretPosition(field.getText().length());
                        } catch (Exception e) {
                            ;
                        }
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ((DefaultEditor)getEditor()).getTextField().setText(getValue().toString());
                    }
                });
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(final KeyEvent e) {
            // A typed character is dropped once the field already holds more than nine characters,
            // so typing stops at ten: a tenth digit still goes in, an eleventh is consumed.
            if (((DefaultEditor)super.getEditor()).getTextField().getText().length() > 9) {
                e.consume();
            }
        }
    }
}
