/*
 * Saves and restores the links between compare objects and objects of an assigned database or
 * function. The links live in a text file in the compare database's folder, named after the
 * assigned database's UUID with the ".idmap" extension. On construction, an existing file is read
 * section by section: enum and struct links are applied straight to the compare types, while
 * variable and call links are kept in two maps keyed by compare-side id. Callers add entries with
 * putVariable and putCall, read them with getVariable and getCall, and write the whole mapping
 * back with save, in the same format load reads.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.impl.IDBFunctionListImpl;
import com.obbebex.tessy.idb.impl.IFObjectListImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class AssignedIFObjects {
    /**
     * Compare database whose folder holds the map file and whose enum and struct lists are read
     * and written.
     */
    IDBCmpDatabaseImpl fIDB;
    /**
     * Database the comparison is assigned to; its UUID names the map file.
     */
    IDBDatabase fAssignedDB;
    /**
     * Set only when the assigned parent is a function; when null, loadTypes reads and discards
     * every type line.
     */
    IDBFunction fAssignedFunction;
    /**
     * Maps a compare-side (new) id to the assigned-side object; filled by loadVars or putVariable.
     */
    private Map<Integer, IFObject> fVars;
    /**
     * Maps a compare-side (new) id to the assigned-side function; filled by loadCalls or putCall.
     */
    private Map<Integer, IDBFunction> fCalls;
    /**
     * True only if a map file already existed when the object was built.
     */
    private boolean fhasObjects;
    private File fIdFile;
    
    /**
     * Section headers written by save and matched exactly by load.
     */
    private static final String fEnumsSection = "#ids_enums";
    private static final String fStructsSection = "#ids_structs";
    private static final String fVarsSection = "#ids_variables";
    private static final String fCallsSection = "#ids_calls";
    /**
     * Every section reader stops at any line with this prefix and hands that line back so load can
     * dispatch on it.
     */
    private static final String fSectionPrefix = "#ids_";
    /**
     * Line that ends one type block, so the next line is read as a new top-level type.
     */
    private static final String fTypeSeparator = "--";
    
    AssignedIFObjects(IDBCmpDatabaseImpl pIDB, IDBParent pAssignedDB) throws Exception {
        init(pIDB, pAssignedDB);
    }

    private void init(IDBCmpDatabaseImpl pIDB, IDBParent pAssignedDB) throws Exception {
        // For a function, the database comes from the function itself; type links are only
        // reapplied in this case.
        if (pAssignedDB instanceof IDBFunction) {
            fAssignedFunction = (IDBFunction) pAssignedDB;
            fAssignedDB = fAssignedFunction.getIDBDatabase();
        } else {
            fAssignedFunction = null;
            fAssignedDB = (IDBDatabase) pAssignedDB;
        }
        
        fIDB = pIDB;
        fhasObjects = false;
        fVars = new HashMap<Integer, IFObject>();
        fCalls = new HashMap<Integer, IDBFunction>();
        
        fIdFile = new File(fIDB.getIDBFolder(),
                           fAssignedDB.getUUID().toString()+".idmap");
        // Without a file the maps stay empty and hasObjects stays false.
        if (fIdFile.exists()) {
            fhasObjects = true;
            fVars = new HashMap<Integer, IFObject>();
            fCalls = new HashMap<Integer, IDBFunction>();

            fIdFile = new File(pIDB.getIDBFolder(),
                               fAssignedDB.getUUID().toString()+".idmap");
            load();
        }
    }
    
    public boolean hasObjects() {
        return fhasObjects;
    }
    
    public IFObject getVariable(Integer pNewId) {
        return fVars.get(pNewId);
    }

    public IDBFunction getCall(Integer pNewId) {
        return fCalls.get(pNewId);
    }
    
    public void putVariable(Integer pNewId, IFObject pObj) {
        fVars.put(pNewId, pObj);
    }
    
    public void putCall(Integer pNewId, IDBFunction pFunc) {
        fCalls.put(pNewId, pFunc);
    }

    /**
     * Each section reader consumes lines up to the next header and returns that header, or null at
     * end of file, so the loop never rereads a line.
     */
    private void load() throws Exception {
        try (BufferedReader idfile = new BufferedReader(new FileReader(fIdFile))) {
            String line = idfile.readLine();
            while (line != null) {
                if (line.equals(fEnumsSection)) {
                    line = loadTypes(idfile, fIDB.getEnumList(), fAssignedDB.getEnumList());
                } else if (line.equals(fStructsSection)) {
                    line = loadTypes(idfile, fIDB.getStructList(), fAssignedDB.getStructList());
                } else if (line.equals(fVarsSection)) {
                    line = loadVars(idfile);
                } else if (line.equals(fCallsSection)) {
                    line = loadCalls(idfile);
                } else {
                    // A line that is none of the four known headers, including an unknown "#ids_"
                    // header, ends loading.
                    break;
                }
            }
        }
    }
    
    /**
     * Reads "compareName#assignedName" lines: the first line of a block names a top-level type,
     * and later lines name its children until "--". For example, "S1#S2", "a#b", "--" assigns
     * compare type S1 to S2 and its child a to S2's child b.
     */
    private String loadTypes(BufferedReader idfile, IFObjectList pCmpTypes, IFObjectList pAssTypes) throws Exception {
        String line;
        IFCmpObjectInterface cmptypeObj = null;
        IFStructure asstypeObj = null;
        
        while ((line = idfile.readLine()) != null) {
            if (line.startsWith(fSectionPrefix)) {
                break;
            }
            // Lines are still consumed here so the section boundary is found, even though nothing
            // is applied for a database.
            if (fAssignedFunction == null) {
                continue;
            }
            if (line.startsWith(fTypeSeparator)) {
                cmptypeObj = null;
                asstypeObj = null;
                continue;
            }
                
            String [] parts = line.split("#");
            // Also reached when the previous top-level name was not found, so the next line is
            // looked up as a top-level type again.
            if (cmptypeObj == null) {
                cmptypeObj = (IFCmpObjectInterface)pCmpTypes.findName(parts[0]);
                if (cmptypeObj != null) {
                    asstypeObj = (IFStructure)pAssTypes.findName(parts[1]);
                    cmptypeObj.assign(asstypeObj, false);
                }
            } else {
                // Child lines are applied only while the block's compare type is assigned.
                if (cmptypeObj.isAssigned()) {
                    IFCmpObjectInterface cmpchildObj = 
                            (IFCmpObjectInterface)((IFStructure)cmptypeObj).getChildren().findName(parts[0]);
                    if (cmpchildObj != null) {
                        IFObject assobj = asstypeObj.getChildren().findName(parts[1]);
                        cmpchildObj.assign(assobj, false);
                    }
                }
            }
        }
        return line;
    }
    
    /**
     * Reads "newId oldId" lines and resolves the old id among the globals and externals of the
     * assigned function, or of the database. Ids that cannot be resolved are dropped. For example,
     * "12 7" stores the object with id 7 under key 12.
     */
    private String loadVars(BufferedReader idfile) throws Exception {
        String line;
        IFObjectList list = new IFObjectListImpl();
        
        if (fAssignedFunction != null) {
            list.addAll(fAssignedFunction.getGlobals());
            list.addAll(fAssignedFunction.getExternals());
        } else {
            list.addAll(fAssignedDB.getGlobals());
            list.addAll(fAssignedDB.getExternals());
        }
        
        while ((line = idfile.readLine()) != null) {
            if (line.startsWith(fSectionPrefix)) {
                break;
            }
            
            String [] parts = line.split(" ");
            Integer newid = Integer.parseInt(parts[0]);
            Integer oldid = Integer.parseInt(parts[1]);
            IFObject obj = list.findId(oldid, true);
            if (obj != null) {
                fVars.put(newid, obj);
            }
        }
        return line;
    }
    
    /**
     * Same line format as loadVars, but old ids are resolved among functions: called functions
     * plus unused externals for a function, or known plus external functions for a database.
     */
    private String loadCalls(BufferedReader idfile) throws Exception {
        String line;

        IDBFunctionList list = null;
        
        if (fAssignedFunction != null) {
            list = fAssignedFunction.getAllCalledFunctions();
            list.addAll(fAssignedFunction.getUnusedExternalFunctions());
        } else {
            list = new IDBFunctionListImpl();
            list.addAll(fAssignedDB.getKnownFunctions());
            list.addAll(fAssignedDB.getExternalFunctions());
        }
        
        while ((line = idfile.readLine()) != null) {
            if (line.startsWith(fSectionPrefix)) {
                break;
            }
            
            String [] parts = line.split(" ");
            Integer newid = Integer.parseInt(parts[0]);
            Integer oldid = Integer.parseInt(parts[1]);
            IDBFunction func = list.findId(oldid);
            if (func != null) {
                fCalls.put(newid, func);
            }
        }
        return line;
    }
    
    /**
     * The enum and struct headers are always written, even with no assigned types; the variable
     * and call sections are written only when their map is non-empty. Map entries come out in
     * HashMap order.
     */
    public void save() throws IOException {
        if (fIdFile != null) {
            OutputStreamWriter writer = null;
            try {
                writer = new OutputStreamWriter(new FileOutputStream(fIdFile));
                writer.write(fEnumsSection +"\n");
                saveTypes(writer, fIDB.getEnumList());
                
                writer.write(fStructsSection +"\n");
                saveTypes(writer, fIDB.getStructList());
                
                if (!fVars.isEmpty()) {
                    writer.write(fVarsSection +"\n");
                    for (Map.Entry<Integer, IFObject> e : fVars.entrySet()) {
                        writer.write(String.format("%d %d\n", e.getKey(), e.getValue().getId()));
                    }
                }
                if (!fCalls.isEmpty()) {
                    writer.write(fCallsSection +"\n");
                    for (Map.Entry<Integer, IDBFunction> e : fCalls.entrySet()) {
                        writer.write(String.format("%d %d\n", e.getKey(), e.getValue().getId()));
                    }
                }
            } catch (IOException e) {
                // Rethrown unchanged; the finally block exists so the writer is closed on success
                // and on failure.
                throw e;
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }        
    }

    /**
     * Writes one block per assigned top-level type: "typeName#assignedTypeName", then
     * "name#assignedName" for each assigned child, then "--". Unassigned types and children are
     * left out, so loading reapplies only what was assigned.
     */
    private void saveTypes(OutputStreamWriter writer, IFObjectList types) throws IOException {
        IFCmpObjectInterface cmptypeObj;
        
        for (IFObject type : types) {
            cmptypeObj = (IFCmpObjectInterface)type;
            if (!cmptypeObj.isAssigned()) {
                continue;
            }
            
            writer.write(String.format("%s#%s\n", cmptypeObj.getTypeName(), 
                                                  cmptypeObj.getAssigned().getTypeName()));
                
            for (IFObject childObj : ((IFStructure)cmptypeObj).getChildren()) {
                cmptypeObj = (IFCmpObjectInterface)childObj;
                if (cmptypeObj.isAssigned()) {
                    writer.write(String.format("%s#%s\n", cmptypeObj.getName(),
                                                          cmptypeObj.getAssigned().getName()));
                }
            }
            writer.write(String.format("%s\n", fTypeSeparator));
        }                
    }    
}
