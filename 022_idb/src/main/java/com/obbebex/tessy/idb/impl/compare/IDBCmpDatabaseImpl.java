/*
 * Compares an IDB rebuilt for a module against the previously assigned IDB, then either merges the
 * new content into the old IDB or commits the new IDB in the old IDB's place, moving the old files
 * into a backup subfolder named by the old IDB's UUID. assign() links the old IDB and pairs
 * objects and defines through autoAssign(), and compare() then compares each category in turn:
 * defines, enums, structs, globals, known functions and external functions. If the folded results
 * contain DIFFERENT, commitNew() runs; otherwise merge() runs. Functions whose old counterpart
 * belongs to an older IDB are queued in olderFunctions by UUID and compared against that IDB last,
 * which updates their compare state, cmpId and the reuse list. compare() returns null unless
 * assign() has been given an IDB first.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBCmpDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.IdMap;
import com.obbebex.tessy.idb.api.compare.IDBAssignMode;
import com.obbebex.tessy.idb.api.compare.IDBCmpDatabase;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpResult;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.api.compare.IFCmpDefine;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IDBFunctionImpl;
import com.obbebex.tessy.idb.impl.IDBFunctionListImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.model.common.api.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * class to compare and merge a new IDB created during a rebuild with the previous version
 *
 */
public class IDBCmpDatabaseImpl extends IDBDatabaseImpl implements IDBCmpDatabase
{
	/** old IDB to compare with */
	private IDBDatabaseImpl fAssignedIDB = null;
	
	/** open mode of this IDB */
	private IDBDatabaseImpl.OpenMode fOpenMode;
	
	/** assign mode for IDB merging */
	private IDBAssignMode fAssignMode;
	
	/** list of new functions that can be reused */
	private List<IDBCmpFunction> fReuseFunctions;
	
	/** assigned objects, if rebuild is id-based */ 
	private AssignedIFObjects fAssignedObjects;
	
	/** trace for compare operations */
	public static final boolean traceCompare = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.trace_compare","false"));

	
	/**
	 * Maps the original name of a synthetic global to the suffixed name createGlobal gave it
	 * because the original was already taken in this IDB.
	 */
	public HashMap<String, String> fRenamedSynthetics;
	
	/** 
	 * list of UUIDs of obsolete IDBs
	 */ 
	private List<UUID> fObsoleteUUIDs = null;
	
	/** 
	 * class to map TestObjects with version differences in the IFObjects
	 * to the older IDB scope
	 */
	private class OlderFunctions extends HashMap<UUID, IDBFunctionList>
	{
		/**
		 * Groups functions under the UUID of the older IDB they must be compared with, creating
		 * the list on first use, so compare() opens each older IDB once and handles all of its
		 * functions together.
		 */
		void put(UUID uuid, IDBFunction function)
		{ 
			IDBFunctionList list = get(uuid);
			if (list == null) 
			{
				list = new IDBFunctionListImpl();
				put(uuid, list);
			}
			list.add(function);
		}
	}
	
	/** map of differing TestObjects to their scope IDBs  */
	private OlderFunctions olderFunctions;
	
	/**
	 * @see IDBDatabaseImpl
	 */
	private IDBCmpDatabaseImpl(Module module, IDBDatabaseImpl.OpenMode mode, UUID cmpId) throws Exception
	{
		super (module, mode, cmpId);
		compareMode = true;
		// These collections start empty and fAssignedIDB stays null, so nothing can be compared
		// until assign() is called.
		olderFunctions = new OlderFunctions();
		fReuseFunctions = new ArrayList<IDBCmpFunction>();
		fRenamedSynthetics = new HashMap<String, String>();
		fObsoleteUUIDs = null;
		fOpenMode = mode;
	}
    
    /**
     * opens a compare IDB
     * 
     * @param module module of the IDB
     * @param mode open mode
     * @param cmpId id of the compare IDB
     * @return the opened IDB or null, if it could not be opened
     * @throws Exception 
     */
    public static IDBCmpDatabaseImpl openComparison(Module module, IDBDatabaseImpl.OpenMode mode, UUID cmpId) throws Exception {
        // A failed open() yields null, and an exception clears the result before rethrowing, so a
        // caller gets an opened instance, null or the exception.
        IDBCmpDatabaseImpl result = null;

        try {
            result = new IDBCmpDatabaseImpl(module, mode, cmpId);
            if (!result.open()) {
                result = null;
            }
        } catch (Exception x) {
            result = null;
            throw x;
        }

        return result;
    }
	
	public IDBDatabaseImpl.OpenMode getOpenMode()
	{
		return fOpenMode;
	}
	
	@Override
	public IDBAssignMode getAssignMode() 
	{
		return fAssignMode;
	}
	
	public void setAssignMode(IDBAssignMode mode)
	{
		fAssignMode = mode;
	}
	
	/**
	 * get the map of renamed synthetic objects
	 * 
	 * @return map of renamed synthetic objects. Keys are old names, values are new names
	 */
	public HashMap<String, String> getRenamedSynthetics()
	{
		return fRenamedSynthetics;
	}
	
	/**
	 * Assigning the same IDB again is a no-op and keeps the current pairings. A different IDB
	 * first clears all pairings through reset(). Passing null leaves this IDB unassigned, because
	 * autoAssign() runs only for a non-null IDB.
	 */
	@Override
	public void assign(IDBDatabase database)
	{ 
		// already assigned
		if (fAssignedIDB == database)
		{
			return;
		}
		
		// reset previous assignment
		if (fAssignedIDB != null)
		{
			reset();
		}		
		
		fAssignedIDB = (IDBDatabaseImpl)database;
		if (fAssignedIDB != null)
		{
			autoAssign();
		}
	}
	
	@Override
	public boolean isAssigned()
	{
		if (fAssignedIDB != null)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public IDBDatabase getAssigned()
	{
		return fAssignedIDB;
	}
	
	@Override
	public Module getModule()
	{
		return fModule;
	}
	
	@Override
	public List<IDBCmpFunction> getReuseFunctions()
	{
		return fReuseFunctions;
	}
	
	/**
	 * Errors while committing or merging are traced and turned into a null result, but errors
	 * while comparing with older IDBs are rethrown. Module-level categories are compared before
	 * functions, and the timing trace covers only that first part.
	 */
	@Override
	public Set<IDBCmpResult> compare() throws Exception 
	{
		if (fAssignedIDB == null)
		{
			return null;
		}
		long time = 0L;
		if (traceCompare)
		{
			time = System.currentTimeMillis();
		}
		Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
        
		/* compare defines */
		result.addAll(compareDefines());
		
		/* compare enums */
		result.addAll(compareEnums());

        /* compare structs */
        result.addAll(compareStructs());

		/* compare globals */
		result.addAll(compareGlobals());
		if (traceCompare)
		{
			FileUtilities.trace("compare Module: %dms\n", System.currentTimeMillis() - time);
		}
		/* compare known functions */
		result.addAll(compareKnownFunctions());
		
		/* compare external functions */
        result.addAll(compareExternalFunctions());

		// After the results are folded, the presence of DIFFERENT alone decides between replacing
		// the old IDB and merging into it.
		IDBCmpResult.cleanResult(result);
		
		if (result.contains(IDBCmpResult.DIFFERENT))
		{
			// create new database
			try
			{ 	
				commitNew();
			}
			catch (Exception x)
			{
				FileUtilities.trace("Compare IDB: error saving new IDB\n");
				FileUtilities.showStackTrace(x);
				return null;
			}
		}
		else // perform merge
		{
            /* compare IDB options */
			if (this.getIDBOptions() != fAssignedIDB.getIDBOptions())
			{	// use new options for old IDB
				fAssignedIDB.setIDBOptions(this.getIDBOptions());
			}
			try
			{	
				merge();
				// Aliases are read into the old IDB only after a successful merge, and only when
				// the module option is on and the old IDB has none yet.
				if (fModule.getBoolean("Use Alias Names", false) && !fAssignedIDB.hasAliases())
				{	// switch aliases on
					fAssignedIDB.readAliasnames();
				}
			}
			catch(Exception x)
			{
				FileUtilities.trace("Compare IDB: error merging IDB\n");
				FileUtilities.showStackTrace(x);
				return null;
			}
		}
		/* compare functions with older IDBs */
		
		if (!olderFunctions.isEmpty())
		{
			// Each queued UUID names an older IDB. The factory supplies the compare IDB for that
			// UUID, and its assigned IDB holds the older function versions.
			for (Map.Entry<UUID, IDBFunctionList> entry : olderFunctions.entrySet())
			{
				try
				{
					IDBCmpDatabaseImpl cmpIDB = IDBCmpDatabaseFactory.getInstance().getCmpIDB(fModule, entry.getKey());
					IDBDatabaseImpl assignedIDB = (IDBDatabaseImpl)cmpIDB.getAssigned();
					
					for (IDBFunction function : entry.getValue())
					{
						if (traceCompare)
						{
							FileUtilities.trace("compare %s with older IDB\n", function.getName());
						}
						// The queued function is looked up by id in the older compare IDB, first
						// among known and then among external functions; if neither list has it,
						// it is skipped.
						IDBCmpFunctionImpl cmpFunction = (IDBCmpFunctionImpl)cmpIDB.getKnownFunctions().findId(function.getId());
						if (cmpFunction == null)
						{
							cmpFunction = (IDBCmpFunctionImpl)cmpIDB.getExternalFunctions().findId(function.getId());
							if (cmpFunction == null)
							{	// should not happen...
								continue;
							}
						}
						String name = cmpFunction.getName();
						// The older version is matched by the name found in the compare IDB, again
						// trying known functions before external ones.
						IDBFunctionImpl assigned = (IDBFunctionImpl)assignedIDB.getKnownFunctions().findName(name);
						
						if (assigned == null)
						{
							assigned = (IDBFunctionImpl)assignedIDB.getExternalFunctions().findName(name);
						}
						
						if (assigned != null)
						{ 
							/* compare function by function */
							cmpIDB.loadFunction(cmpFunction, false);
							assignedIDB.loadFunction(assigned, false);
							// Either way the function records the older UUID as its cmpId. A
							// DIFFERENT result is added to the returned set and marks the function
							// OUT_OF_SYNC; any other result marks it CURRENT and adds the older
							// compare IDB's function to the reuse list.
							IDBCmpResult cmpResult = cmpFunction.compare(assigned);
							IDBCmpFunctionImpl f = (IDBCmpFunctionImpl)function;
							if (cmpResult == IDBCmpResult.DIFFERENT)
							{
								result.add(cmpResult);
								if (traceCompare)
								{
									FileUtilities.trace("   function different\n", function.getName());
								}
								f.setCmpState(IDBCmpState.OUT_OF_SYNC);
								f.setCmpId(entry.getKey());
							}
							else
							{	// no difference
								f.setCmpState(IDBCmpState.CURRENT);
								f.setCmpId(entry.getKey());
								fReuseFunctions.add(cmpFunction);
							}
							
							// function is no longer removed
							IDBFunction removed = getRemovedFunctions().findName(name);
							if (removed != null)
							{
								getRemovedFunctions().remove(removed);
							}
						}
					}
				}
				catch (Exception x)
				{
					FileUtilities.trace("Compare IDB: error comparing IDB\n");
					throw x;
				}
			}
			
			try
			{
				// Persists the states and cmpIds set in the loop above; this commit runs only when
				// functions were queued for older IDBs.
				commitModule(null);	// save functions to IDB that were updated with older IDB
			}
			catch (Exception x)
			{
				FileUtilities.trace("Compare IDB: error saving IDB\n");
				throw x;
			}
		}
		return result;
	}
	
	@Override
	public IDBFunction createTestobject(String name) throws Exception
	{
		// A compare IDB does not create or delete test objects or globals through these methods:
		// creation returns null and both deletes do nothing.
		return null;
	}
	
	@Override
	public void deleteTestobject(String name) throws Exception
	{
	}
	
	@Override
	public void deleteGlobal(IFObject global)
	{
	}
	
	/**
	 * Clears every pairing made by autoAssign() and compareDefines(): defines and all object lists
	 * are assigned null. Functions are unassigned and then re-run autoAssign(). Finally
	 * fAssignedIDB is cleared, so isAssigned() reports false until the next assign().
	 */
	protected void reset()
	{
		/* reset defines */
		for (IFDefine define : getDefines().values())
		{
			((IFCmpDefine)define).assign(null);
		}
	
		/* reset enums */
		for (IFObject object : getEnumList())
		{
			((IFCmpObject)object).assign(null, true);
		}
		
		/* reset structs */
		for (IFObject object : getStructList())
		{
			((IFCmpObject)object).assign(null, true);
		}
			
		 /* reset globals */
		for (IFObject object : getGlobals())
		{
			((IFCmpObject)object).assign(null, true);
		}
		
		/* reset extern objects */
		for (IFObject object : getExternals())
		{
			((IFCmpObject)object).assign(null, true);
		}
		
		/* reset local statics */
		for (IFObject object : getLocalStatics())
		{
			((IFCmpObject)object).assign(null, true);
		}
		
		/* reset known functions */
		for (IDBFunction knownF: getKnownFunctions())
		{
			IDBCmpFunctionImpl cmpF = (IDBCmpFunctionImpl)knownF;
			cmpF.assign(null);
			cmpF.autoAssign();
		}
		
		/* reset external functions */
		for (IDBFunction externF: getExternalFunctions())
		{
			IDBCmpFunctionImpl cmpF = (IDBCmpFunctionImpl)externF;
			cmpF.assign(null);
			cmpF.autoAssign();
		}
		
		fAssignedIDB = null;
	}
	
	/**
	 * Pairs defines by name and assigns each match as it goes. Example: new {A=1, B=2} against old
	 * {A=1, C=3} gives A equal and B added; only one of the two old defines was matched, so
	 * DEFINES_MISSING is added too, and the result is {DEFINES_ADDED, DEFINES_MISSING}.
	 */
	private Set<IDBCmpResult> compareDefines()
	{
		if (traceCompare)
		{
			FileUtilities.trace("DEFINES \n");
		}
		Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
		IFDefineList assignedDefines = fAssignedIDB.getDefines();
		int assignedcount = 0;
		
		for (IFDefine define : getDefines().values())
		{
			IFCmpDefine cmpDefine = (IFCmpDefine)define;
			IFDefine assignedDefine = assignedDefines.get( cmpDefine.getName());
			if (assignedDefine != null)
			{
				assignedcount++;
				cmpDefine.assign(assignedDefine);
				
				if (!cmpDefine.getValue().equals(assignedDefine.getValue()))
				{
					result.add( IDBCmpResult.DEFINES_DIFFERENT);
				}
			}
			else
			{
				result.add( IDBCmpResult.DEFINES_ADDED);
			}
		}
		
		// Old defines are not tracked one by one; any shortfall between matched names and the old
		// list's size counts as missing.
		if (assignedcount < assignedDefines.size())
		{
			result.add( IDBCmpResult.DEFINES_MISSING);
		}
		
		// DEFINES_EQUAL is reported only when no difference of any kind was found.
		if (result.isEmpty())
		{
			result.add( IDBCmpResult.DEFINES_EQUAL);
		}
		if (traceCompare)
		{
			for (IDBCmpResult cmpr : result)
			{
				FileUtilities.trace("   %s\n", cmpr.toString());
			}
		}
		return result;
	}
	
	/**
	 * Turns the generic results of CompareIFObjects into enum-specific ones. EQUAL is tested first
	 * and wins; MERGE still counts as equal but keeps MERGE in the set. Otherwise ADDED, MISSING
	 * and DIFFERENT each map to their enum variant. Unlike the globals comparison, no database is
	 * passed as the third argument.
	 */
	private Set<IDBCmpResult> compareEnums()
	{
		if (traceCompare)
		{
			FileUtilities.trace("ENUMS\n");
		}
		Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
		Set<IDBCmpResult> compareResult = com.obbebex.tessy.idb.impl.compare.CompareIFObjects.compareIFObjects(new IFObjectList[]{getEnumList()}, new IFObjectList[]{fAssignedIDB.getEnumList()}, null);
		
		if (compareResult.contains(IDBCmpResult.EQUAL))
		{
			result.add(IDBCmpResult.ENUMS_EQUAL);
		}
		else if (compareResult.contains(IDBCmpResult.MERGE))
		{ 
			result.add(IDBCmpResult.ENUMS_EQUAL);
			result.add(IDBCmpResult.MERGE);
		}
		else
		{
			if (compareResult.contains(IDBCmpResult.ADDED))
			{
				result.add(IDBCmpResult.ENUMS_ADDED);
			}
			if (compareResult.contains(IDBCmpResult.MISSING))
			{
				result.add(IDBCmpResult.ENUMS_MISSING);
			}
			if (compareResult.contains(IDBCmpResult.DIFFERENT))
			{
				result.add(IDBCmpResult.ENUMS_DIFFERENT);
			}
		}
		if (traceCompare)
		{
			for (IDBCmpResult cmpr : result)
			{
				FileUtilities.trace("   %s\n", cmpr.toString());
			}
		}
		return result;
	}

    /**
     * Uses the same mapping as compareEnums(), applied to the struct lists.
     */
    private Set<IDBCmpResult> compareStructs()
    {
        if (traceCompare)
        {
            FileUtilities.trace("STRUCTS\n");
        }
        Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
        Set<IDBCmpResult> compareResult = com.obbebex.tessy.idb.impl.compare.CompareIFObjects.compareIFObjects(new IFObjectList[] { getStructList() }, new IFObjectList[] { fAssignedIDB.getStructList() }, null);

        if (compareResult.contains(IDBCmpResult.EQUAL))
        {
            result.add(IDBCmpResult.STRUCTS_EQUAL);
        }
        else if (compareResult.contains(IDBCmpResult.MERGE))
        {
            result.add(IDBCmpResult.STRUCTS_EQUAL);
            result.add(IDBCmpResult.MERGE);
        }
        else
        {
            if (compareResult.contains(IDBCmpResult.ADDED))
            {
                result.add(IDBCmpResult.STRUCTS_ADDED);
            }
            if (compareResult.contains(IDBCmpResult.MISSING))
            {
                result.add(IDBCmpResult.STRUCTS_MISSING);
            }
            if (compareResult.contains(IDBCmpResult.DIFFERENT))
            {
                result.add(IDBCmpResult.STRUCTS_DIFFERENT);
            }
        }
        if (traceCompare)
        {
            for (IDBCmpResult cmpr : result)
            {
                FileUtilities.trace("   %s\n", cmpr.toString());
            }
        }
        return result;
    }
	
	private Set<IDBCmpResult> compareGlobals()
	{ 
		Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
	
		if (traceCompare)
		{
			FileUtilities.trace("GLOBALS\n");
		}
		
		// Globals, externals and local statics are compared as three parallel list pairs in one
		// call, with this IDB passed to the comparison.
		IFObjectList[] globals = new IFObjectList[] {getGlobals(), getExternals(), getLocalStatics() };
		IFObjectList[] assigned = new IFObjectList[] {fAssignedIDB.getGlobals(), fAssignedIDB.getExternals(), fAssignedIDB.getLocalStatics() };
		
		Set<IDBCmpResult> compareresult = CompareIFObjects.compareIFObjects(globals, assigned, this);
		
		// The EQUAL test stands apart from the MERGE branch, so a set holding only EQUAL also
		// passes through the else branch, which then adds nothing.
		if (compareresult.contains(IDBCmpResult.EQUAL))
		{
			result.add(IDBCmpResult.GLOBALS_EQUAL);
		}
		if (compareresult.contains(IDBCmpResult.MERGE))
		{
			result.add(IDBCmpResult.GLOBALS_EQUAL);
			result.add(IDBCmpResult.MERGE);
		}
		else
		{
			if (compareresult.contains(IDBCmpResult.ADDED))
			{
				result.add(IDBCmpResult.GLOBALS_ADDED);
			}
			if (compareresult.contains(IDBCmpResult.MISSING))
			{
				result.add(IDBCmpResult.GLOBALS_MISSING);
			}
			if (compareresult.contains(IDBCmpResult.DIFFERENT))
			{
				result.add(IDBCmpResult.GLOBALS_DIFFERENT);
			}
		}
		if (traceCompare)
		{
			for (IDBCmpResult cmpr : result)
			{
				FileUtilities.trace("   %s\n", cmpr.toString());
			}
		}
		return result;
	}
	
	private Set<IDBCmpResult> compareKnownFunctions()
	{
		if (traceCompare)
		{
			FileUtilities.trace("KNOWN FUNCTIONS\n");
		}
		Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
		// Maps the generic function results like the object categories, but OPTION_CHANGE is also
		// passed through unchanged.
		Set<IDBCmpResult> compareResult = compareFunctions(getKnownFunctions(), fAssignedIDB.getKnownFunctions());

		if (compareResult.contains(IDBCmpResult.EQUAL))
		{	
			result.add(IDBCmpResult.KNOWNFUNCTIONS_EQUAL);
		}
		if (compareResult.contains(IDBCmpResult.MERGE))
		{
			result.add(IDBCmpResult.MERGE);
			result.add(IDBCmpResult.KNOWNFUNCTIONS_EQUAL);
		}
		else
		{
			if (compareResult.contains(IDBCmpResult.ADDED))
			{
				result.add(IDBCmpResult.KNOWNFUNCTIONS_ADDED);
			}
			if (compareResult.contains(IDBCmpResult.MISSING))
			{
				result.add(IDBCmpResult.KNOWNFUNCTIONS_MISSING);
			}
			if (compareResult.contains(IDBCmpResult.DIFFERENT))
			{
				result.add(IDBCmpResult.KNOWNFUNCTIONS_DIFFERENT);
			}
			if (compareResult.contains(IDBCmpResult.OPTION_CHANGE))
			{
				result.add(IDBCmpResult.OPTION_CHANGE);
			}
		}			
	
		if (traceCompare)
		{
			for (IDBCmpResult cmpr : result)
			{
				FileUtilities.trace("   %s\n", cmpr.toString());
			}
		}
		return result;
	}
	
	private Set<IDBCmpResult> compareExternalFunctions()
	{
		if (traceCompare)
		{
			FileUtilities.trace("EXTERNAL FUNCTIONS\n");
		}
		Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
		// Only unpaired functions are compared by name here. New externals that already have an
		// old counterpart are skipped, and that counterpart is taken out of the old list. Example:
		// new {f, g} with f paired to old f, against old {f, h}, compares {g} with {h}, so g is
		// reported as added and h as missing.
		IDBFunctionListImpl external = new IDBFunctionListImpl();
		IDBFunctionListImpl assigned = new IDBFunctionListImpl();
		assigned.addAll(fAssignedIDB.getExternalFunctions());
	
		for (IDBFunction f : getExternalFunctions())
		{
			IDBCmpFunctionImpl cmpFunction = (IDBCmpFunctionImpl)f;
			
			if (!cmpFunction.isAssigned())
			{
				external.add(f);
			}
			else
			{
				assigned.remove(cmpFunction.getAssigned());
			}
		}
		
		Set<IDBCmpResult> compareResult = compareFunctions(external, assigned);
		
		if (compareResult.contains(IDBCmpResult.EQUAL))
		{
			result.add(IDBCmpResult.EXTERNFUNCTIONS_EQUAL);
		}
		if (compareResult.contains(IDBCmpResult.MERGE))
		{
			result.add(IDBCmpResult.MERGE);
			result.add(IDBCmpResult.EXTERNFUNCTIONS_EQUAL);
		}
		else
		{
			if (compareResult.contains(IDBCmpResult.ADDED))
			{
				result.add(IDBCmpResult.EXTERNFUNCTIONS_ADDED);
			}
			if (compareResult.contains(IDBCmpResult.MISSING))
			{
				result.add(IDBCmpResult.EXTERNFUNCTIONS_MISSING);
			}
			if (compareResult.contains(IDBCmpResult.DIFFERENT))
			{
				result.add(IDBCmpResult.EXTERNFUNCTIONS_DIFFERENT);
			}
			if (compareResult.contains(IDBCmpResult.OPTION_CHANGE))
			{
				result.add(IDBCmpResult.OPTION_CHANGE);
			}						
		}
		
		if (traceCompare)
		{
			for (IDBCmpResult cmpr : result)
			{
				FileUtilities.trace("   %s\n", cmpr.toString());
			}
		}
		return result;
	}
		
	/**
	 * compares functions
	 * 
	 * @param functions new functions to compare
	 * @param assignedfunctions old functions to compare with

	 * @return set of comparison results 
	 */
	private Set<IDBCmpResult> compareFunctions(IDBFunctionList functions, IDBFunctionList assignedfunctions)
	{
		// The old functions' name map is copied so each match can be removed from it. Whatever is
		// left after the loop has no new counterpart; it is reported MISSING and marked OBSOLETE.
		Set<IDBCmpResult> result = new HashSet<IDBCmpResult>();
		Map<String, IDBFunction> assignedMap = new HashMap<String, IDBFunction>();
		assignedMap.putAll(assignedfunctions.getNameMap());
		
		for (IDBFunction function : functions)
		{
			long time = 0L;
			if (traceCompare)
			{
				FileUtilities.trace("compare %s\n", function.getName());
				time = System.currentTimeMillis();
			}
			IDBCmpFunctionImpl cmpFunction = (IDBCmpFunctionImpl)function;
			// Removing consumes the old entry, so a second new function with the same name finds
			// no counterpart.
			IDBFunctionImpl assigned = (IDBFunctionImpl)assignedMap.remove(function.getName());
			
			try
			{
				// If the new function fails to load, it is skipped. Its old counterpart has
				// already been taken out of the map, so it is not reported as missing either.
				loadFunction(cmpFunction, false);
			}
			catch(Exception e)
			{	/* error loading new function */
				FileUtilities.trace(String.format("IDBCompare: Error loading function %s from new IDB.\n", function.getName()));
				e.printStackTrace();
				continue;
			}
			
			if (assigned != null)
			{	/* function found in old IDB */
				// A null cmpId means the old function is not tied to any older IDB, so the two
				// versions are compared directly here.
				if (assigned.getCmpId() == null)
				{	/* function has no relation to another IDB */
					try
					{
						fAssignedIDB.loadFunction(assigned, false);
					}
					catch(Exception e)
					{	/* error loading old function */
						FileUtilities.trace(String.format("IDBCompare: Error loading function %s from old IDB.\n", function.getName()));
						e.printStackTrace();
						continue;
					}
                    if (traceCompare)
    				{
    					FileUtilities.trace("\n compare %s\n", function.getName());
    				}
					// compare the functions
					IDBCmpResult cmpResult = cmpFunction.compare(assigned);
					// Every result other than EQUAL is kept, including MERGE and OPTION_CHANGE,
					// but only DIFFERENT marks the new function OUT_OF_SYNC.
					if (cmpResult != IDBCmpResult.EQUAL)
					{
						result.add(cmpResult);
				        /* function is different => mark it out of sync */
                        if (cmpResult == IDBCmpResult.DIFFERENT)
                        {
                        	if (traceCompare)
        					{
        						FileUtilities.trace("***** FUNCTION DIFFERENT *****\n");
        					}
                            cmpFunction.setCmpState(IDBCmpState.OUT_OF_SYNC);
                        }
					}
				}
				else
				{	/* function belongs to an older IDB */
					/* compare later with the older IDB */
					cmpFunction.setCmpState(IDBCmpState.OUT_OF_SYNC);
					// The old function came from an older IDB, so the new one is queued for
					// compare() to check against that IDB. Until then it counts as different.
					olderFunctions.put(assigned.getCmpId(), cmpFunction);
					result.add(IDBCmpResult.DIFFERENT);
				}
			} 
			else
			{	/* function not found in old IDB-check if function was removed in the scope of the other IDB*/
				// An unmatched name may belong to a function that an older IDB removed.
				// commitNew() records such removals with the older IDB's UUID as cmpId, and that
				// entry makes the function get queued instead of reported as new.
				assigned = (IDBFunctionImpl)fAssignedIDB.getRemovedFunctions().findName(cmpFunction.getName());
				if (assigned == null || assigned.getCmpId() == null) 
				{	/* not found in old or other IDBs removed functions */
					if (traceCompare)
					{
						FileUtilities.trace("   function added: '%s'\n", cmpFunction.getName());
					}
					result.add(IDBCmpResult.ADDED);
					cmpFunction.setCmpState(IDBCmpState.NEW);					
				}
				else
				{	/* function was removed at the scope of another older IDB */
					/* compare later with the older IDB */
					olderFunctions.put(assigned.getCmpId(), cmpFunction);
					result.add(IDBCmpResult.DIFFERENT);
				}
				// With forced reuse, an unmatched extern function is made CURRENT with NORMAL_MOD
				// stub usage, which overrides the NEW state set just above.
				if (FORCE_AUTO_REUSE && cmpFunction.getScope() == IFScope.EXTERN)
				{	/* reuse external functions */
					cmpFunction.setModuleStubUsage(IFStubUsage.NORMAL_MOD);
					cmpFunction.setCmpState(IDBCmpState.CURRENT);
				}
			}
			if (traceCompare)
			{
				if (cmpFunction.getScope() != IFScope.EXTERN)
				{
					FileUtilities.trace( "   compare TestObject %s: %dms\n", cmpFunction.getName(), System.currentTimeMillis() - time);
				}
			}
		}

		if (!assignedMap.isEmpty())
		{
			result.add(IDBCmpResult.MISSING);
			
			for (IDBFunction f : assignedMap.values())
			{
				if (traceCompare)
				{
					FileUtilities.trace("   function removed: '%s'\n", f.getName());
				}
				
				((IDBFunctionImpl)f).setCmpState(IDBCmpState.OBSOLETE);
			}
		}

		// An empty set means EQUAL. MERGE is dropped when other results are present, so {MERGE,
		// ADDED} becomes {ADDED}; a set holding only MERGE keeps it, and callers turn it into
		// their equal result plus MERGE.
		if( result.isEmpty())
		{
			result.add(IDBCmpResult.EQUAL);
		}
		else if (result.contains(IDBCmpResult.MERGE) && result.size() > 1)
		{ // only remove merge, if other results exist
			result.remove(IDBCmpResult.MERGE);
		}
		
		return result;
	}
	
	public AssignedIFObjects getAssignedObjects()
	{
		return fAssignedObjects;
	}
	
	public AssignedIFObjects createAssignedObjects()
	{
		// Builds the id-based assignment on first request only. Unlike autoAssign(), it keeps an
		// instance even when that instance holds no objects; a construction error leaves null.
		if (fAssignedObjects == null)
		{
			try
			{
				fAssignedObjects = new AssignedIFObjects(this, fAssignedIDB);
			}
			catch (Exception x)
			{
				x.printStackTrace();
				fAssignedObjects = null;
			}
		}
		
		return fAssignedObjects;
	}
	
	/**
	 * automatically assigns the objects of this IDB to the objects of the old IDB
	 */
	private void autoAssign()
	{
		// Id-based assignment is tried first and is dropped when it fails or holds no objects.
		// Enums and structs are paired only when no id-based assignment exists. Globals and
		// externals use the id map when present and otherwise use structural or name matching.
		IFObject assigned = null;
		
		if (fAssignedIDB != null)
		{
			try
			{	/* try to load a name map */
				fAssignedObjects = new AssignedIFObjects(this, fAssignedIDB);
			
				if (!fAssignedObjects.hasObjects())
				{
					fAssignedObjects = null;
				}
			}
			catch (Exception x)
			{
				x.printStackTrace();
				fAssignedObjects = null;
			}
		}
		else
		{
			fAssignedObjects = null;
		}
		
		if (fAssignedObjects == null)
		{
		/* process enums */
			for (IFObject i : getEnumList())
			{
				IFCmpObject cmpObject = (IFCmpObject)i;
				
				if (fAssignedIDB == null)
				{
					assigned = null;
				}
				else
				{
					assigned = fAssignedIDB.getEnumList().findObject( cmpObject);	
				}
				cmpObject.assign(assigned, true);
			}
			
			/* process structs */
			for (IFObject i : getStructList())
			{
				IFCmpStructImpl cmpStruct = (IFCmpStructImpl)i;
				assigned = null;

				if (fAssignedIDB != null)
				{
					if (fAssignedIDB == null)
					{
						assigned = null;
					}
					else
					{
						// Structs declared inside another struct are not matched on their own and
						// stay unassigned.
						if (!cmpStruct.declaredInsideStruct())
						{
							assigned = fAssignedIDB.getStructList().findObject( cmpStruct);
						}
					}
				}
				cmpStruct.assign(assigned, true);			
			}
		}
			
		/* process globals */
		for (IFObject i : getGlobals())
		{
			IFCmpObject cmpObject = (IFCmpObject)i;
			assigned = null;
			
			if (fAssignedIDB != null)
			{
				if (fAssignedObjects != null)
				{
					assigned = fAssignedObjects.getVariable( cmpObject.getId());
				}
				else
				{
					// Anonymous structure globals can only be matched by structure, first in old
					// globals and then in old externals. Named globals are tried by object match
					// in old globals, then in externals, and finally by name in old globals.
					if ((assigned == null) && i.isAnonymousStructure())
					{
						assigned = CompareIFObjects.findAnonymous((IFStructure)i, fAssignedIDB.getGlobals());
						if (assigned == null)
						{
							assigned = CompareIFObjects.findAnonymous((IFStructure)i, fAssignedIDB.getExternals());
						}
					}
					else
					{
						assigned = fAssignedIDB.getGlobals().findObject( cmpObject);
						if (assigned == null)
						{
							assigned = fAssignedIDB.getExternals().findObject(cmpObject) ;
							if (assigned == null)
							{	// last resort: find by name
								 assigned = fAssignedIDB.getGlobals().searchName( cmpObject.getName());
							}
						}
					}
				}
				
				if (assigned != null)
				{	/* deny assignment, if this object is not synthetic and the identified object is synthetic */
					// A non-synthetic object is never paired with a synthetic old one; it stays
					// unassigned instead.
					if (!i.isSynthetic() && assigned.isSynthetic())
					{	
						assigned = null;
					}
				}
			}
			cmpObject.assign(assigned, true);
		}
		
		/* create synthetic globals from old IDB */
		for (IFObject var : fAssignedIDB.getGlobals())
		{
			if (var.isSynthetic() && getGlobals().findName(var.getName()) == null)
			{
				createGlobal(var);
			}
		}
		
		/* process extern objects */
		for (IFObject i : getExternals())
		{
			IFCmpObject cmpObject = (IFCmpObject)i;
			assigned = null;
			
			if (fAssignedIDB != null)
			{
				if (fAssignedObjects != null)
				{
					assigned = fAssignedObjects.getVariable( cmpObject.getId());
				}
				else
				{
					
					// An extern is looked up by name in old externals first and then in old
					// globals, so a variable that moved between the two lists still finds its
					// counterpart.
					assigned = fAssignedIDB.getExternals().findName( cmpObject.getName());
					if (assigned == null)
					{
						assigned = fAssignedIDB.getGlobals().findName( cmpObject.getName());
					}
				}
			}
			cmpObject.assign(assigned, true);
		}
				
		/* process local statics */
		for (IFObject i : getLocalStatics())
		{
			IFCmpObject cmpObject = (IFCmpObject)i;
			assigned = null;
			if (fAssignedIDB != null)
			{
				assigned = fAssignedIDB.getLocalStatics().findName( cmpObject.getName());
			}
			cmpObject.assign(assigned, true);
		}
				
		/* process defines */
		if (fAssignedIDB.getDefines().size() > 0)
		{
			for (IFDefine define : getDefines().values())
			{
				IFDefine assignedDefine = fAssignedIDB.getDefines().get( define.getName());
				if (assignedDefine != null)
				{
					((IFCmpDefine)define).assign(assignedDefine);
				}
			}
		}
	}
	
	/**
	 * assign functions automatically by name
	 */
	public void assignFunctions()
	{	/* assign functions */
		for (IDBFunction i : getKnownFunctions())
		{
			IDBCmpFunctionImpl f = (IDBCmpFunctionImpl)i;
			IDBFunction assigned = null;
			try
			{
				// The new test object is loaded even when no old IDB is assigned, and then gets a
				// null pairing.
				loadTestobject(f.getName(), false);
				if (fAssignedIDB != null)
				{
					UUID cmpId = f.getCmpId();
					if (cmpId != null && !cmpId.equals(fAssignedIDB.getUUID()))
					{	// function belongs to a different IDB
						throw new Exception("Illegal function assignment");
					}
					assigned = fAssignedIDB.getKnownFunctions().findName(f.getName());
					if (assigned != null)
					{
						fAssignedIDB.loadTestobject(assigned.getName(), false);
					}
				}
			}
			catch(Exception e)
			{
				FileUtilities.trace( String.format( "IDA: Error assigning function %s\n", f.getName()));
				e.printStackTrace();
			}
			f.assignTestObject(assigned);
		}
		
		for (IDBFunction i : getExternalFunctions())
		{
			IDBCmpFunctionImpl f = (IDBCmpFunctionImpl)i;
			IDBFunction assigned = null;
			if (fAssignedIDB != null)
			{
				assigned = fAssignedIDB.getExternalFunctions().findName(f.getName());
			}
			f.assign(assigned);
			f.autoAssign();
		}
	}

	/**
	 * merge this IDB into the assigned IDB
	 * 
	 * @throws Exception 
	 */
	private void merge() throws Exception
	{
		/* process enums */
		for (IFObject i : getEnumList())
		{
			CompareIFObjects.mergeObject((IFCmpObject)i);
		}
		/* process structs */
		for (IFObject i : getStructList())
		{
			CompareIFObjects.mergeObject((IFCmpObject)i);
		}
		/* process globals */
		for( IFObject i : getGlobals())
		{
			CompareIFObjects.mergeObject((IFCmpObject)i);
		}
		/* process local statics */
		for( IFObject i : getLocalStatics())
		{
			CompareIFObjects.mergeObject((IFCmpObject)i);
		}
		/* process extern objects */
		for( IFObject i : getExternals())
		{
			CompareIFObjects.mergeObject((IFCmpObject)i);
		}
		
		/* process functions */
		for (IDBFunctionList functions : new IDBFunctionList[] { getKnownFunctions(), getExternalFunctions()})
		{
			for (IDBFunction function : functions)
			{
				IDBCmpFunctionImpl f = (IDBCmpFunctionImpl)function;
				CompareIFObjects.mergeFunction(f);
				// Known and external functions are merged the same way, known ones first.
				fAssignedIDB.commitFunction((IDBFunctionImpl)f.getAssigned());
			}
		}	
		/* process ASAP files */
		if (fModule.getBoolean( "Enable ASAP", false))
		{
			// When ASAP is enabled, its three data files are moved from this IDB's folder into the
			// old IDB's folder so they survive with the merged IDB.
			File srcFile = new File( fIDBFolder, "asap.dat");
			File dstFile = new File( fAssignedIDB.getIDBFolder(), "asap.dat");
			FileUtilities.moveFile(srcFile, dstFile);
		
			srcFile = new File( fIDBFolder, "asap.properties.dat");
			dstFile = new File( fAssignedIDB.getIDBFolder(), "asap.properties.dat");
			FileUtilities.moveFile(srcFile, dstFile);
			
			srcFile = new File( fIDBFolder, "asap.tabverb.dat");
			dstFile = new File( fAssignedIDB.getIDBFolder(), "asap.tabverb.dat");
			FileUtilities.moveFile(srcFile, dstFile);
		}
		
		fAssignedIDB.commitModule(null);
	}
	
	/**
	 * moves the namemap to its backup file and adds the ids of the backup to the new namemap with count 0
	 * 
	 * @param newNamemap new namemap
	 * @param oldNamemap old namemap
	 * @throws Exception 
	 */
	private void moveModuleNameMap(File newNamemap, File oldNamemap) throws Exception
	{
		// Nothing happens when there is no name map to back up. The move comes before any map is
		// opened, so the backup holds the previous contents.
		if (newNamemap.exists())
		{
			FileUtilities.moveFile(newNamemap, oldNamemap);
			IdMap oldMap = new IdMap(oldNamemap);
			IdMap newMap = new IdMap(newNamemap);
	
			for (Map.Entry<Integer, Integer> entry : oldMap.entrySet())
			{
				newMap.put(entry.getKey(), 0);
			}
		}
	}
	
	/**
	 * creates a new IDB. Called if a difference was found 
	 * 
	 * @throws Exception
	 */
	private void commitNew() throws Exception
	{  
		// The old IDB's UUID serves three purposes: it names the name-map backup and the backup
		// subfolder, and it becomes the cmpId of functions and removed entries, which ties them to
		// the backed-up IDB in later compares.
		UUID cmpId = fAssignedIDB.getUUID();

		//backup namemap to namemap.<UUID>
		File src = new File(fModule.getDatabaseFolder(), "namemap.dat"); 
		File dst = new File(fModule.getDatabaseFolder(), "namemap." + cmpId.toString()); 
		moveModuleNameMap(src, dst);
	
		// move IDB to new subfolder
		String oldFolder = fAssignedIDB.getIDBFolder();
		String bakFolder = fAssignedIDB.getIDBFolder() + "/" + cmpId.toString();

		src = new File(oldFolder);
		dst = new File(bakFolder);
		// mkdir fails if a backup folder for this UUID already exists, and that aborts the commit
		// before any file is moved.
		if (!dst.mkdir())
		{
			throw new Exception("Error creating IDB backup directory");
		}
		
		for (File f : src.listFiles())
		{
			// Only plain files are moved, so older backup subfolders stay where they are inside
			// the IDB folder.
			if (f.isFile())
			{
				dst = new File(String.format("%s/%s", bakFolder, f.getName()));
				FileUtilities.moveFile(f, dst);
			}
		}
	
		// copy new IDB to old folder
		dst = new File(fIDBFolder);
		// Here dst names this IDB's folder and src the old folder, whose files are now in the
		// backup; the new IDB's contents fill the old location.
		FileUtilities.copyDirectory(dst, src);
		// From this point this IDB lives at the old folder path, and commitAll() below writes
		// there.
		fIDBFolder = oldFolder;

		/* register obsolete functions of the old IDB as removed functions */
		IDBFunctionList[] allFunctions = new IDBFunctionList[]{fAssignedIDB.getExternalFunctions(), fAssignedIDB.getKnownFunctions()};
		
		// Old functions marked OBSOLETE by compareFunctions() are recorded as removed, with the
		// backup UUID as cmpId. A later rebuild that finds one of these names again will queue it
		// for comparison with this backup.
		for (IDBFunctionList functions : allFunctions)
		{
			for (IDBFunction f : functions)
			{
				if (f.getCmpState() == IDBCmpState.OBSOLETE)
				{
					addRemovedFunction(f.getId(), f.getName(), f.getScope(), f.getSource(), f.getModuleStubUsage(), cmpId);
				}
			}
		}
	 	
		// Only paired known functions are updated. CURRENT functions that already have a cmpId
		// were merged into another IDB and become OUT_OF_SYNC; those without one take the backup
		// UUID and are added to the reuse list. OUT_OF_SYNC functions without a cmpId become
		// CURRENT and reusable under forced reuse; otherwise they take the backup UUID.
		for( IDBFunction f : getKnownFunctions()) 
		{
			IDBCmpFunctionImpl function = ( IDBCmpFunctionImpl)f;
			if (function.isAssigned())
			{
				if (function.getCmpState() == IDBCmpState.CURRENT)
				{	
					if (function.getCmpId() != null)
					{	// already merged in another IDB, no changes allowed
						function.setCmpState(IDBCmpState.OUT_OF_SYNC);
					}
					else
					{	/* function has no relation to another IDB */
						function.setCmpId(cmpId);
						fReuseFunctions.add(function);
					}
				}
				else if (function.getCmpState() == IDBCmpState.OUT_OF_SYNC)
				{
					if (function.getCmpId() == null)
					{	/* if no cmpId is set, this function was not merged */
						if (FORCE_AUTO_REUSE)
						{
							function.setCmpState(IDBCmpState.CURRENT);
							fReuseFunctions.add(function);
							function.autoAssign(true);
						}
						else
						{
							function.setCmpId(cmpId);
						}
					}
				}
			}
		}
		
		// External functions take their stub usage from the old counterpart, looked up by name
		// when autoAssign() left them unpaired.
		for (IDBFunction f : getExternalFunctions())
		{
			IDBFunction assigned = ((IDBCmpFunction)f).getAssigned();
			if (assigned == null)
			{	/* need to search in external functions in case of new module */
				assigned = fAssignedIDB.getExternalFunctions().findName(f.getName());
			}
			if (assigned != null)
			{
				f.setModuleStubUsage(assigned.getModuleStubUsage());
			}
		}
	
		/* get all removed functions from old idb  */
		for (IDBFunction removed : fAssignedIDB.getRemovedFunctions())
		{	/* move removed functions to cmp section */
			if (fModule.getTestObject(removed.getName()) != null)
			{	/* test object still exists in the module */
				addRemovedFunction(removed);
			}
			else
			{
				if (allFunctions[0].findName(removed.getName()) == null)
				{	/* not in old external functions */
					if (allFunctions[1].findName(removed.getName()) == null)
					{	/* not in old known functions */
						addRemovedFunction(removed);
					}
				}
			}
		}
	
		/* commit idb */
		commitAll(null);
	}
	
	/**
	 * Finds a free name by appending a counter to the name built so far. Example: if x and x_1 are
	 * both taken, the loop tries x_1 and then x_1_2. The rename is recorded, and creation returns
	 * null when a struct or enum target has no matching type here or creation fails.
	 */
	protected IFCmpObject createGlobal(IFObject object)
	{
		IFCmpObject newobject = null;
		String name = object.getName();
		String newname = name;
		int number = 0;
		
		while(hasIdentifier(newname))
		{
			number++;
			newname = String.format("%s_%d", newname, number);
		}
		if (!name.equals(newname))
		{
			fRenamedSynthetics.put(name, newname);
			name = newname;
		}
		if (!hasIdentifier( name))
		{
			IFType type = object.getType();
			int pointer = 0;
			int[] arraysize = null;
			IFObject targetobject = object;
	
			// An array is replaced by its element type, and each dimension's size is kept; two
			// dimensions of 3 and 4 give arraysize {3, 4}.
			if (type == IFType.ARRAY)
			{
				IFArray arrayObject = (IFArray)object;
				targetobject = (arrayObject).getArrayType();
				type = targetobject.getType();
				arraysize = new int[arrayObject.getDimensions().size()];
				int i = 0;
				for (IFObject dim : arrayObject.getDimensions())
				{
					arraysize[i] = dim.getSize();
					i++;
				}
			}
			
			// A pointer is replaced by its final target, and its dereference count becomes the
			// pointer level passed to creation.
			if (type == IFType.POINTER)
			{
				IFPointer pointerObject = (IFPointer)targetobject;
				targetobject = pointerObject.getFinalTarget();    		
				type = targetobject.getType();
				pointer = pointerObject.getDerefCount();
			}
			
			IFStructure reference = null; 
			
			// Struct and enum targets must be resolved to this IDB's own type through their type
			// reference, in the enum list or the struct list depending on the type.
			if (targetobject instanceof IFStructure)
			{
				IFObject typeref = ((IFObjectImpl)targetobject).getTypeRef();
				
				if( type == IFType.ENUM)
				{
					reference = (IFStructure)getEnumList().findObject(typeref);
				}
				else
				{
					reference = (IFStructure)getStructList().findObject(typeref);
				}
				if (reference == null)
				{
					return null;
				}
			}
			try
			{
				// create the synthetic global in this IDB
				newobject = (IFCmpObject)createGlobal(null, name, type, reference, pointer, arraysize, false);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return newobject;
	}
	
	public void setObsoleteUUIDS(List<UUID> obsoleteUUIDs)
	{
		fObsoleteUUIDs = obsoleteUUIDs;
	}
	
	@Override
	public List<UUID> getObsoleteUUIDS()
	{
		return fObsoleteUUIDs;
	}
	
	public static IDBDatabaseImpl open(Module module, IDBDatabaseImpl.OpenMode mode, UUID uuid) throws Exception
	{
		// Returns the same result as openComparison, including null when opening fails.
		return openComparison(module, mode, uuid);
	}
}
