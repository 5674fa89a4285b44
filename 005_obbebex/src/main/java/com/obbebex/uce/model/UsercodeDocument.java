/*
 * Holds one user code document for a project, module and test object, backed by native methods
 * from a library loaded when the class initialises. Two static maps are shared by all instances:
 * macro names mapped to ids, and traceable functions keyed by the decimal text of their id, which
 * test steps look up when building call traces. Construction runs the native setup and then
 * registers the predefined macros. Saving shows an invisible modal dialog that blocks the caller
 * while a worker thread runs the native save, and clears the dirty flag only on success.
 */
package com.obbebex.uce.model;

import com.obbebex.uce.gui.UCEFrame;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class UsercodeDocument
{
    // Script representation data type:
    // - Represent scripts using pure HIS/UCE objects (1)
    // - Represent scripts using Tessy Practice scripts (2)
    public static final int SCRIPT_HISCRIPT = 1;
    public static final int SCRIPT_PRACTICE = 2;

    private String fProjectName;
    private String fModuleName;
    private String fTestObjectName;
    private String fPDBFile;

    private Module fModule = new Module();

    /**
     * Dirty flag: set by setModified and clearDocument, cleared only by a successful save.
     */
    boolean fModified = false;
    private int fLanguageMask = 1;

    boolean fEvolutionary = false;
    int fScriptLanguage = SCRIPT_HISCRIPT; // Default is SCRIPT_HISCRIPT

    public static class NameMapEntry
    {
        final String name;
        final int id;

        protected NameMapEntry(String n, int i)
        {
            name = n;
            id = i;
        }

        public String getName()
        {
            return name;
        }

        public int getID()
        {
            return id;
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * Runs before any instance exists, so the native library is loaded before the constructor's
     * native call and both static maps exist before the first addName.
     */
    static
    {
        System.loadLibrary("jtessy");
        fNameMap = new HashMap<String, NameMapEntry>();
        traceableFunctions = new LinkedHashMap<String, TraceableFunction>();
    }

    /*
     * Constructor for creating new user code files.
     */
    public UsercodeDocument(String projectPathname, String module, String testob,
        String pdbFile)
    {
        this.fProjectName = projectPathname;
        this.fModuleName = module;
        this.fTestObjectName = testob;
        this.fPDBFile = pdbFile;

        // The native setup runs before the macros are registered.
        UsercodeDocumentImpl(this.fProjectName, this.fModuleName,
            this.fTestObjectName, this.fPDBFile);
        this.addPredefinedMacros();
    }

    /**
     * Clears the module, then sets the dirty flag
     */
    public void clearDocument()
    {
        if (null != this.fModule)
        {
            this.fModule.clearAll();
            this.setModified();
        }
    }

    public int getScriptLanguage()
    {
        return fScriptLanguage;
    }

    public int getLanguageMask()
    {
        return fLanguageMask;
    }

    public static void addTraceableFunction(String name, int funcID, int tessyID,
        int state)
    {
        // The key is the decimal text of funcID, e.g. 42 becomes "42". Adding the same id again
        // replaces the entry but keeps its original insertion position.
        traceableFunctions.put(funcID + "", new TraceableFunction(funcID + "", tessyID
            + "", name, state));
    }

    /**
     * Returns the shared map itself, so changes through it affect every document.
     */
    public static Map getTraceableFunctionsMap()
    {
        return traceableFunctions;
    }

    public static TraceableFunction getTraceableFunction(String funcID)
    {
        // Returns null for an id never added; TraceFunctionReference then substitutes its
        // not-found placeholder.
        return traceableFunctions.get(funcID);
    }

    public boolean hasInvalidFunctions()
    {
        // Delegates to the module's test object named by fTestObjectName.
        return this.fModule.getTestObject(this.fTestObjectName).hasInvalidFunctions();
    }

    public void removeInvalidFunctions()
    {
        this.fModule.getTestObject(this.fTestObjectName).removeInvalidFunctions();
    }

    public List getNameList()
    {
        // A fixed-size snapshot of the NameMapEntry values; HashMap gives no defined order.
        return Arrays.asList(fNameMap.values().toArray());
    }

    public static int getIDForName(String name)
    {
        // A name never added makes get return null, and the getID call then throws
        // NullPointerException.
        return ((NameMapEntry) fNameMap.get(name)).getID();
    }

    public static void addName(String name, int ID)
    {
        // A second add with the same name replaces the entry; being static, names added by one
        // document are seen by all.
        fNameMap.put(name, new NameMapEntry(name, ID));
    }

    public boolean getEvolutionary()
    {
        return fEvolutionary;
    }

    public boolean getModified()
    {
        return fModified;
    }

    public void setModified()
    {
        fModified = true;
    }

    public String getProjectName()
    {
        return fProjectName;
    }

    public String getModuleName()
    {
        return fModuleName;
    }

    public String getTestObjectName()
    {
        return fTestObjectName;
    }

    public String getPDBFile()
    {
        return fPDBFile;
    }

    /**
     * Calls the native <code>saveImpl(Component)</code> through a modal,
     * invisible dialog proxy owned by UCEFrame.THIS.
     * 
     * @return The status of the export (failure or success).
     */
    public boolean save()
    {
        // Call the native implementation (only result is "success" / "failure")
        boolean result = new SaveDialogProxy().getResult();

        // Only a successful native save resets the dirty flag; a failure leaves it as it was.
        if (result)
        {
            // Everything went ok == successful
            // We therefore mark the document as "not modified"
            this.fModified = false;
        }
        
        return result;
    }

    /**
     * Method to add the default macros to the macro list, immediately after the
     * creation of a new user code file.
     */
    private void addPredefinedMacros()
    {
        // All five macros get id 0; building a second document re-adds the same entries, replacing
        // the earlier ones.
        addName("TS_CALL_COUNT", 0);
        addName("TS_CURRENT_TESTCASE", 0);
        addName("TS_CURRENT_TESTSTEP", 0);
        addName("TS_TESTOBJECT_RETURN", 0);
        addName("TS_REPEAT_COUNT", 0);
    }

    public Module getModule()
    {
        return this.fModule;
    }
    
    private static void clearTraceableFunctionList()
    {
        if (traceableFunctions != null)
            traceableFunctions.clear();
    }

    private static HashMap fNameMap;
    private static LinkedHashMap<String,TraceableFunction> traceableFunctions;
    private native boolean saveImpl(java.awt.Component parentComponent);
    private native void UsercodeDocumentImpl(String fProjectName, String fModuleName,
        String fTestObjectName, String fPDBFile);

    private class SaveDialogProxy extends JDialog
    {
        SaveDialogProxy()
        {
            // Modal and owned by the main frame, so setVisible(true) in getResult blocks until the
            // worker hides it.
            super(UCEFrame.THIS, "Invisible Dialog Proxy", true);
            // Placed off screen so the proxy stays unseen.
            setLocation(-100, -100);

            // Run the native save on a worker thread once the modal proxy is shown
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            // Polls every 100 ms until the modal dialog is showing, so the native
                            // save starts only once the caller is blocked; interrupts are ignored.
                            while (!isVisible())
                                try
                                {
                                    Thread.sleep(100);
                                }
                                catch (Exception e)
                                {
                                }
                            save();
                            // Hiding the dialog ends the modal wait, letting getResult continue.
                            setVisible(false);
                        }
                    }, "FileChooser Worker").start();
                }
            });
        }

        void save()
        {
            // The dialog itself is passed as parent for any window the native save opens.
            result = saveImpl(this);
        }

        boolean getResult()
        {
            // Blocks here until the worker hides the dialog, then frees the dialog and returns the
            // stored result.
            setVisible(true);
            dispose();
            return result;
        }

        /**
         * Stays false until the native save returns.
         */
        boolean result = false;
    }
}
