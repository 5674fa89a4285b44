/*
 * Builds, caches and keeps up to date the Swing actions behind the usercode editor's menus,
 * toolbar and buttons. getAction maps a command string to an action object that it creates on
 * first use and then stores, so every caller shares one instance per command. putComponent and the
 * getters register and look up the widgets themselves under a key made of the command name and the
 * widget class. startEnabler launches a daemon thread that, about every 300 ms and on the event
 * thread, reads the editor and call trace state and enables, selects or locks those shared actions
 * and widgets.
 */
package com.obbebex.uce.gui;

import com.obbebex.swing.jedit.ConfigDialog;
import com.obbebex.tessy.library.Help;
import com.obbebex.tessy.library.ToolManager;
import com.obbebex.uce.model.TraceableFunction;
import com.obbebex.uce.model.UsercodeDocument;
import com.obbebex.uce.swing.JToolBarButton;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

//////////////////////////////////////////////////////////////////////
//
//     Class : UCEAction 
//
//   Description : UCE main Action class.
//
//=======================================================================
public class UCEAction {
    /**
     * The single enabler thread. It stays null until startEnabler runs, and the null test there
     * stops a second thread from being created.
     */
    private static EnablerThread enabler = null;
    /**
     * Registered widgets, keyed by getKey as the command name plus a colon and the class name. One
     * command can therefore have a toolbar button, a menu item and a plain button stored side by
     * side without overwriting each other.
     */
    private static HashMap components = new HashMap();
    /**
     * Actions created by getAction, keyed by command name. Because there is one shared instance
     * per command, enabling or disabling it once reaches every button and menu item bound to it.
     */
    private static HashMap actions = new HashMap();
    /**
     * The icons are loaded from the system class path when the class initialises. The empty
     * picture serves the help, delete-all, select-all and exit actions, which have no picture of
     * their own.
     */
    private static final Icon fEmptyIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/empty.png"));
    private static final Icon fFileSaveIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/save.png"));
    private static final Icon fEditCutIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/cut.png"));
    private static final Icon fEditCopyIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/copy.png"));
    private static final Icon fEditPasteIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/paste.png"));
    private static final Icon fShowGeneratedIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/generated.png"));
    private static final Icon fShowSpecificIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/specific.png"));
    private static final Icon fToolStartTDEIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/start_tde.png"));
    private static final Icon fCLanguageIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/c.png"));
    private static final Icon fPyLanguageIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/python.png"));
    private static final Icon fPrLanguageIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/practice.png"));
    
    /**
     * Arrow pictures reused by the call trace actions: left for adding, right for removing and
     * clearing, up and down for moving entries.
     */
    private static final Icon fAddStubIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/left.png"));
    private static final Icon fRemoveStubIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/right.png"));
    private static final Icon fMoveStubUpIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/up.png"));
    private static final Icon fMoveStubDownIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/down.png"));
    private static final Icon fCompileIcon = new ImageIcon(ClassLoader.getSystemResource("pictures/compile.png"));
    
    //==========================================================================================
    // this constants must be used when getting the component of ToolBarButton class
    //
    public static Class TOOLBAR_BUTTON_CLASS = loadClass("com.obbebex.uce.swing.JToolBarButton");
    
    //==========================================================================================
    // this constants must be used when getting the component of JMenuItem class
    //
    public static Class MENU_ITEM_CLASS = loadClass("javax.swing.JMenuItem");
    
    //==========================================================================================
    // this constants must be used when getting the component of JButton class
    //
    public static Class JBUTTON_CLASS = loadClass("javax.swing.JButton");
    
    //==========================================================================================
    // called externaly to get and start the thread that will handle the availability of the
    // actions: buttons, menu items
    //
    static void startEnabler() {
        // Only the first call creates and starts a thread; any later call returns without effect.
        if (enabler == null) {
            enabler = new EnablerThread();
            enabler.setPriority(Thread.MIN_PRIORITY);
            // Daemon status means the endless update loop does not keep the VM alive once the
            // other threads end.
            enabler.setDaemon(true);
            enabler.start();
        }
    } //  [startEnabler]
    
    //==========================================================================================
    // called by the calling environment to get the action for a specific event.
    // the actions are used for buttons and menu items.
    //
    public static Action getAction(String name) {
        
        // A cached instance is returned when present, so repeated lookups never build a second
        // action for the same command.
        Action action = (Action)actions.get(name);
        
        // Names are compared with ==, so a match needs the very same String instance. String
        // literals are interned across classes and meet this rule; strings built at run time fall
        // through to null. An unknown name returns null without caching anything, so a later call
        // tries again. The trace actions are bound once, at creation, to the shared CallTraceTable
        // and TraceableFunctionsList; their constructors throw NullPointerException if either is
        // null.
        if (action == null) {
            if  (name == "CMD_FILE_SAVE")         action = new FileSaveAction();
            else if (name == "CMD_FILE_EXIT")     action = new FileExitAction();
            else if (name == "CMD_EDIT_CUT")      action = new EditCutAction();
            else if (name == "CMD_EDIT_COPY")     action = new EditCopyAction();
            else if (name == "CMD_EDIT_PASTE")    action = new EditPasteAction();
            else if (name == "CMD_EDIT_SELECT_ALL") action = new EditSelectAllAction();
            else if (name == "CMD_EDIT_DELETE_ALL") action = new EditDeleteAllAction();
            else if (name == "CMD_EDIT_SPECIFIC") action = new EditSpecificAction();
            else if (name == "CMD_TOOLS_START_TDE")     action = new ToolStartTDEAction();
            else if (name == "CMD_TOOLS_START_CFG_C")    action = new ToolStartCEditorConfig();
            else if (name == "CMD_TOOLS_START_CFG_PY")   action = new ToolStartPythonEditorConfig();
            else if (name == "CMD_TOOLS_START_CFG_PR")   action = new ToolStartPracticeEditorConfig();
            else if (name == "CMD_HELP_USERCODE")                action = new HelpUsercodeAction("usercode1",                "Usercode");
            else if (name == "CMD_HELP_STARTING_THE_UCE")    action = new HelpUsercodeAction("startingtheusercodeeditoruce", "Starting The Usercode Editor");
            else if (name == "CMD_HELP_USING_THE_UCE")           action = new HelpUsercodeAction("usingtheuce1",                "Using The Usercode Editor");
            else if (name == "CMD_HELP_ENTER_C_CODE")                action = new HelpUsercodeAction("enterccode",           "Enter C Code");
            else if (name == "CMD_HELP_ENTER_SCRIPT_COMMANDS")   action = new HelpUsercodeAction("enterscriptcommands", "Enter Script Commands");
            else if (name == "CMD_ADD_FUNC_TO_TRACE")   action = new AddFunctionToTraceAction(CallTraceTable.getSharedInstance(),TraceableFunctionsList.getSharedInstance());
            else if (name == "CMD_REMOVE_FUNC_FROM_TRACE")   action = new RemoveFunctionFromTraceAction(CallTraceTable.getSharedInstance());
            else if (name == "CMD_LIFT_FUNC_IN_TRACE")   action = new LiftFunctionInTraceAction(CallTraceTable.getSharedInstance());
            else if (name == "CMD_DROP_FUNC_IN_TRACE")   action = new DropFunctionInTraceAction(CallTraceTable.getSharedInstance());
            else if (name == "CMD_APPLY_TRACE_ON_THE_WHOLE")   action = new ApplyActualTraceAction(CallTraceTable.getSharedInstance());
            else if (name == "CMD_CLEAR_TRACE")   action = new ClearTraceAction(CallTraceTable.getSharedInstance());
            else if (name == "CMD_COMPILE_USERCODE")   action = new CompileUsercodeAction();
            else return null;
            
            // Only actions that were actually built reach this point, because the unknown-name
            // branch has already returned, so the cache never holds null.
            actions.put(name, action);
        }
        return action;
    } //  [getAction]
    
    //==========================================================================================
    // used to get a ToolBarButton object by its name
    //
    public static JToolBarButton getToolBarButton(String name) {
        // Returns null when no toolbar button was registered under this name with putComponent.
        // The class constant used for the key matches the class of the cast.
        return (JToolBarButton)getComponent(name, TOOLBAR_BUTTON_CLASS);
    } //  [getToolBarButton]
    
    //==========================================================================================
    // used to get a MenuItem object by its name
    //
    public static JMenuItem getMenuItem(String name) {
        // Same lookup, keyed with the JMenuItem class. A JCheckBoxMenuItem stored under this key
        // can be cast further by the caller.
        return (JMenuItem)getComponent(name, MENU_ITEM_CLASS);
    } //  [getMenuItem]
    
    //==========================================================================================
    // used to get a JButton object by its name
    //
    public static JButton getButton(String name) {
        // Same lookup, keyed with the JButton class. It returns null for commands that have only a
        // menu item or a toolbar button.
        return (JButton)getComponent(name, JBUTTON_CLASS);
    } //  [getButton]
    
    //==========================================================================================
    // used to get a Component object by its name
    //
    private static Component getComponent(String name, Class type) {
        // A key that was never registered yields null. The cast to Component cannot fail, because
        // putComponent only stores Components.
        return (Component)components.get(getKey(name, type));
    } //  [getComponent]
    
    //==========================================================================================
    // used to put a Component object by its name to the table of Component
    //
    static void putComponent(String name, Class type, Component component) {
        // A second registration under the same name and class replaces the first, so each name and
        // class pair holds at most one widget.
        components.put(getKey(name, type), component);
    } //  [putComponent]
    
    //==========================================================================================
    // used to get the key for a component
    //
    private static String getKey(String name, Class type) {
        // For example, the name CMD_FILE_SAVE with the JMenuItem class gives
        // CMD_FILE_SAVE:javax.swing.JMenuItem, while a null type gives just CMD_FILE_SAVE.
        return (new StringBuffer()).append(name).append((type == null) ? "" : (new StringBuffer()).append(":").append(type.getName()).toString()).toString();
    } //  [getKey]
    
    //==========================================================================================
    // used to load a specified class
    //
    static Class loadClass(String classname) {
        // The public class constants call this during static initialisation. A missing class there
        // therefore makes initialisation of UCEAction itself fail with the NoClassDefFoundError,
        // which carries the original exception as its cause.
        try {
            return Class.forName(classname);
        } catch(ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    } //  [loadClass]
    
    //==========================================================================================
    // thread class resposible to handle the availability of actions, buttons, menu items
    //
    private static class EnablerThread extends Thread {
        
        //==========================================================
        // constructor of the EnablerThread class
        //
        EnablerThread() {
            // The thread is named UCE Enabler, made a daemon and given the lowest priority, so it
            // neither keeps the VM running nor competes with the user interface for CPU time.
            super("UCE Enabler");
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }
        
        //==========================================================
        // the main body of the thread
        //
        public void run() {
            // The loop never ends on its own. Each pass updates the widgets on the event thread,
            // waits for that to finish and then sleeps 300 ms, so the widgets follow editor
            // changes after a delay of roughly that length.
            while(true) {
                try {
                    // the actions and the editor are Swing components: update them on the event thread
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            updateActions();
                        }
                    });
                } catch(Exception exception) {
                    // Any failure of a pass is printed and the loop goes on, so one bad update
                    // does not stop later refreshes.
                    exception.printStackTrace();
                }
                sleep(300);
            }
        } //  [run]
        
        //==========================================================
        // called to update the status of the actions
        //
        private void updateActions() {
            // doc is assigned only just before readLock, so the finally block unlocks only a
            // document whose lock was requested.
            AbstractDocument doc = null;
            UCEEditorPane editorpane;
            // Without an editor pane (none open, or getPane swallowed an exception) the whole pass
            // is skipped and nothing changes.
            if((editorpane = getPane()) == null) return;
            
            // The first save check passes null, so it only looks at the usercode document's
            // modified flag; this runs even when no editor component is open.
            try {
                
                // set the FILE actions status
                //
                updateFileActions(null);
                
                // With no editor component, only the call trace commands are refreshed, and the
                // method returns before any document lock is taken.
                if (editorpane.getEditorComponent() == null) {
                    // non-editor related actions
                    updateNonEditorActions();
                    return;
                }
                
                // A missing document ends the pass early. The finally block still runs, but doc is
                // null, so it does not unlock.
                if ((doc = editorpane.getEditorComponent().getDocument()) == null) return;
                
                // enter the document
                //
                doc.readLock();
                // A second save check, now with the pane and under the read lock, so the editor
                // document's own modified flag is also taken into account.
                updateFileActions(editorpane);
                
                // set the EDIT actions status
                //
                updateEditActions(editorpane);
                // set the TOOL actions status
                updateToolActions(editorpane);
                
                // if the editor is active and no other component holds the focus
                //
                if((editorpane != null) && (editorpane.getEditorComponent() != null)
                        && (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null)) editorpane.getEditorComponent().grabFocus();
            } catch(Exception ex) {
                // Failures here are printed; the finally block still releases the read lock if it
                // was taken.
                ex.printStackTrace();
            } finally {
                // leave the document
                //
                if (null != doc) doc.readUnlock();
            }
        } //  [updateActions]
        
        //==========================================================
        // called to update the availability of the FILE actions
        //
        private void updateFileActions(UCEEditorPane pane) {
            
            // Save is only ever enabled here, never disabled. FileSaveAction starts disabled and
            // disables itself after saving, so this method controls when it comes back on.
            Action action;
            // When pane is null, only the usercode document's flag counts. When a pane is given, a
            // modified editor document also marks the usercode document modified, so an editor
            // change shows up in the saved state.
            if((action = getAction("CMD_FILE_SAVE")) != null) {
                // if the current document or the usercode has changed
                //
                if(((pane != null) && (((com.obbebex.swing.jedit.SyntaxDocument) pane.getEditorComponent().getDocument()).getModified())) || UCEFrame.getUsercodeDocument().getModified()) {
                    // enable the save action
                    UCEFrame.getUsercodeDocument().setModified();
                    action.setEnabled(true);
                }
            }
        } //  [updateFileActions]
        
        //==========================================================
        // called to update the availability of the EDIT actions
        //
        private void updateEditActions(UCEEditorPane pane) {
            
            // Copy and cut simply follow whether the pane has a selection, and they are recomputed
            // on every pass.
            Action action;
            // update the action of the edit menu items
            //
            if((action = getAction("CMD_EDIT_COPY")) != null) action.setEnabled(pane.hasSelection());
            if ((action = getAction("CMD_EDIT_CUT")) != null) action.setEnabled(pane.hasSelection());
            // if usercode is specific set state to the JCheckBoxMenuItem

            JCheckBoxMenuItem itemSpecific = (JCheckBoxMenuItem) getMenuItem("CMD_EDIT_SPECIFIC");
            // The same command name is looked up under two widget classes; either result is null
            // if nothing was registered under that key.
            JToolBarButton buttonSpecific = getToolBarButton("CMD_EDIT_SPECIFIC");
            
            // update the specific usercode action
            //
            if ((action = getAction("CMD_EDIT_SPECIFIC")) != null) {
                // The specific-code action is enabled only when the pane reports that specific
                // code is available.
                action.setEnabled(pane.hasSpecificCode());
                // select the button only for specific code of a test object or stub function
                if (null != pane.getEditorComponent()) {
                    // The cast requires the editor component to hold an EditorDocument.
                    EditorDocument doc = (EditorDocument) pane.getEditorComponent().getDocument();
                    // The button is selected only when the document has a test object or a stub
                    // function and is also marked specific. For example, a document with neither a
                    // test object nor a stub function is shown unselected even if isSpecific
                    // returns true.
                    if ((null == doc.getTestObject() && null == doc.getStubFunction()) || (!doc.isSpecific())) buttonSpecific.setSelected(false);
                    else buttonSpecific.setSelected(true);
                }
            }
            
            // update state of the menu item from the button
            if (null != itemSpecific && null != buttonSpecific) {
                // The check-box menu item copies the button's selection, so the toolbar button is
                // the single source for both widgets' state.
                itemSpecific.setState(buttonSpecific.isSelected());
            }
            
            
        } //  [updateEditActions]
        
        //==========================================================
        // called to update the state of the tool actions
        //
        private void updateToolActions(UCEEditorPane pane) {
            
            // The TDE toolbar button is looked up on every pass; when it is not registered, the
            // tool state is not shown anywhere.
            JToolBarButton buttonTDE = getToolBarButton("CMD_TOOLS_START_TDE");
            
            // While the tool runs, the button is held selected and locked; ToolStartTDEAction then
            // only calls activateApplication instead of starting the tool again. Once the tool has
            // stopped, the lock and the selection are each cleared only if they are set.
            if (null != buttonTDE) {
                // if tde is running
                if (ToolManager.isRunning(2)) {
                    // only select and lock it
                    buttonTDE.setSelected(true);
                    buttonTDE.setLocked(true);
                } else {
                    // tde is not running
                    // if button was locked, unlock it
                    if (buttonTDE.getLocked()) buttonTDE.setLocked(false);
                    // if button was selected, deselect it
                    if (buttonTDE.isSelected()) buttonTDE.setSelected(false);
                }
            } //  if
            
        } //  [updateToolActions]
        
        /**
         * Each call trace command is refreshed in the same way: the shared action's enabled flag
         * is computed from the table state, then copied onto the registered button and menu item
         * when they exist. Six commands are handled: add, lift, drop, remove, clear and apply.
         */
        private void updateNonEditorActions() {
            final String CMD_ADD_TO_TRACE = "CMD_ADD_FUNC_TO_TRACE";
            final String CMD_REMOVE_FROM_TRACE = "CMD_REMOVE_FUNC_FROM_TRACE";
            final String CMD_LIFT_FUNC_IN_TRACE = "CMD_LIFT_FUNC_IN_TRACE";
            final String CMD_DROP_FUNC_IN_TRACE = "CMD_DROP_FUNC_IN_TRACE";
            final String CMD_APPLY_TRACE = "CMD_APPLY_TRACE_ON_THE_WHOLE";
            final String CMD_CLEAR_TRACE = "CMD_CLEAR_TRACE";
            
            
            JButton button = getButton(CMD_ADD_TO_TRACE);
            JMenuItem item = getMenuItem(CMD_ADD_TO_TRACE);
            
            // Add is enabled only while the traceable functions list has a selected row;
            // getSelectedRow returns -1 when nothing is selected.
            Action action = getAction(CMD_ADD_TO_TRACE);
            // if action exists
            //
            if(action != null) {
                // enable the command - if there are selected rows
                action.setEnabled(TraceableFunctionsList.getSharedInstance().getSelectedRow() != -1);
                
                if (null != button) {
                    button.setEnabled(action.isEnabled());
                }
                if (null != item) {
                    item.setEnabled(action.isEnabled());
                }
            }
            
            button = getButton(CMD_LIFT_FUNC_IN_TRACE);
            item = getMenuItem(CMD_LIFT_FUNC_IN_TRACE);
            
            action = getAction(CMD_LIFT_FUNC_IN_TRACE);
            if(action != null) {
                // Up is enabled when the call trace table judges the current selection liftable,
                // which is the same test performLift checks before it moves anything.
                action.setEnabled(CallTraceTable.getSharedInstance().isSelectionLiftable());
                
                if (null != button) {
                    button.setEnabled(action.isEnabled());
                }
                if (null != item) {
                    item.setEnabled(action.isEnabled());
                }
            }
            
            
            button = getButton(CMD_DROP_FUNC_IN_TRACE);
            item = getMenuItem(CMD_DROP_FUNC_IN_TRACE);
            action = getAction(CMD_DROP_FUNC_IN_TRACE);
            
            if(action != null) {
                // Down uses isSelectionDroppable, the same guard performDrop checks before it
                // moves anything.
                action.setEnabled(CallTraceTable.getSharedInstance().isSelectionDroppable());
                
                if (null != button) {
                    button.setEnabled(action.isEnabled());
                }
                if (null != item) {
                    item.setEnabled(action.isEnabled());
                }
            }
            
            
            
            button = getButton(CMD_REMOVE_FROM_TRACE);
            item = getMenuItem(CMD_REMOVE_FROM_TRACE);
            action = getAction(CMD_REMOVE_FROM_TRACE);
            
            if(action != null) {
                // Remove uses isSelectionRemovable, the same guard deleteSelectedFunctions checks.
                action.setEnabled(CallTraceTable.getSharedInstance().isSelectionRemovable());
                
                if (null != button) {
                    button.setEnabled(action.isEnabled());
                }
                if (null != item) {
                    item.setEnabled(action.isEnabled());
                }
            }
            
            
            button = getButton(CMD_CLEAR_TRACE);
            item = getMenuItem(CMD_CLEAR_TRACE);
            action = getAction(CMD_CLEAR_TRACE);
            
            if(action != null) {
                // Clear needs at least one entry in the current test step's call trace list; with
                // an empty list it is disabled.
                action.setEnabled(CallTraceTable.getSharedInstance().getTestStep().getCallTraceList().size() > 0);
                
                if (null != button) {
                    button.setEnabled(action.isEnabled());
                }
                if (null != item) {
                    item.setEnabled(action.isEnabled());
                }
            }
            
            
            button = getButton(CMD_APPLY_TRACE);
            item = getMenuItem(CMD_APPLY_TRACE);
            action = getAction(CMD_APPLY_TRACE);
            
            if(action != null) {
                // Apply is enabled only while the test step reports its actual call trace as
                // valid.
                action.setEnabled(CallTraceTable.getSharedInstance().getTestStep().isActualCallTraceIsValid());
                
                if (null != button) {
                    button.setEnabled(action.isEnabled());
                }
                if (null != item) {
                    item.setEnabled(action.isEnabled());
                }
            }
            
            
            
        } //  [updateNonEditorActions]
        
        
        
        //==========================================================
        // method used to return the current edit
        //
        private UCEEditorPane getPane() {
            try {
                // Any exception from UCEApplication is swallowed and turned into null, which makes
                // updateActions skip the whole pass.
                return UCEApplication.getEditorPane();
            } catch(Exception exception) {}
            return null;
        }
        
        
        /**
         * An interrupt only ends the pause early and is then discarded; the loop carries on with
         * its next pass.
         */
        private void sleep(int duration) {
            try {
                Thread.sleep(duration);
            } catch(InterruptedException interruptedexception) {}
        }
        
    } //  [EnablerThread]
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class HelpUsercodeAction extends AbstractAction {
        
        /**
         * The chapter identifier passed to Help.openHelp; the title is used only as the action's
         * label and description.
         */
        private String fChapter;
        
        private HelpUsercodeAction(String pChapter, String pTitle) {
            
            fChapter = pChapter;
            
            putValue(Action.NAME, pTitle);
            putValue(Action.SMALL_ICON, fEmptyIcon);
            putValue(Action.LONG_DESCRIPTION, pTitle);
        } //  [Constructor HelpUsercodeAction]
        
        public void actionPerformed(ActionEvent event) {
            Help.openHelp(fChapter);
        }
    } //  [HelpUsercodeAction]
    
    
    /**
     * The three editor configuration actions differ only in mnemonic, label, icon, command key and
     * the number handed to ConfigDialog. Each one opens its dialog with the main frame as owner.
     */
    private static class ToolStartCEditorConfig extends AbstractAction {
        private ToolStartCEditorConfig() {
            putValue(Action.MNEMONIC_KEY, new Integer('C'));
            putValue(Action.NAME, "C Editor");
            putValue(Action.SMALL_ICON, fCLanguageIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_TOOLS_START_CFG_C");
            putValue(Action.LONG_DESCRIPTION, "C Editor");
        }
        
        public void actionPerformed(ActionEvent event) {
            // configuration of the C editor
            new ConfigDialog(UCEFrame.THIS, 1).showDialog();
        }
    }
    
    private static class ToolStartPythonEditorConfig extends AbstractAction {
        private ToolStartPythonEditorConfig() {
            putValue(Action.MNEMONIC_KEY, new Integer('Y'));
            putValue(Action.NAME, "Python Editor");
            putValue(Action.SMALL_ICON, fPyLanguageIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_TOOLS_START_CFG_PY");
            putValue(Action.LONG_DESCRIPTION, "Python Editor");
        }
        
        public void actionPerformed(ActionEvent event) {
            // configuration of the Python editor
            new ConfigDialog(UCEFrame.THIS, 0).showDialog();
        }
    }
    
    private static class ToolStartPracticeEditorConfig extends AbstractAction {
        private ToolStartPracticeEditorConfig() {
            putValue(Action.MNEMONIC_KEY, new Integer('R'));
            putValue(Action.NAME, "Practice Editor");
            putValue(Action.SMALL_ICON, fPrLanguageIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_TOOLS_START_CFG_PR");
            putValue(Action.LONG_DESCRIPTION, "Practice Editor");
        }
        
        public void actionPerformed(ActionEvent event) {
            // configuration of the Practice editor
            new ConfigDialog(UCEFrame.THIS, 3).showDialog();
        }
    }
    
    
    /**
     * Starts the external test data tool, or activates it if it is already running. The enabler
     * keeps the toolbar button's locked and selected state in step with the tool.
     */
    static class ToolStartTDEAction extends AbstractAction {
        private ToolStartTDEAction() {
            putValue(Action.NAME, "Edit Testdata");
            putValue(Action.MNEMONIC_KEY, new Integer('S'));
            putValue(Action.SMALL_ICON, fToolStartTDEIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_TOOLS_START_TDE");
            putValue(Action.LONG_DESCRIPTION, "Edit Testdata");
        }
        
        public void actionPerformed(ActionEvent event) {

            // The source decides the selection state: a toolbar button reports its own toggle
            // state, a menu item always counts as selected, and any other source does nothing.
            Object source = event.getSource();
            boolean selected;
            
            // The TDE toolbar button must have been registered, because it is dereferenced below
            // for every source that passes the type check.
            JToolBarButton buttonTDE = getToolBarButton("CMD_TOOLS_START_TDE");
            
            if (source instanceof JToolBarButton) {
                selected = ((JToolBarButton) source).isSelected();
            } else if (source instanceof JMenuItem) {
                selected = true;
            } else {
                return;
            }

            // A locked button means the enabler saw the tool running on an earlier pass, so the
            // action only activates it. An unselected toolbar button, for example after toggling
            // it off, does neither.
            if (buttonTDE.getLocked()) {
                // activate tool
                ToolManager.activateApplication(2);
            } else if (selected) {
                // if not locked and selected, start tool
                UsercodeDocument uDoc = UCEFrame.getUsercodeDocument();
                // For example, project P, module M, test object T and file F give tde32 "P" "M"
                // "T" "F". Each value is wrapped in double quotes so that a name containing spaces
                // stays one argument.
                String tdeCommand = new StringBuffer()
                .append("tde32 \"")
                .append(uDoc.getProjectName())
                .append("\" \"")
                .append(uDoc.getModuleName())
                .append("\" \"")
                .append(uDoc.getTestObjectName())
                .append("\" \"")
                .append(uDoc.getPDBFile())
                .append("\"").toString();
                
                Thread tdeThread = new Thread() {
                    public void run() {
                        ToolManager.startTool(2, 1, tdeCommand);
                    }
                };
                
                
                tdeThread.run();
                
                // wait 20s for the tool
                ToolManager.waitApplication(2, 20000);
                ToolManager.activateApplication(2);
            } //  else(2)
            
        } //  actionPerformed
    }
    
    /**
     * Saves the usercode, writes an export description to a temporary file, then runs exp32 on
     * that file in a background thread and deletes the file once the tool has ended.
     */
    static class CompileUsercodeAction extends AbstractAction {
        private CompileUsercodeAction() {
            putValue(Action.NAME, "Compile Usercode");
            putValue(Action.SMALL_ICON, fCompileIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_COMPILE_USERCODE");
            putValue(Action.SHORT_DESCRIPTION, "Compiles the given usercode");
            putValue(Action.LONG_DESCRIPTION, "Compiles the given usercode");
        }
        
        public void actionPerformed(ActionEvent event) {
            
            // The save action is then called directly with a null event; its actionPerformed
            // ignores the event, saves and disables itself, so the export works on the saved
            // usercode.
            UCEFrame.deMaximize();
                        
            // save usercode
            getAction("CMD_FILE_SAVE").actionPerformed(null);
            
            // prepare command for exp32
            MessageFormat exportSkeleton = new MessageFormat(
            "FileVersion     : 1.00\r\n" +
            "Author          : \"Tessy-System\"\r\n" +
            "ProjectDatabase : \"{0}\"\r\n" +
            "CurrentVersion  : 1.00\r\n" +
            "DateCreated     : {1}\r\n" +
            "DateChanged     : {1}\r\n" +
            "\r\n" +
            "TestObject\r\n" +
            "  Name            : \"{2}\"\r\n" +
            "  Project         : \"{3}\"\r\n" +
            "  Module          : \"{4}\"\r\n" +
            "  Instrumentation : None\r\n" +
            "  Action          : GenerateDriver,Compile\r\n" +
            "  Documentation   : \r\n" +
            "  Testcases       : 0\r\n" +
            "End\r\n");
            
            // The placeholders are filled from this document: {0} the database file, {1} the
            // current time (used for both the creation and the change field), {2} the test object,
            // {3} the project and {4} the module. The order matches the Object array passed to
            // format.
            UsercodeDocument uDoc = UCEFrame.getUsercodeDocument();
            
            // use current time
            String currentTime = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
            
            // construct arguments
            StringBuffer args = new StringBuffer();
            // format appends the filled template to args; the FieldPosition is not read
            // afterwards.
            exportSkeleton.format(new Object[] {
                uDoc.getPDBFile(),
                currentTime,
                uDoc.getTestObjectName(),
                uDoc.getProjectName(),
                uDoc.getModuleName()},
                args, new FieldPosition(0));
                
                try {
                    // The file gets the ts_ prefix and .tbs suffix in the default temporary
                    // directory; its absolute path, quoted, becomes the single argument of exp32.
                    final File tmpFile = File.createTempFile("ts_", ".tbs");
                    
                    // delete on exit; only works if the VM terminates normally
                    tmpFile.deleteOnExit();
                    
                    final String command = new StringBuffer()
                    .append("exp32 --slave-only \"")
                    .append(tmpFile.getAbsolutePath())
                    .append("\"").toString();
                    
                    // FileWriter uses the platform default encoding. The writer is closed before
                    // the tool thread starts, so the whole content has been flushed by the time
                    // exp32 reads it.
                    BufferedWriter out = new BufferedWriter(new FileWriter(tmpFile));
                    out.write(args.toString());
                    out.close();
                    
                    // The worker starts exp32, polls every 100 ms until the tool is no longer
                    // running, then deletes the temporary file. This keeps the event thread free
                    // for the whole run.
                    Thread tde = new Thread() {
                        public void run() {
                            // start tool exp32
                            ToolManager.startTool(8, 1, command);
                            while (ToolManager.isRunning(8)) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {}
                            } //  while
                            
                            // delete file, do not wait
                            tmpFile.delete();
                        } //  run
                    }; //  Created thread class
                    
                    tde.start();
                } catch (IOException ioex) {
                    // A failure to create or write the file only prints a message. No tool is
                    // started in that case, because the thread start comes after the write.
                    System.err.println("Cannot create temporary file.");
                }
        } //  actionPerformed
    } //  CompileUsercode
    
    /**
     * Clear passes the whole job to the table's removeAllFunctions; its enabled state comes from
     * the size of the call trace list.
     */
    static class ClearTraceAction extends TraceTableAction {
        private ClearTraceAction(CallTraceTable callTraceTable) {
            super(callTraceTable);
            putValue(Action.NAME, "Remove ALL Functions");
            putValue(Action.SMALL_ICON, fRemoveStubIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_CLEAR_TRACE");
            putValue(Action.SHORT_DESCRIPTION, "Clear trace by removing all referenced functions");
            putValue(Action.LONG_DESCRIPTION, "Clear trace by removing all referenced functions");
        }
        
        public void actionPerformed(ActionEvent event) {
            callTraceTable.removeAllFunctions();
        }
    }
    
    /**
     * Apply calls the table's applyActualTrace and is enabled only while the actual trace is
     * valid.
     */
    static class ApplyActualTraceAction extends TraceTableAction {
        private ApplyActualTraceAction(CallTraceTable callTraceTable) {
            super(callTraceTable);
            putValue(Action.NAME, "Actual -> Expected");
            putValue(Action.ACTION_COMMAND_KEY, "CMD_APPLY_TRACE_ON_THE_WHOLE");
            putValue(Action.SHORT_DESCRIPTION, "Applies the actual calltrace on the whole trace and removes all non-matching items");
            putValue(Action.LONG_DESCRIPTION, "Applies the actual calltrace on the whole trace and removes all non-matching items");
        }
        
        public void actionPerformed(ActionEvent event) {
            callTraceTable.applyActualTrace();
        }
    }
    
    static class DropFunctionInTraceAction extends TraceTableAction {
        private DropFunctionInTraceAction(CallTraceTable callTraceTable) {
            super(callTraceTable);
            putValue(Action.NAME, "Down");
            putValue(Action.ACTION_COMMAND_KEY, "CMD_DROP_FUNC_IN_TRACE");
            putValue(Action.SMALL_ICON, fMoveStubDownIcon);
            putValue(Action.SHORT_DESCRIPTION, "Move down the selected function(s)");
            putValue(Action.LONG_DESCRIPTION, "Move down the selected function(s)");
        }
        
        public void actionPerformed(ActionEvent actionEvent) {
            performDrop();
        }
        
        /**
         * Each selected row moves one place down. The loop walks from the last selected row
         * backwards, so a moved row never lands on a row still waiting to move. For example, with
         * A,B,C,D and rows 0 and 1 selected: i=1 moves B to index 2, giving A,C,B,D; then i=0
         * moves A to index 1, giving C,A,B,D.
         */
        public void performDrop() {
            if(callTraceTable.isSelectionDroppable()) {
                // Any active cell editor is removed before the list behind the table is reordered.
                callTraceTable.removeEditor();
                List l = callTraceTable.getTestStep().getCallTraceList();
                int sel[] = callTraceTable.getSelectedRows();
                for(int i = sel.length - 1; i > -1; i--) {
                    l.add(sel[i] + 1, l.remove(sel[i]));
                    // The test step's call trace is marked invalid inside the loop, once per moved
                    // row.
                    callTraceTable.getTestStep().setCallTraceInvalid();
                } //  for
                
                // Afterwards only one row is selected: the new position of the last moved row
                // (index 2 in the example above).
                callTraceTable.getSelectionModel().setSelectionInterval(sel[sel.length - 1] + 1, sel[sel.length - 1] + 1);
                callTraceTable.revalidate();
                // Marks the usercode as modified; the enabler checks this flag when it decides
                // whether to enable Save.
                UCEFrame.getUsercodeDocument().setModified();
            } //  if
        } //  performDrop
    } //  DropFunctionInTrace
    
    
    static class LiftFunctionInTraceAction extends TraceTableAction {
        private LiftFunctionInTraceAction(CallTraceTable callTraceTable) {
            super(callTraceTable);
            putValue(Action.NAME, "Up");
            putValue(Action.ACTION_COMMAND_KEY, "CMD_LIFT_FUNC_IN_TRACE");
            putValue(Action.SMALL_ICON, fMoveStubUpIcon);
            putValue(Action.SHORT_DESCRIPTION, "Move up the selected function(s)");
            putValue(Action.LONG_DESCRIPTION, "Move up the selected function(s)");
        }
        
        public void actionPerformed(ActionEvent actionEvent) {
            performLift();
        }
        
        /**
         * Each selected row moves one place up, walking from the first selected row forwards. For
         * example, with A,B,C,D and rows 2 and 3 selected: i=0 moves C to index 1, giving A,C,B,D;
         * then i=1 moves D to index 2, giving A,C,D,B. Afterwards only row sel[0]-1, here row 1,
         * is selected.
         */
        public void performLift() {
            if(callTraceTable.isSelectionLiftable()) {
                callTraceTable.removeEditor();
                List l = callTraceTable.getTestStep().getCallTraceList();
                int sel[] = callTraceTable.getSelectedRows();
                for(int i = 0; i < sel.length; i++) {
                    l.add(sel[i] - 1, l.remove(sel[i] ));
                    callTraceTable.getTestStep().setCallTraceInvalid();
                } //  for
                
                callTraceTable.getSelectionModel().setSelectionInterval(sel[0] - 1, sel[0] - 1);
                callTraceTable.revalidate();
                // As in performDrop, the modified flag lets the enabler turn Save on during its
                // next pass.
                UCEFrame.getUsercodeDocument().setModified();
            } //  if
        } //  performLift
    }  //  LiftFunctionInTraceAction
    
    
    static class RemoveFunctionFromTraceAction extends TraceTableAction {
        private RemoveFunctionFromTraceAction(CallTraceTable callTraceTable) {
            super(callTraceTable);
            putValue(Action.NAME, "Remove Function");
            putValue(Action.MNEMONIC_KEY, new Integer('-'));
            putValue(Action.SMALL_ICON, fRemoveStubIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_REMOVE_FUNC_FROM_TRACE");
            putValue(Action.SHORT_DESCRIPTION, "Remove the selected function(s) from the call trace");
            putValue(Action.LONG_DESCRIPTION, "Remove the selected function(s) from the call trace");
        }
        
        public void actionPerformed(ActionEvent event) {
            deleteSelectedFunctions();
        }
        
        /**
         * Rows are removed from the highest index down, so each removal leaves the indices still
         * to be removed unchanged. For example, rows 1 and 3 are removed as 3 and then 1.
         */
        public void deleteSelectedFunctions() {
            if (!callTraceTable.isSelectionRemovable()) return;
            int range[] = callTraceTable.getSelectedRows();
            for (int i = range.length-1; i > -1; i--) {
                callTraceTable.removeFunctionCallAt(range[i]);
            } //  for
        } //  deleteSelectedFunctions()
    } //  RemoveFunctionFromTraceAction
    
    
    static class AddFunctionToTraceAction extends TraceTableAction {
        /**
         * The list of traceable functions the new entry is taken from; it is fixed at construction
         * and never null.
         */
        protected final TraceableFunctionsList traceableFunctionsTable;
        
        private AddFunctionToTraceAction(CallTraceTable callTraceTable, TraceableFunctionsList traceableFunctionsTable) {
            super(callTraceTable);
            
            // Null is rejected here, just as TraceTableAction rejects a null call trace table.
            if (null == traceableFunctionsTable) throw new NullPointerException("traceableFunctionsTable is null");
            this.traceableFunctionsTable = traceableFunctionsTable;
            
            putValue(Action.NAME, "Add Function");
            // key code of the '+' key
            putValue(Action.MNEMONIC_KEY, new Integer(521));
            putValue(Action.SMALL_ICON, fAddStubIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_ADD_FUNC_TO_TRACE");
            putValue(Action.SHORT_DESCRIPTION, "Add the selected function to the call trace");
            putValue(Action.LONG_DESCRIPTION, "Add the selected function to the call trace");
        }
        
        public void actionPerformed(ActionEvent event) {
            // Reads column 0 of the selected row as a TraceableFunction. This relies on a row
            // being selected, which is the condition updateNonEditorActions uses to enable this
            // action.
            TraceableFunction function = (TraceableFunction) this.traceableFunctionsTable.getModel().getValueAt(traceableFunctionsTable.getSelectedRow(), 0);
            
            // The insert position is one after the last selected trace row; for example, rows 2 to
            // 4 selected give 5. With no selection, pos stays -1 and is passed to addFunctionCall
            // unchanged.
            int pos = callTraceTable.getSelectionModel().getMaxSelectionIndex();
            
            if (pos != -1) pos++;
            
            callTraceTable.addFunctionCall(function, pos);
        }
    } //  AddFunctionToTraceAction
    
    /**
     * Common base for the call trace actions. It holds the table each action works on and refuses
     * null at construction.
     */
    abstract static class TraceTableAction extends AbstractAction {
        protected final CallTraceTable callTraceTable;
        
        protected TraceTableAction(CallTraceTable callTraceTable) {
            if (null == callTraceTable) throw new NullPointerException("callTraceTable is null");
            this.callTraceTable = callTraceTable;
        } //  [Constructor TraceTableAction]
    } //  Class TraceTableAction
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class EditSpecificAction extends AbstractAction {
        
        private EditSpecificAction() {
            putValue(Action.NAME, "Testobject Specific Code");
            putValue(Action.MNEMONIC_KEY, new Integer('S'));
            putValue(Action.SMALL_ICON, fShowSpecificIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_EDIT_SPECIFIC");
            putValue(Action.LONG_DESCRIPTION, "Testobject Specific Code");
        } //  [Constructor EditSpecificAction]
        
        /**
         * The new state comes from the widget that fired: a toolbar button's selection or a
         * check-box menu item's state. Any other source does nothing. Failures while reaching the
         * editor pane are printed rather than passed on.
         */
        public void actionPerformed(ActionEvent event) {

            boolean specific; // value to be used for specific code
            Object source = event.getSource();
            
            if (source instanceof JToolBarButton) {
                specific = ((JToolBarButton) source).isSelected();
            } else if (source instanceof JCheckBoxMenuItem) {
                specific = ((JCheckBoxMenuItem) source).getState();
            } else return;

            try {
                UCEApplication.getEditorPane().setSpecificCode(specific);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } //  [actionPerformed]        
    } //  [EditSpecificAction]
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class EditDeleteAllAction extends AbstractAction {
        
        private EditDeleteAllAction() {
            putValue(Action.NAME, "Delete All Usercode");
            putValue(Action.MNEMONIC_KEY, new Integer('D'));
            putValue(Action.SMALL_ICON, fEmptyIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_EDIT_DELETE_ALL");
            putValue(Action.LONG_DESCRIPTION, "Delete All Usercode");
        } //  [Constructor EditDeleteAllAction]
        
        /**
         * Delete all calls clearAll on the splitter, while select all below works on the active
         * editor.
         */
        public void actionPerformed(ActionEvent event) {
            UCEFrame.getSplitter().clearAll();
        } //  [actionPerformed]
    } //  [EditDeleteAllAction]
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class EditSelectAllAction extends AbstractAction {
        
        private EditSelectAllAction() {
            putValue(Action.NAME, "Select All");
            putValue(Action.MNEMONIC_KEY, new Integer('A'));
            putValue(Action.SMALL_ICON, fEmptyIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_EDIT_SELECT_ALL");
            putValue(Action.LONG_DESCRIPTION, "Select All");
        } //  [Constructor EditSelectAllAction]
        
        public void actionPerformed(ActionEvent event) {
            UCEApplication.getActiveEditor().selectAll();
        } //  [actionPerformed]
    } //  [EditSelectAllAction]
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class EditPasteAction extends AbstractAction {
        
        private EditPasteAction() {
            putValue(Action.NAME, "Paste");
            putValue(Action.MNEMONIC_KEY, new Integer('P'));
            putValue(Action.SMALL_ICON, fEditPasteIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_EDIT_PASTE");
            putValue(Action.LONG_DESCRIPTION, "Paste");
        } //  [Constructor EditPasteAction]
        
        /**
         * Paste, cut and copy delegate to the frame's splitter; the enabler enables cut and copy
         * only while the pane has a selection.
         */
        public void actionPerformed(ActionEvent event) {
            UCEFrame.getSplitter().paste();
        } //  [actionPerformed]
    } //  [EditPasteAction]
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class EditCutAction extends AbstractAction {
        
        private EditCutAction() {
            putValue(Action.NAME, "Cut");
            putValue(Action.MNEMONIC_KEY, new Integer('t'));
            putValue(Action.SMALL_ICON, fEditCutIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_EDIT_CUT");
            putValue(Action.LONG_DESCRIPTION, "Cut");
        } //  [Constructor EditCutAction]
        
        public void actionPerformed(ActionEvent event) {
            UCEFrame.getSplitter().cut();
        } //  [actionPerformed]
    } //  [EditCutAction]
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class EditCopyAction extends AbstractAction {
        
        private EditCopyAction() {
            putValue(Action.NAME, "Copy");
            putValue(Action.MNEMONIC_KEY, new Integer('C'));
            putValue(Action.SMALL_ICON, fEditCopyIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_EDIT_COPY");
            putValue(Action.LONG_DESCRIPTION, "Copy");
        } //  [Constructor EditCopyAction]
        
        public void actionPerformed(ActionEvent event) {
            UCEFrame.getSplitter().copy();
        } //  [actionPerformed]
    } //  [EditCopyAction]
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class EditUndoAction extends AbstractAction {
        
        private EditUndoAction() {
            putValue(Action.NAME, "Copy");
            putValue(Action.MNEMONIC_KEY, new Integer('C'));
            putValue(Action.SMALL_ICON, fEditCopyIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_EDIT_COPY");
            putValue(Action.LONG_DESCRIPTION, "Copy");
        } //  [Constructor EditUndoAction]
        
        public void actionPerformed(ActionEvent event) {
        } //  [actionPerformed]
    } //  [EditUndoAction]
    
    //==========================================================================================
    // this class is the UCE implementation for various users actions
    //
    static class FileExitAction extends AbstractAction {
        
        private FileExitAction() {
            putValue(Action.NAME, "Exit");
            putValue(Action.MNEMONIC_KEY, new Integer('x'));
            putValue(Action.SMALL_ICON, fEmptyIcon);
            putValue(Action.ACTION_COMMAND_KEY, "CMD_FILE_EXIT");
            putValue(Action.LONG_DESCRIPTION, "Exit");
        } //  [Constructor FileExitAction]
        
        public void actionPerformed(ActionEvent event) {
            // Cancel in the close confirmation aborts the exit. Any other answer disposes the main
            // frame and ends the VM with status 0.
            if (UCEDialog.confirmClose() == JOptionPane.CANCEL_OPTION) return;
            UCEFrame.THIS.dispose();
            System.exit(0);
        } //  [actionPerformed]
    } //  [FileExitAction]
    
//==========================================================================================
// this class is the UCE implementation for various users actions
//
static class FileSaveAction extends AbstractAction {
    
    private FileSaveAction() {
        putValue(Action.NAME, "Save");
        putValue(Action.MNEMONIC_KEY, new Integer('s'));
        putValue(Action.SMALL_ICON, fFileSaveIcon);
        putValue(Action.ACTION_COMMAND_KEY, "CMD_FILE_SAVE");
        putValue(Action.LONG_DESCRIPTION, "Save");
        // Starts disabled; only the enabler's updateFileActions turns it on, once a modified
        // document is seen.
        setEnabled(false);
    } //  [Constructor FileSaveAction]
    
    /**
     * Also called directly with a null event by CompileUsercodeAction, which works because the
     * event is not used. After saving, the action stays disabled until the enabler sees the next
     * modification.
     */
    public void actionPerformed(ActionEvent event) {
        UCEFrame.save();
        setEnabled(false);
    } //  [actionPerformed]
} //  [FileSaveAction]
} //  [UCEAction]
