package com.obbebex.tessy.idb.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;
import com.obbebex.tessy.idb.api.IDBNameMap;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IDBVersion15Exception;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.impl.alias.AliasManager;
import com.obbebex.tessy.idb.impl.alias.AliasMap;
import com.obbebex.tessy.idb.impl.asap.ASAPInfoManagerImpl;
import com.obbebex.tessy.idb.impl.compare.IDBCmpDatabaseImpl;
import com.obbebex.tessy.idb.impl.compare.IDBCmpFunctionImpl;
import com.obbebex.tessy.idb.impl.defines.IFDefineListImpl;
import com.obbebex.tessy.idb.impl.parser.IDBXMLFunctionHandler;
import com.obbebex.tessy.idb.impl.parser.IDBXMLModuleHandler;
import com.obbebex.tessy.idb.impl.parser.IDBXMLReportHandler;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;
import com.obbebex.tessy.idb.impl.typetable.IFPragmaList;
import com.obbebex.tessy.idb.impl.typetable.TypeTableImpl;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IDBDatabaseImpl implements IDBDatabase {
	protected final static int IDB_VAR_DEFINE_OBJECT = -1;
	/**
	 * Written as the "ver" attribute by Module2XML on every write that does not keep the version.
	 */
	public final static int IDB_CURRENT_VERSION = 18;
	/**
	 * When the version set on this database equals this value, addFunction recomputes the hidden
	 * flag of each non-extern function with fixHiddenFlag.
	 */
	public final static int IDB_VERSION_29 = 16;
		
	protected final Module fModule;

	/**
	 * Written as the "id" attribute, so it must be non-null before any module write; create and
	 * open() assign a random one when none is present.
	 */
	private UUID fUUID;
	/**
	 * Filled by setReuseUUID and handed out directly by getReuseUUIDs; the set ignores an id added
	 * twice.
	 */
	private Set<UUID> fReuseUUIDS;

	/**
	 * Stays 0 until setVersion is called; Module2XML overwrites it with IDB_CURRENT_VERSION
	 * whenever it writes without keepVersion.
	 */
	private int version;

	/**
	 * Bits tested against fIDBOptions; when a bit is clear, that kind of function or variable is
	 * hidden from the test objects.
	 */
	private final static byte OPTION_STATIC_FUNCTIONS = 0x01;
	private final static byte OPTION_LOCAL_STATIC_VAR = 0x02;
	private final static byte OPTION_INLINE_FUNCTIONS = 0x04;
	
	/**
	 * Written as the "opt" attribute; the value 0x05, for example, keeps static and inline
	 * functions visible but sends local static variables to fLocalStatics.
	 */
	private int fIDBOptions;
	
	/**
	 * Chooses the folder in the constructor: working folder for ANALYZE, a subfolder named by the
	 * compare id for REUSE, the database folder otherwise.
	 */
	public enum OpenMode {
		NORMAL,
		ANALYZE,
		REUSE
	}
	
	protected String fIDBFolder;

	/**
	 * Highest variable id handed out so far; createVariable and createTestobject pass it to the
	 * factory through an AtomicInteger and store back the value left in it.
	 */
	protected int lastVarId;
	/**
	 * Raised to the largest id seen by addFunction and addRemovedFunction and pre-incremented by
	 * createTestobject, so a new function id exceeds every known one.
	 */
	private int lastFuncId;
	
	private IFObjectListImpl fEnums;
	private IFObjectListImpl fStructs;
	private IFObjectListImpl fGlobals;
	private IFObjectListImpl fExternGlobals;
	/**
	 * Holds local static variables only while hideLocalStatic() is true; otherwise addVariable
	 * puts them into fGlobals.
	 */
	private IFObjectListImpl fLocalStatics;
	
	private IDBFunctionListImpl fExternFunctions;
	/**
	 * Every non-extern function, hidden or not; fTestobjects holds the subset that is not hidden.
	 */
	private IDBFunctionListImpl fKnownFunctions;
	private IDBFunctionListImpl fTestobjects;
	/**
	 * Minimal function records built by addRemovedFunction; only the whole-module form of
	 * Module2XML writes them, under "rfns".
	 */
	private IDBFunctionListImpl fRemovedFunctions;	
	/**
	 * Built on first use by getNameMap and dropped by close.
	 */
	IDBNameMapImpl fNameMap;
	
	/**
	 * Stays null until open() or openReport set it; addDefine and getNameMap use it without a null
	 * check.
	 */
	private IFDefineListImpl fDefines;
	
	/**
	 * Non-null only when the module flag "Enable ASAP" is set at open(); it is handed to each
	 * function handler in loadFunction.
	 */
	private ASAPInfoManagerImpl ASAPManager;
	
	/**
	 * Loaded on the first getAliasName call and kept afterwards, including across close and
	 * reload.
	 */
	private AliasMap fAliasMap;
	
	private IFPragmaList pragmaList;
	/**
	 * Taken from the shared type table right after the constructor initializes it.
	 */
	private IFType fDefaultEnumTypecode;
	
	private boolean open;
	/**
	 * Set only by openReport; while true, commit writes nothing.
	 */
	private boolean readonly;
	protected boolean compareMode;
	
	/**
	 * Set by createGlobal, deleteGlobal and changeGlobalVariable; commit and commitModule then
	 * write all function files before the module file.
	 */
	private boolean fCommitAll;
	
	/**
	 * Stays null until the first repeated non-static global name, so null means no duplicates were
	 * seen.
	 */
	Set<String> fDuplicateVariables;

	private ArrayList<IFStructureImpl> fIncompleteList = null;
	
	/**
	 * As a parent the database is its own database and has no owning function.
	 */
	@Override
	public IDBDatabase getIDBDatabase() {
		return this;
	}	
	
	@Override
	public IDBFunction getIDBFunction() {
		return null;
	}

	@Override
	public boolean isFunctionInterface() {
		return false;
	}
	
	/**
	 * Builds the instance and parses its module file; a false result from open() gives null, and
	 * any exception is printed, unless it is an IDBVersion15Exception, and then rethrown.
	 */
	public static IDBDatabaseImpl open(Module module, OpenMode mode, UUID cmpId) throws Exception {
		IDBDatabaseImpl result = null;
		try {
			result = new IDBDatabaseImpl(module, mode, cmpId);
			if (!result.open()) {
				result = null;
			}
			return result;
		} catch (Exception e) {
			result = null;
			if (!(e instanceof IDBVersion15Exception))
				e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reads a single report file into a read-only database that is not returned itself; only the
	 * test object found by the handler is. The define list is set to an empty list before parsing
	 * so getDefines and addDefine do not meet null.
	 */
	public static IDBFunctionImpl openReport(Module module, String reportFile) throws Exception {
		IDBDatabaseImpl idb = null;
		IDBFunctionImpl testobject = null;
		try {
			idb  = new IDBDatabaseImpl(module, IDBDatabaseImpl.OpenMode.NORMAL, null);
			idb.readonly = true;
			idb.fDefines = new IFDefineListImpl();
			IDBXMLReportHandler handler = new IDBXMLReportHandler(idb);
			handler.parse(reportFile);
			testobject = handler.getTestobject();
			idb.pragmaList = new IFPragmaList();
		} catch (Exception x) {
			idb = null;
			testobject = null;
			throw x;
		}
		
		return testobject;
	}	
	
	/**
	 * Starts a new, empty database: the folder is created if needed, a random id assigned and a
	 * module file written with empty lists before the instance counts as open.
	 */
	public static IDBDatabaseImpl create(Module module) throws Exception {
		IDBDatabaseImpl database = new IDBDatabaseImpl(module, IDBDatabaseImpl.OpenMode.NORMAL, null);
		File wf = new File(database.fIDBFolder);
		if (!wf.exists()) {
			wf.mkdirs();
		}

		database.fUUID = UUID.randomUUID();
		
		database.commitModule(null);
		database.open = true;
		return database;
	}
	
	/**
	 * Picks the folder from the mode and initializes the shared type table. The compiler id and
	 * type table file come from the module when it holds both attributes, otherwise from the
	 * default environment; a failure there becomes a RuntimeException.
	 */
	protected IDBDatabaseImpl(Module module, OpenMode mode, UUID cmpId) {
		fModule = module;

		if (mode == OpenMode.ANALYZE)
			fIDBFolder = fModule.getWorkingFolder() +"/.database/.idb";  
		else if (mode == OpenMode.REUSE)
			fIDBFolder = fModule.getDatabaseFolder() +"/.database/.idb/" + cmpId.toString();  
		else
			fIDBFolder = fModule.getDatabaseFolder() +"/.database/.idb";  
		
		fUUID = null;
		fReuseUUIDS = new HashSet<UUID>();
		
		version = 0;
		fIDBOptions = 0;
		lastVarId = 1;

		fEnums = new IFObjectListImpl();
		fStructs = new IFObjectListImpl();
		fGlobals = new IFObjectListImpl();
		fExternGlobals = new IFObjectListImpl();
		fLocalStatics = new IFObjectListImpl();
		
		fExternFunctions = new IDBFunctionListImpl();
		fKnownFunctions = new IDBFunctionListImpl();
		fTestobjects = new IDBFunctionListImpl();
		fRemovedFunctions = new IDBFunctionListImpl();	

		fDefines = null;
		ASAPManager = null;
		fAliasMap = null;
		fNameMap = null;
		
		Long compiler_id = 0L;
		String type_table = null;
		if (fModule.contains("Compiler Id") && fModule.contains("Type Table File")) {
			compiler_id = fModule.getInteger("Compiler Id");
			type_table = fModule.expand("Type Table File");
		}
		else {
			Environment environment = Services.require(TessyEnvironmentService.class).getDefaultEnvironment();
			try {
				compiler_id = XMLHelper.parseHexLong(environment.getAttribute("Compiler Id").toString());
				type_table = fModule.expand(environment.getAttribute("Type Table File").toString());
				FileUtilities.trace("IDB: Warning - Using compiler id and type table file from default environment\n");
			}
			catch (Throwable e) {
				FileUtilities.trace("IDB: Failed to get attributes from default environment\n");
				throw new RuntimeException("unable to load interface");
			}
		}
		
		// TypeTableImpl is reached through getInstance, so each constructor reinitializes that one
		// shared table with this module's compiler id and file.
		TypeTableImpl.getInstance().initialize(compiler_id, type_table);
		fDefaultEnumTypecode = TypeTableImpl.getInstance().getEnumTypecode();
		
		open = false;
		readonly = false;
		compareMode = false;
	}

	protected boolean open() throws Exception {
		
		open = false;

		try {
			IDBXMLModuleHandler handler = new IDBXMLModuleHandler(this,compareMode);
			handler.parse();
			open = true;
		} catch (Exception x) {
			throw x;
		}
		
		
		try {
			fDefines = new IFDefineListImpl(fIDBFolder+"/defines.dat", compareMode);
		} catch (Throwable t) {
			System.out.println("Error reading defines.dat\n"+t.getMessage());
			t.printStackTrace();
		}
		
		try {
			pragmaList = new IFPragmaList(fIDBFolder+"/pragma.dat");
		} catch (Throwable t) {
			System.out.println("Error reading pragma.dat\n"+t.getMessage());
			t.printStackTrace();
		}
		
		if (fModule.getBoolean("Enable ASAP", false))
			ASAPManager = new ASAPInfoManagerImpl(fIDBFolder);
		else
			ASAPManager = null;
			
		// When parsing set no id, a fresh one is written back at once with keepVersion true, so
		// the stored version number stays as it was read.
		if (fUUID==null) {
			fUUID = UUID.randomUUID();
			this.doCommitModule(true);
		}
		
		return open;
	}
	
	@Override
	public void readAliasnames()
	{
		AliasManager aliasReader;
		aliasReader = new AliasManager(this);
		aliasReader.readAliases();
	}
	
	/**
	 * The first call loads the alias map and caches it; later calls reuse it, even after the alias
	 * file has changed.
	 */
	@Override
	public String getAliasName(Integer id, Integer[] indices) {
		if (this.fAliasMap == null)
		{
			AliasManager aliasReader;
			aliasReader = new AliasManager(this);
			this.fAliasMap = aliasReader.loadAliases();
		}
		return this.fAliasMap.get(id, indices);
	}
	
	/**
	 * Only checks that the alias file exists; nothing is loaded or cached.
	 */
	public boolean hasAliases()
	{
		AliasManager aliasReader;
		aliasReader = new AliasManager(this);
		return aliasReader.aliasFileExists();
	}
	
	public boolean isOpen() {
		return open;
	}
	
	/**
	 * fTestobjects and fLocalStatics are cleared as well, so calling open() again fills those lists
	 * afresh.
	 */
	public void close() { 
		version = 0;

		fIDBOptions = 0;
		// Counters go to zero here, while the constructor starts lastVarId at 1.
		lastVarId = 0;
		lastFuncId = 0;
		
		fEnums.clear();
		fStructs.clear();
		fGlobals.clear();
		fExternGlobals.clear();
		fLocalStatics.clear();
		fExternFunctions.clear();
		fTestobjects.clear();
		fKnownFunctions.clear();
		fRemovedFunctions.clear();
		fDefines = null;
		ASAPManager = null;
		fNameMap = null;

		open = false;
	}
	
	/**
	 * Any exception from open() is turned into false; if parsing failed, the open flag stays
	 * false.
	 */
	public boolean reload() {
		close();
		try {
			return open();
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public UUID getUUID() {
		return fUUID;		
	}
	public void setUUID(UUID uuid) {
		fUUID = uuid;
	}
	public void setReuseUUID(UUID uuid) {
		fReuseUUIDS.add(uuid);
	}
	@Override
	public Set<UUID> getReuseUUIDs() {
		return fReuseUUIDS;
	}
	
	@Override
	public int getVersion() {
		return version;
	}
	/**
	 * addFunction compares against this value, so the version has to be set before functions are
	 * added for the hidden-flag fix to run.
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	
	public int getLastVarId() {
		return lastVarId;
	}	
	public void setLastVarId(int lastid) {
		lastVarId = lastid;
	}
	
	/**
	 * fixHiddenFlag and hideLocalStatic read these bits while functions and variables are added,
	 * so they must be set before that.
	 */
	public void setIDBOptions(int options) {
		fIDBOptions = options;
	}	
	public int getIDBOptions() {
		return fIDBOptions;
	}
			
	public boolean isComponentTest() {
		if (fModule.getTestType() == TestType.COMPONENT)
			return true;
		
		return false;
	}	
	
	/**
	 * True when the local-static bit is clear; for example, with options 0x05 it returns true.
	 */
	public boolean hideLocalStatic() {
		if ((fIDBOptions & OPTION_LOCAL_STATIC_VAR)==0)
			return true;
		
		return false;
	}
	
	
	public String getModuleFilename() {
		return fIDBFolder + "/" + "module.midb.xml";
	}
		
	public String getIDBFolder() {
		return fIDBFolder;
	}	
		
	@Override
	public Module getModule() {
		return fModule;
	}
	
	/**
	 * Checks run in order: in a component test a function named "Scenarios" is made visible and
	 * nothing else is checked; then inline and static functions are hidden when their option bit
	 * is clear; a still visible function is hidden when its source file carries HIDE_FUNCTIONS.
	 */
	private void fixHiddenFlag(IDBFunctionImpl function) {
		// components tests: 'Scenarios' function always visible
		if (isComponentTest() && function.getName().equals("Scenarios")) {
			function.setIsHidden(false);
			return;
		}
		
		if ((fIDBOptions & IDBDatabaseImpl.OPTION_INLINE_FUNCTIONS)==0 && function.isInline() && !function.isHidden()) {
			function.setIsHidden(true);
		}
		 
		if ((fIDBOptions & IDBDatabaseImpl.OPTION_STATIC_FUNCTIONS)==0 && function.getScope()==IFScope.STATIC && !function.isHidden()) {
			function.setIsHidden(true);
		}
		
		if (!function.isHidden()) {
			// getSource() is 1-based; with two source files, source 3 gives index 2, which is out
			// of range, so the function keeps its flag, and source 0 gives -1, which does the
			// same.
			int srcindex = function.getSource()-1;
			java.util.List<SourceFile> sourceFiles = fModule.getSourceFiles();
			if (srcindex < 0 || srcindex >= sourceFiles.size())
				return;
			
			SourceFile source = fModule.getSourceFiles().get(function.getSource()-1);
			if (source.getFlags().contains(SourceFile.Flag.HIDE_FUNCTIONS))
				function.setIsHidden(true);
		}
	}
	
	/**
	 * Extern functions go only to fExternFunctions; all others go to fKnownFunctions and, when not
	 * hidden, also to fTestobjects.
	 */
	public void addFunction(IDBFunctionImpl function) {
		if (function.getScope() == IFScope.EXTERN) {
			fExternFunctions.add(function);
		} else {
			if (version == IDBDatabaseImpl.IDB_VERSION_29) {
				fixHiddenFlag(function);
			}
			fKnownFunctions.add(function);
			if (!function.isHidden()) {
				fTestobjects.add(function);
			}
		}
		lastFuncId = Math.max(lastFuncId, function.getId()); 
	}
	
	/**
	 * Builds a minimal, complete function record with the given id; with no cmpId it is marked
	 * CURRENT, otherwise OBSOLETE and tagged with that compare id.
	 */
	public void addRemovedFunction(int id, String name, IFScope scope, int source, IFStubUsage usage, UUID cmpId) {
		IFObjectFactory objFactory = new IFObjectFactory(false);
		IFObjectFactory.CreateParameter createParam = objFactory.new CreateParameter(this, null, scope, new AtomicInteger(id));
		createParam.fName = name;
		createParam.fStubUsage = usage;
		createParam.fComplete = true; // mark as complete
		createParam.fSource = source;
		
		IDBFunctionImpl function = objFactory.createIDBFunction(createParam);
		if (cmpId == null) {
			function.setCmpState(IDBCmpState.CURRENT);
		}
		else {
			function.setCmpState(IDBCmpState.OBSOLETE);
			function.setCmpId(cmpId);
		}
		fRemovedFunctions.add(function);
		lastFuncId = Math.max(lastFuncId, function.getId()); 

	}
	public void addRemovedFunction(IDBFunction f) {
		addRemovedFunction(f.getId(), f.getName(), f.getScope(), f.getSource(), f.getModuleStubUsage(), f.getCmpId());
	}
	
	//--------DUPLICATE GLOBALS
	@Override
	public boolean isDuplicateVariable(String variable) {
		
		if (variable == null) return false;
		
		if (fDuplicateVariables != null) {
			return fDuplicateVariables.contains(variable);
		}
		return false;
	}
	@Override
	public boolean hasDuplicateVariables() {
		// The set is created only just before its first add, so a non-null set holds at least one
		// name.
		if (fDuplicateVariables != null) 
			return true;
		
		return false;
	}	
	/**
	 * Extern globals go to fExternGlobals and hidden local statics to fLocalStatics. Every other
	 * variable joins fGlobals even when its name repeats: a second global "x" finds the first, "x"
	 * is recorded as duplicate and both stay in the list.
	 */
	public void addVariable(IFObject variable) {		
		if (variable.getScope() ==IFScope.EXTERN) {
			fExternGlobals.add(variable);
		} else {
			
			if (variable.getScope() == IFScope.STATIC_LOCAL && hideLocalStatic()) {
				fLocalStatics.add(variable);
			}
			else {
				// Static-scope variables skip the duplicate check, so a file-static name never
				// counts as a duplicate global.
				if (variable.getScope() != IFScope.STATIC) {
					String name = variable.getName();
					if (fGlobals.findName(name) != null) {
						
						if (fDuplicateVariables == null) {
							fDuplicateVariables = new HashSet<String>();
						}
						fDuplicateVariables.add(name);
					}
				}
				fGlobals.add(variable);
			}
		}
	}
	
	/**
	 * Needs fDefines to be non-null, that is, after open() or openReport, and stores the define
	 * under its name.
	 */
	public void addDefine(IFDefine define) {
		fDefines.put(define.getName(), define);
	}
	
	public void addEnum(IFObject enumObject) {
		fEnums.add(enumObject);
	}
	
	public void addStruct(IFObject struct) {
		fStructs.add(struct);
	}
	
	protected IFPragmaList getPragmaList() {
		return pragmaList;
	}
	
	protected IFType getEnumTypecode() {
		return fDefaultEnumTypecode;
	}
		
	@Override
	public IFDefineList getDefines() {
		return fDefines;
	}
	
	@Override
	public IFObjectList getEnumList() {
		return fEnums;
	}
	@Override
	public IFObjectList getStructList() {
		return fStructs;
	}
	@Override
	public IDBFunctionList getExternalFunctions() {
		return fExternFunctions;
	}

	@Override
	public IFObjectList getExternals() {
		return fExternGlobals;
	}
	
	@Override
	public IFObjectList getGlobals() {
		return fGlobals;
	}
	
	public IFObjectListImpl getLocalStatics(){
		return fLocalStatics;
	}
	
	@Override
	public IDBFunctionList getKnownFunctions() {
		return fKnownFunctions;
	}

	@Override
	public IDBFunctionList getRemovedFunctions() {
		return fRemovedFunctions;
	}
		
	@Override
	public IDBFunctionList getTestobjects() {
		return fTestobjects;
	}

	/**
	 * Searches globals, extern globals, known functions and extern functions; enums, structs,
	 * defines and local statics are not checked.
	 */
	@Override
	public boolean hasIdentifier(String name) {
		if (getGlobals().findName(name)==null &&
				getExternals().findName(name)==null && 
				getKnownFunctions().findName(name)==null && 
				getExternalFunctions().findName(name)==null)
			return false;
		return true;
	}
	
	public String getFunctionFilename(int id) {
		// The id is written as eight uppercase hex digits: id 26 gives "0000001A.fidb.xml", and -1
		// gives "FFFFFFFF.fidb.xml".
		return fIDBFolder + "/" +  String.format("%08X",id) + ".fidb.xml";
	}
	
	/**
	 * Returns null while closed; an unknown name passes null on, which loadFunction returns
	 * unchanged.
	 */
	public IDBFunction loadTestobject(String name, boolean loadAdvancedStubVariables) throws Exception {
		
		if (open) {
			return loadFunction((IDBFunctionImpl)fKnownFunctions.findName(name), loadAdvancedStubVariables);
		} 
		
		return null;
	}
	
	/**
	 * Runs regardless of the open flag and loads hidden functions too, since it walks
	 * fKnownFunctions.
	 */
	@Override
	public void loadAllTestObjects(boolean loadAdvancedStubVariables) throws Exception {
		for (IDBFunction f: fKnownFunctions) {
			loadFunction((IDBFunctionImpl)f, loadAdvancedStubVariables);
		}	 		
	}
	
	/**
	 * Clearing the loaded flag forces a new parse of this function's file. For a compare function,
	 * the function it was assigned to is remembered before and assigned again afterwards, followed
	 * by auto-assignment.
	 */
	private IDBFunction reloadTestobject(String name, boolean loadAdvancedStubVariables) throws Exception {
		
		if (open) {
			IDBFunctionImpl f = (IDBFunctionImpl)fKnownFunctions.findName(name);
			if (f!=null) {
				IDBCmpFunctionImpl cmpfunction = null;
				IDBFunction assigned = null;
				if (f instanceof IDBCmpFunctionImpl) {
					cmpfunction = (IDBCmpFunctionImpl)f;
					assigned = cmpfunction.getAssigned();
				}
				
				//force reload function and all functions that are called in the function
				f.setInterfaceLoaded(false);
				f = loadFunction((IDBFunctionImpl)fKnownFunctions.findName(name), loadAdvancedStubVariables);
				
				if (cmpfunction!=null && assigned!=null) {
					cmpfunction.assign(assigned);
					cmpfunction.autoAssign(true);
				}
				
				return f;
			}
		} 
		
		return null;
	}
	
		
	/**
	 * On the first load the interface is initialized and the function file parsed; a synthetic
	 * function without a file just gets an empty interface, while any other function whose file is
	 * missing fails in the parser. An already loaded visible test object only refreshes its global
	 * stub settings.
	 */
	public IDBFunctionImpl loadFunction(IDBFunctionImpl function, boolean loadAdvancedStubVariables) throws Exception {
		if (function != null) {
			if (function.InterfaceLoaded()==false) {
			
				function.initInterface();
				
				String filename = getFunctionFilename(function.getId());

				// synthetic functions can exists without a .fidb.xml
				boolean fileexists = true;
				
				if (function.isSynthetic()) {
					File file = new File(filename);
					fileexists = file.exists();
				}
				
				if (fileexists) {
					try {
						
						IDBXMLFunctionHandler handler = new IDBXMLFunctionHandler(this, function, ASAPManager, compareMode);
						handler.parse(filename);
					} catch (Exception x) {
						System.out.println("Error reading testobject idb " + filename + "\n" +x.getMessage());
						x.printStackTrace();
						throw x;
					}
				}
					
				// Set before the loops below, so a function that calls itself, directly or through
				// other functions, counts as loaded and is not parsed again; this ends the
				// recursion.
				function.setInterfaceLoaded(true);

				// Load all stub info for called functions
				for (IDBFunction f: function.getKnownFunctions()) {
					
					// Called functions load without advanced stub variables, and the check at the
					// end therefore removes any such variables already loaded for them.
					loadFunction((IDBFunctionImpl)f, false);
					function.fixAdvancedStub(f);
				}
				for (IDBFunction f: function.getExternalFunctions()) {
					loadFunction((IDBFunctionImpl)f, false);
					function.fixAdvancedStub(f);
				}			
				
			} else if (function.getScope()!=IFScope.EXTERN && fTestobjects.contains(function)) {
				function.updateGlobalStubSettings();
			}

			// The advanced stub variables are made to match the request either way: true loads
			// missing ones, false removes loaded ones.
			if (loadAdvancedStubVariables && !function.AdvancedStubVariablesLoaded()) 
				function.loadAdvancedStubVariables();
			else if (loadAdvancedStubVariables == false && function.AdvancedStubVariablesLoaded()) 
				function.removeAdvancedStubVariables();
		}
		// Compare functions fire no LOADED event; every other call fires one, including a call
		// with null.
		if (!(function instanceof IDBCmpFunctionImpl)) {
			Services.require(EventService.class).fireEvent(function, TessyEvent.LOADED );
		}
		return function;
	}	

	/**
	 * Parses a C-like type string. One '*' gives one pointer level, two or more give two; each
	 * "[n]" with decimal digits adds a dimension; the text before the first '*' or '[' is the base
	 * type. Example: "unsigned int *[3][4]" gives pointer 1, sizes {3, 4} and base "unsigned int".
	 */
	@Override
	public IFObject createGlobal(IDBFunction function, String name, String type) throws InvalidParameterException {
		// parse type (standard, struct, union, enum, pointer, array)
		IFType ifType = null;
		IFStructure reference = null;
		int pointer = 0;
        int[] arraysize = null;

        int cutindex = Integer.MAX_VALUE;
		
        // pointer
        int pindex = type.indexOf('*');
        if ( pindex >= 0 ) {
        	cutindex = pindex;
        	pointer = 1;
        	pindex = type.indexOf('*',pindex+1);
        	if (pindex >= 0) {
        		pointer = 2;
        	}
        }
        
        // array
        int bracketindex = type.indexOf('[');
		if (bracketindex >= 0) {
			// name may contain [0]
			java.util.ArrayList<Integer> arraysizeList = new java.util.ArrayList<Integer>();
			cutindex = Math.min(cutindex, bracketindex);
					
			// A name such as "buf[0]" is cut to "buf", but only when the type string holds a '['.
			if ((bracketindex = name.indexOf('['))>=0) {
				name = name.substring(0,bracketindex);
			}

			// 'int[1][2]'. Extract type and [x]
			Pattern pattern = Pattern.compile("\\[[0-9]+]");
			Matcher matcher = pattern.matcher(type);
	
			while (matcher.find()) {
				try {
					arraysizeList.add(Integer.parseInt(type.substring(matcher.start()+1, matcher.end()-1)));
				}
				catch(NumberFormatException e) {
					// Only a dimension too large for an int gets here, since the pattern already
					// admits digits only, for example "[99999999999]".
					throw new InvalidParameterException(String.format("Invalid type string '%s': invalid array dimension", type));
				}
			}

			int size = arraysizeList.size();
			arraysize = new int[size];
			for (int i = 0; i < size; i++) {
				arraysize[i] = arraysizeList.get(i);
			}
		}
		
		// cut off '*' for pointers and '[..]' for arrays
        if (cutindex < type.length())
        	type = type.substring(0, cutindex);
        
        // trim to accept leading and tailing blanks
        type = type.trim();
        
        // Struct, union and enum types are looked up with their keyword included, for example
        // "struct point", and must already be in this interface.
        if (type.startsWith("struct ") == true) {
			ifType = IFType.STRUCT;
			reference = (IFStructure)fStructs.findName(type);
			if (reference == null) {
				throw new InvalidParameterException(String.format("Invalid type string: struct '%s' not in interface", type));
			}
        } else if (type.startsWith("union ") == true) {
        	ifType = IFType.UNION;
        	reference = (IFStructure)fStructs.findName(type);
        	if (reference == null) {
        		throw new InvalidParameterException(String.format("Invalid type string: union '%s' not in interface", type));
        	}        	
        } else if (type.startsWith("enum ") == true) {
        	ifType = IFType.ENUM;
        	reference = (IFStructure)fEnums.findName(type);
        	if (reference == null) {
        		throw new InvalidParameterException(String.format("Invalid type string: enum '%s' not in interface", type));
        	}        	
        } else {
        	ifType = TypeTableImpl.getInstance().getTypeCode(type);
    		if (ifType == IFType.NONE) {
				throw new InvalidParameterException(String.format("Invalid type string: invalid type '%s'", type));
    		}          		
        }

        return createGlobal(function, name, ifType, reference, pointer, arraysize);
	}

	@Override
	public IFObject createGlobal(IDBFunction function, String name, IFType type, IFStructure reference, int pointer, int[] arraysize) throws InvalidParameterException {
		return createGlobal(function, name, type, reference, pointer, arraysize, true);
	}
	
	/**
	 * Adds the new global to the module and to the unused globals of each loaded test object. With
	 * no function and move_variable set, every test object is loaded, failures ignored, and gets
	 * the variable moved in with INOUT passing; with a function, only that one does and its copy
	 * is returned.
	 */
	protected IFObject createGlobal(IDBFunction function, String name, IFType type, IFStructure reference, int pointer, int[] arraysize, boolean move_variable) throws InvalidParameterException {
		IFObject result = createVariable(this,name,IFScope.GLOBAL,type,reference,pointer,arraysize);
		if (result != null) {

			// add new global to module interface
			addVariable(result);
			
			// add create variable to all testobjects
			boolean move_all = false; 
			if (function == null && move_variable) {
				fCommitAll = true; // "variable" has been added, so the interface must be written
				move_all = true;
			}
					
			for (IDBFunction f: fTestobjects) {
				IDBFunctionImpl functionImpl = (IDBFunctionImpl)f;

				if (functionImpl.InterfaceLoaded() == false && move_all) {
					try {
						loadFunction(functionImpl,  false);
					} catch (Exception e) {
						// load errors are ignored; the function is skipped below
					}
				} 
				
				if (functionImpl.InterfaceLoaded()) {
					// only move the new global to the 'unused' list
					functionImpl.getUnusedGlobals().add(result);
					
					if (move_variable) {
						if (move_all || functionImpl == function) {
							IFObject functionObject = functionImpl.moveVariable(result);
							functionObject.updatePassing(IFPass.INOUT);
							
							// return variable of the 'testobject'
							if (functionImpl == function)
								result = functionObject;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds the object chain from the outside in: an array node for the first dimension with the
	 * others added to it, then up to two pointer nodes, then the base type node, each linked into
	 * the node before it. Only the outermost node is named and marked synthetic, and it is
	 * returned.
	 */
	protected IFObjectImpl createVariable(IDBParent db, String name, IFScope scope, IFType type, IFStructure reference, int pointer, int[] arraysize) throws InvalidParameterException {
    	if (name == null || name.isEmpty()) {
      		throw new InvalidParameterException("Variable's name not given");
      	}

        // create static/global/local/...
    	
		// create standard types
		// standard: int, unsigned long, char *
		
		IFObjectImpl result = null;
		// The counter is written back to lastVarId only at the end, so an exception part way
		// through leaves lastVarId unchanged.
		AtomicInteger id = new AtomicInteger(lastVarId);
		IFObjectFactory objFactory = new IFObjectFactory(this instanceof IDBCmpDatabaseImpl);
 
		IFObjectFactory.CreateParameter createParam = objFactory.new CreateParameter(db, null, scope, id);
		
		createParam.fName = name;
		
		IFArrayImpl arrayObject = null;
		
		if (arraysize!= null && arraysize.length > 0) {
			createParam.fType = IFType.ARRAY;
			createParam.fSize = arraysize[0];
			createParam.fDefaultSize = arraysize[0];
			
			arrayObject = (IFArrayImpl) objFactory.createIFObject(createParam);
		
			for (int i = 1; i < arraysize.length; i++) {
				arrayObject.addDimension(id, arraysize[i], arraysize[i]);
			}
			
			result = arrayObject;
			
			// Nodes after the array get the array as parent and no name; a size of 0 keeps the
			// dimension size off the inner nodes.
			createParam.fParent = result;
			createParam.fName = null;
			createParam.fSize = 0;
		}
		
		IFPointerImpl pointerObject = null;
		
		if (pointer != 0) {
			if ( pointer < 1 || pointer > 2 ) {		  
				throw new InvalidParameterException("Invalid number in pointer parameter ("+pointer+")");
			}
			
			createParam.fType = IFType.POINTER;
	
			for (int i = 0; i < pointer; i++) {
				IFPointerImpl pointerObject2 = (IFPointerImpl)objFactory.createIFObject(createParam);
	
				// The first pointer becomes the array's element type, and clearing arrayObject
				// makes the base type attach to the pointer chain instead.
				if (arrayObject != null) {
					arrayObject.setArrayType(pointerObject2);
					arrayObject = null;
				} else if (pointerObject != null) {
					pointerObject.setTarget(pointerObject2);
				}
	
				createParam.fParent = pointerObject2;
				pointerObject = pointerObject2;

				createParam.fName = null;
				
				if (result == null) {
					result = createParam.fParent;
				}
			}
		}
		
		IFObjectImpl typeObject = null;
		createParam.fType = type;
			
		switch (type) {
			case VOID:
				// void is accepted only as a pointer target in RETURN scope; createGlobal always
				// uses GLOBAL scope, so a "void *" global is rejected.
				if (pointer == 0 || scope != IFScope.RETURN) {
					throw new InvalidParameterException("Invalid parameter pointer for type void");
				}
	
				typeObject = objFactory.createIFObject(createParam);
				break;
	
			case ENUM:
			case STRUCT:
			case UNION:
				// A null reference fails this check as well, so struct, union and enum objects
				// always carry a type reference.
				if (!(reference instanceof IFStructureImpl)) {
					throw new InvalidParameterException("Variable's struct/union/enum reference type not given or invalid");
				}
				
				createParam.fTypeRef = (IFStructureImpl)reference;
				createParam.fTypepragma = reference.getTypePragma();

				typeObject = objFactory.createIFObject(createParam);
				
				break;
	
			default:
				if (!type.isScalar()) {
					throw new InvalidParameterException("Invalid parameter type ("+type.toString()+")");
				}
	
				typeObject = objFactory.createIFObject(createParam);
				break;
		}
		
		if (result == null) {
			result = typeObject;
		} else if (arrayObject != null) {
			arrayObject.setArrayType(typeObject);
		} else if (pointerObject != null) {
			pointerObject.setTarget(typeObject);
		}			

		result.setIsSynthetic(true);
		lastVarId = id.get();
		return result;
	}

	/**
	 * An object whose parent is not the database, such as a function's copy, is replaced by its
	 * type reference before it is added. Unlike addVariable, no duplicate names are recorded, and
	 * only loaded test objects get the object among their unused globals.
	 */
	@Override
	public void addGlobal(IFObject object) {
		IFObjectImpl objectImpl = (IFObjectImpl)object;
		if (!(objectImpl.getParentDB() instanceof IDBDatabase)) {
			objectImpl = objectImpl.getTypeRef();
		}
		
		fGlobals.add(objectImpl);
		
		for (IDBFunction f:fTestobjects) {
			IDBFunctionImpl functionImpl = (IDBFunctionImpl)f;		
			if (functionImpl.InterfaceLoaded()) {
				functionImpl.getUnusedGlobals().add(objectImpl);
			}
		}
	}
	
	/**
	 * Only synthetic globals are deleted; others are ignored. Loaded test objects drop it from
	 * their used and unused globals and recheck whether their interface is now empty; unloaded
	 * ones are skipped.
	 */
	@Override
	public void deleteGlobal(IFObject global) {
		if (global.isSynthetic()) {
			fCommitAll = true;

			for (IDBFunction f:fTestobjects) {
				IDBFunctionImpl function = (IDBFunctionImpl)f;		
				if (function.InterfaceLoaded() == false) 
					continue;
				
				function.getUnusedGlobals().remove(global);
				function.getGlobals().remove(global);
				function.checkInterfaceEmpty();
			}

			fGlobals.remove(global);
		}		
	}

	/**
	 * A null name, type or size array leaves that part unchanged. For an array the new type goes
	 * to the element type, and each size becomes the default size of the matching dimension, so
	 * the size array must not be longer than the dimension list.
	 */
	private void changeGlobalVariable(IFObjectImpl variable, String name, IFType type, int[] arraysize) {
		if (name!=null) {
			variable.setName(name);
		}
		
		if (type != null) {
			if (variable instanceof IFArrayImpl) {
				IFObjectImpl arrayType = (IFObjectImpl)((IFArrayImpl)variable).getArrayType();
				arrayType.setType(type);
				arrayType.resetNameTemplate();
			}
			else
				variable.setType(type); // change type only for non-arrays
		}
		
		if (arraysize != null) { // this is the DefaultSize of the DIMENSION OBJECTS !!!!!
			if (variable instanceof IFArrayImpl) {
				List<IFObject> dims = ((IFArrayImpl)variable).getDimensions();
				for (int i = 0; i < arraysize.length; i++) {
					((IFArrayDimensionImpl)dims.get(i)).setDefaultSize(arraysize[i]);
				}
			}
		}
		variable.resetNameTemplate();
	}
	
	/**
	 * Only synthetic module globals can change. The module copy is changed first, then the copy
	 * with the same id in every loaded known function, hidden ones included.
	 */
	@Override
	public void changeGlobalVariable(int id, IDBFunction function, String name, IFType type, int[] arraysize) {
		IFObjectImpl variable = (IFObjectImpl) fGlobals.findId(id);
		if (variable!=null && variable.isSynthetic()) {
			
			fCommitAll = true;
			changeGlobalVariable(variable, name, type, arraysize);

			for (IDBFunction f:getKnownFunctions()) {

				IDBFunctionImpl functionImpl = (IDBFunctionImpl)f;	
			
				if (functionImpl.InterfaceLoaded()) {
					variable = (IFObjectImpl) functionImpl.getGlobals().findId(id);
					if (variable != null) {
						changeGlobalVariable(variable, name, type,arraysize);
					}
				}
			}	
		}
	}
	
	
	/**
	 * Names already used by a known or extern function are rejected. The new function gets id
	 * ++lastFuncId and a void return, is added only to fKnownFunctions and is marked loaded, so
	 * commit writes both its function file and the module file.
	 */
	public IDBFunction createTestobject(String name) throws Exception {
		IDBFunctionImpl testobject = null;

		if (fKnownFunctions.findName(name)!=null || fExternFunctions.findName(name)!=null) {
			throw new Exception("Duplicate name");
		}

		IFObjectFactory objFactory = new IFObjectFactory(false);
 		IFObjectFactory.CreateParameter createParam = objFactory.new CreateParameter(this, null, IFScope.GLOBAL, new AtomicInteger(++lastFuncId));
 		createParam.fName = name;
 		createParam.fStubUsage = IFStubUsage.NONE_MOD;
		
		testobject  = objFactory.createIDBFunction(createParam);
		testobject.setIsSynthetic(true);

		// void as return type
		AtomicInteger id = new AtomicInteger(lastVarId);
		
		createParam = objFactory.new CreateParameter(testobject, null, IFScope.RETURN, id);

		createParam.fType = IFType.VOID;
		createParam.fComplete = true;
		
		testobject.setReturn(objFactory.createIFObject(createParam));
		
		lastVarId = id.get();
		
		fKnownFunctions.add(testobject);
		
		testobject.initInterface();
		testobject.setInterfaceLoaded(true);
		
		commit(testobject.getName());
		
		return testobject;
	}
	
	/**
	 * Only synthetic test objects are deleted; an unknown or parsed name does nothing. The module
	 * file is rewritten without the function before its function file is deleted.
	 */
	public void deleteTestobject(String name) throws Exception {
		IDBFunctionImpl testobject = (IDBFunctionImpl)fKnownFunctions.findName(name);
		if (testobject!=null && testobject.isSynthetic()) {
			
			fKnownFunctions.remove(testobject);
			fTestobjects.remove(testobject);
			commitModule(null);
			
			String filename = getFunctionFilename(testobject.getId());
			new File(filename).delete();
			
		}
		
	}
	/**
	 * Built once from namemap.dat in the module's database folder, not in fIDBFolder, then filled
	 * from globals, extern globals and defines, so fDefines must be set; the map is reused until
	 * close.
	 */
	@Override
	public IDBNameMap getNameMap() {
		
		if (fNameMap==null) {
			File namemapfile = new File(fModule.getDatabaseFolder().getAbsolutePath(),"namemap.dat");
			fNameMap = new IDBNameMapImpl(namemapfile);
			
			for (IFObject i: fGlobals)
				((IFObjectImpl)i).createNamemapEntry(fNameMap);
			
			for (IFObject i: fExternGlobals)
				((IFObjectImpl)i).createNamemapEntry(fNameMap);
			
			for (IFDefine i: fDefines.values()) 
				fNameMap.put(i.getName(), i.getId());
		}
		
		return fNameMap;
	}
	
	
	private Document createXMLDocument() throws Exception {
		    	
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.newDocument();
	}
	
	/**
	 * Writes the document indented by two spaces and replaces any file already at that path.
	 */
	private void writeXMLDocument(String filename, Document document) throws Exception {
		File file = new File(filename);

		TransformerFactory tf = TransformerFactory.newInstance();
		tf.setAttribute("indent-number", 2);
		Transformer t = tf.newTransformer();
		t.setOutputProperty("indent","yes");
		t.setOutputProperty(OutputKeys.METHOD, "xml");
		t.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
		
		OutputStream out = new FileOutputStream(file);

		StreamResult sr = new StreamResult(out);
		t.transform(new DOMSource(document), sr);	
			
		out.flush();
		out.close();		
	}
	
	/**
	 * The list alternates names and values: ["ver", "18", "opt", "0"] sets two attributes, and a
	 * list of odd length fails on its last name.
	 */
	protected final static void addAttributesToXMLElement(Element element, java.util.List<String> attributes) {
		for (int i = 0; i < attributes.size(); i += 2) {
			element.setAttribute(attributes.get(i), attributes.get(i+1));
		}
	}
	
	/**
	 * The flag is cleared before commitAll, because commitAll ends by calling this method again.
	 * Loaded test objects other than the current one whose interface is incomplete are reloaded,
	 * and when they are complete afterwards their test object state becomes INTERFACE.
	 */
	public void commitModule(IDBFunction currentFunction) throws Exception {
		
		if (fCommitAll) {
			// on variable change need to re-read all idb files to fix up references
			fCommitAll = false;
			commitAll(currentFunction);
		}
		
		
		// additional check for complete interfaces
		for (IDBFunction f: this.getTestobjects()) {
			IDBFunctionImpl fImpl = (IDBFunctionImpl) f;
			if (f!=currentFunction && fImpl.InterfaceLoaded() && !fImpl.isInterfaceComplete()) {
				reloadTestobject(f.getName(), false);
				if (fImpl.checkInterfaceComplete()) {
					TestObject t = fModule.getTestObject(f.getName());
					if (t!=null)
						t.setTestObjectState( new TestObjectState[] {TestObjectState.INTERFACE});
				}
			}
		}
		
		doCommitModule(false);
	}
	
	
	private void doCommitModule(boolean keepVersion) throws Exception {
		try {		
			Document doc = createXMLDocument();
					
			Element module = Module2XML(doc, null, keepVersion);
				
			doc.appendChild(module);
				
			writeXMLDocument(getModuleFilename(), doc);
						
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error saving module idb\n"+e.getMessage());
		}
	}

	/**
	 * Extern functions are written as they are, since commitFunction skips unloaded ones; each
	 * unloaded known function is loaded with its advanced stub variables first. While closed,
	 * loadTestobject returns null, so those functions stay unloaded and no file is written for
	 * them.
	 */
	protected void commitAll(IDBFunction currentFunction) throws Exception {
		
		for (IDBFunction f: getExternalFunctions()) {
			commitFunction((IDBFunctionImpl)f);
		}
		
		for (IDBFunction f: getKnownFunctions()) {
			IDBFunctionImpl function = (IDBFunctionImpl)f;
			
			if (!function.InterfaceLoaded())  
				loadTestobject(f.getName(),true);
		
			commitFunction(function);
		}
		
		commitModule(currentFunction);		
	}
		
	
	/**
	 * With no function it writes the whole module: all functions, removed functions, enums,
	 * structs and all module variables. With a function it writes only that function, the
	 * functions it calls or uses as externals, their used types, its objects and the defines, as
	 * used by toXMLReport.
	 */
	private Element Module2XML(Document doc, IDBFunctionImpl function, boolean keepVersion) throws Exception {
		Element module = doc.createElement("mod");
		
		boolean toIDB = function==null;
		
		// Writing without keepVersion also changes this object's version field to the current
		// version.
		if (!keepVersion)
			version = IDBDatabaseImpl.IDB_CURRENT_VERSION;
		
		module.setAttribute("ver", Integer.toString(version));
		module.setAttribute("opt", Integer.toString(fIDBOptions));
		module.setAttribute("id", fUUID.toString());
		module.setAttribute("lid", Integer.toString(lastVarId));
			
		java.util.List<IDBFunction> functions = new ArrayList<IDBFunction>();
		Element eFunctions = null; 
		
		if (toIDB) {
			functions.addAll(fExternFunctions);
			functions.addAll(fKnownFunctions);
		} else {
			functions.add(function);
			functions.addAll(function.getKnownFunctions());
			functions.addAll(function.getExternalFunctions());
		}
		
		eFunctions = doc.createElement("funcs");
		module.appendChild(eFunctions);
		
		
		for (IDBFunction f: functions) {
			eFunctions.appendChild(((IDBFunctionImpl)f).toMIDBElement(doc));
		}
		
		if (toIDB && fRemovedFunctions.size()!= 0) {
			eFunctions = doc.createElement("rfns");
			module.appendChild(eFunctions);
			
			for (IDBFunction f: fRemovedFunctions) {
				eFunctions.appendChild(((IDBFunctionImpl)f).toMIDBElement(doc));
			}			
		}
		
		Collection<IFObject> types;
		
		if (!toIDB) {
			types = function.getUsedTypes();
			
			for (IDBFunction called:function.getKnownFunctions()) {
				types.addAll(called.getUsedTypes());
			}
		} else {
			types = new ArrayList<IFObject>();
			types.addAll(fEnums);
			types.addAll(fStructs);
		}
						
		Element eTypes = doc.createElement("types");
		module.appendChild(eTypes);

		for (IFObject type:types) {
			eTypes.appendChild(((IFStructureImpl)type).typeToXMLElement(doc));
		}		

		Collection<IFObject> variables;
		
		if (toIDB) {
			variables = new ArrayList<IFObject>();
			variables.addAll(fGlobals);
			variables.addAll(fExternGlobals);
			variables.addAll(fLocalStatics);
		} else {
			variables = function.getAllObjects(28);
		}
		
		Element eVariables = doc.createElement("vars");
		module.appendChild(eVariables);
		
		for (IFObject variable:variables) {
			Element e = ((IFObjectImpl)variable).variableToXMLElement(doc,"var",true,false,0);
			// Variables for which variableToXMLElement returns null are left out.
			if (e!=null)
				eVariables.appendChild(e);
		}
		
		
		if (!toIDB && fDefines!=null && !fDefines.isEmpty()) {
			Element eDefines = doc.createElement("defines");;
			module.appendChild(eDefines);
			
			for (IFDefine define: fDefines.values()) {
		    	Element eDefine = doc.createElement("define");
		    	eDefine.setAttribute("id", Integer.toString(define.getId()));
		    	eDefine.setAttribute("nam", define.getName());
		    	eDefine.setAttribute("val", define.getValue());

		    	eDefines.appendChild(eDefine);
			}
		}
		
		return module;
	}
	
	/**
	 * Does nothing while closed or read-only. A null name writes only the module file; otherwise
	 * the function is looked up among known and then extern functions, and its file is written if
	 * it is found and loaded.
	 */
	public void commit(String function) throws Exception {

		if (open && readonly == false) {
		
			IDBFunction fu = null;			
			if ( function != null) {
				fu = fKnownFunctions.findName(function);
			}
					
			if (fCommitAll) {
				commitAll(fu);
				fCommitAll = false;
			} else {

				if (function != null) {

					if (fu == null)
						fu = fExternFunctions.findName(function);
					if (fu != null)
						commitFunction((IDBFunctionImpl)fu);
				}
				
				commitModule(fu);
			}
		}
	}
	
	/**
	 * An unloaded function is left alone without error, so its file on disk keeps its earlier
	 * content.
	 */
	public void commitFunction(IDBFunctionImpl function) throws Exception {
		
		if (function.InterfaceLoaded()) {
			try {
				Document doc = createXMLDocument();
					
				Element element = function.toXMLElement(doc,null);
					
				doc.appendChild(element);
					
				writeXMLDocument(getFunctionFilename(function.getId()), doc);
		
							
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error saving function idb\n"+e.getMessage());
			}
		}
	}
	
	/**
	 * The report holds an "interface" element with the module part shaped for this function,
	 * followed by the full XML of the function and of each function it calls or uses as an
	 * external, each written relative to it.
	 */
	@Override
	public void toXMLReport(String filename, IDBFunction function) throws Exception {
			
		IDBFunctionImpl functionImpl = (IDBFunctionImpl)function;
		Document doc = createXMLDocument();
		Element eInterface = doc.createElement("interface");
		doc.appendChild(eInterface);
		
		eInterface.appendChild(Module2XML(doc, functionImpl, false));

		Element eFunctions;
		eFunctions = doc.createElement("funcs");
		eInterface.appendChild(eFunctions);

		eFunctions.appendChild(functionImpl.toXMLElement(doc,null));
		for (IDBFunctionList functions : new IDBFunctionList[] {function.getKnownFunctions(), function.getExternalFunctions()}) {
			for (IDBFunction f: functions) {
				eFunctions.appendChild(((IDBFunctionImpl)f).toXMLElement(doc,functionImpl));
			}
		}

		writeXMLDocument(filename, doc);		
	}

	public void setIncompleteList(
			ArrayList<IFStructureImpl> incompleteList) {
		this.fIncompleteList = incompleteList;
	}

	public ArrayList<IFStructureImpl> getIncompleteList() {
		return fIncompleteList;
	}
}
