/*
 * Compares a function of the current interface database with its counterpart in the assigned,
 * older database, and decides whether the two are EQUAL, mergeable (MERGE) or DIFFERENT. Along the
 * way it links each new return value, parameter, global, external, HIL signal and callee to its
 * old partner. compare() runs the staged comparison, while assignTestObject(), assign() and
 * autoAssign() set fAssigned directly and let doAutoAssign() find the partners. fUnassignedVars
 * and fUnassignedCalls collect members still lacking a partner, which isComplete() reports.
 * reuse() then turns the links into old-to-new id tables, runs tdbcp when test data must be
 * converted, and carries over the CTE file or test object assignment, plots and name map before
 * committing the function.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.IdMap;
import com.obbebex.tessy.idb.api.compare.IDBAssignMode;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpResult;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IDBFunctionImpl;
import com.obbebex.tessy.idb.impl.IFObjectListImpl;
import com.obbebex.tessy.idb.impl.IFStructImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;
import com.obbebex.tessy.idb.impl.plots.PlotImpl;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds per-instance assignment state; doAssignCalledFunction also writes fAssigned of callee
 * instances directly, so a callee's link can change while its caller is being assigned.
 */
public class IDBCmpFunctionImpl extends IDBFunctionImpl implements IDBCmpFunction {
	
	/**
	 * The old function this one corresponds to, or null while unassigned. compareReturn,
	 * compareCalls, compareGlobals and reusePlots all dereference it, so it must be set before
	 * they run.
	 */
	private IDBFunctionImpl fAssigned = null;
    
    /** This table maps CallRefIds of the current t-o to the corresponding
     * calls CallRefIds of the t-o contained in DBCmp */        
    private Map<Integer,Integer> fCallRefIdTable = null;
	
    /**
     * Maps old callee id to new callee id. Only reuse() fills it, and it stays null until then.
     */
    private Map<Integer, Integer> fFunctionIdTable = null;
    
    /**
     * Stored old-to-new id links for variables and calls, rebuilt by autoAssign(). It is null when
     * there is no assigned function, when the store is empty or when building it threw. When
     * present, it is consulted before any name lookup.
     */
    private AssignedIFObjects fAssignedObjects;
    
    /**
     * autoAssign() resets this to true each time; only autoAssign(boolean) lets a caller choose
     * the value before doAutoAssign runs.
     */
    private boolean fUpdatePassing = true;
	
	/** Table of unassigned globals or static variables */
	private Map<Integer, IFCmpObject> fUnassignedVars;
	
	/** Table of unassigned called functions */
	private Map<Integer, IDBCmpFunction> fUnassignedCalls;

	/** Indicates if this t-o might have Testdata invalidation */
	private boolean fTDBCPcalled = false;
	
	/**
	 * True once compare() ran or doAutoAssign finished. assign() to a different function clears
	 * it, and assignTestObject() skips all work while it is set for the same function.
	 */
	private boolean autoAssigned = false;
	
	/**
	 * Only the two unassigned tables are created here; the id tables and fAssignedObjects stay
	 * null until compare, autoAssign or reuse fill them.
	 */
	public IDBCmpFunctionImpl(IFObjectFactory.CreateParameter param) {
		super(param);
		
		fUnassignedVars = new HashMap<Integer, IFCmpObject>();
		fUnassignedCalls = new HashMap<Integer, IDBCmpFunction>();
	}

	@Override
	protected void setInterfaceComplete(boolean complete) {
		// An incomplete interface is still reported as complete when the module's test object of
		// the same name already carries the INTERFACE state. The flag can therefore be raised here
		// but never lowered.
		if (false == complete) {
			TestObject testObject = getIDBDatabase().getModule().getTestObject(this.getName());
			if (null != testObject && testObject.getTestObjectState().contains(TestObjectState.INTERFACE)) {
				complete = true;
			}
		}
		
		super.setInterfaceComplete(complete);
	}

	public boolean shouldUpdatePassing() {
		return fUpdatePassing;
	}

	/**
	 * reuse() and callTDBCP branch on whether this mode is REUSE.
	 */
	public  IDBAssignMode getAssignMode() {
		return ((IDBCmpDatabaseImpl)fDatabase).getAssignMode();
	}
	
    /**
     * Stages run in order, and each later stage is skipped once the result is DIFFERENT;
     * mergeResults folds every stage into the running result. Stages also assign as a side effect:
     * compareReturn assigns the return value and compareCalls assigns callees. A DIFFERENT result
     * can therefore leave partial links behind. A null function yields DIFFERENT and leaves
     * fAssigned unchanged.
     */
    public IDBCmpResult compare(IDBFunction function) {
        IDBCmpResult result = IDBCmpResult.DIFFERENT;
        // This is set before any check, so a later assignTestObject with the same function returns
        // at once instead of redoing the automatic assignment.
        autoAssigned = true;
        if (function != null) {
            fAssigned = (IDBFunctionImpl)function;
            
            // Step 0: Compare name, modifier and scope
            if (getName().equals(function.getName())) {
                // A matching name with a different modifier or scope is still mergeable rather
                // than different.
                if (  (getModifier() == fAssigned.getModifier())
                    &&(getScope() == function.getScope())) {
                    result = IDBCmpResult.EQUAL;
                } else {
                    result = IDBCmpResult.MERGE;
                }
            } else {
                result = IDBCmpResult.DIFFERENT;
            }

            // Step 1: Compare return values
            if (result != IDBCmpResult.DIFFERENT) {
                // compareReturn reads fAssigned, which was set just above.
                result = mergeResults(compareReturn(), result);
            }

            // Step 2: Compare parameters
            if (result != IDBCmpResult.DIFFERENT) {
                result = mergeResults(
                		compareObjects(new IFObjectList[]{getParameter()}, new IFObjectList[]{fAssigned.getParameter()}, null), result);
            }
        
            // Step 3: Compare called functions
            if (result != IDBCmpResult.DIFFERENT) {
                // This stage builds fCallRefIdTable from the known callees, which step 5 needs to
                // check the call references of globals.
                result = mergeResults(compareCalls(), result);
            }
            
            // Step 4: Compare Hil Signals
            if (result != IDBCmpResult.DIFFERENT) {
            	result = mergeResults(
            			compareObjects(new IFObjectList[]{getHILSignals()}, new IFObjectList[]{fAssigned.getHILSignals()}, null),
            			result);
            }
            
            // Step 5: Global Variables are handled last!
            if (result != IDBCmpResult.DIFFERENT) {
                // This stage must follow step 3, because compareCallRefIds translates ids through
                // the table that step 3 filled.
                result = mergeResults(compareGlobals(), result);
            }
            
            // Step 6: compare option state 
            if (result != IDBCmpResult.DIFFERENT) {
            	// When only one side is hidden, both sides take this function's hidden state, and
            	// the result becomes OPTION_CHANGE, replacing EQUAL or MERGE.
            	if (fAssigned.isHidden() && !this.isHidden()) {
            		fAssigned.setIsHidden(false);
            		setIsHidden(false);
            		result = IDBCmpResult.OPTION_CHANGE;
            		setCmpState(IDBCmpState.HIDDEN_STATE_CHANGED);
        		} else if (!fAssigned.isHidden() && isHidden()) {
        			fAssigned.setIsHidden(true);
        			setIsHidden(true);
        			result = IDBCmpResult.OPTION_CHANGE;
        			setCmpState(IDBCmpState.HIDDEN_STATE_CHANGED);
        		}
            }
            
            // Step 7: take care of duplicate globals
            IDBDatabase oldDB = ((IDBCmpDatabaseImpl)getIDBDatabase()).getAssigned();
            if (oldDB.hasDuplicateVariables() && result != IDBCmpResult.DIFFERENT) {
                for (IFObject object : getGlobals()) {
                    if (oldDB.isDuplicateVariable(object.getName())) {
                        result = IDBCmpResult.DIFFERENT;
                        break;
                    }
                }
            }
            
          // The old function's completeness is copied only for a non-DIFFERENT result, and the
          // override above may still raise false to true.
          if (result != IDBCmpResult.DIFFERENT) {
        	  setInterfaceComplete(function.isInterfaceComplete());
          }
        }

        // The table is cleared after each comparison. Otherwise a later compare whose known callee
        // lists are both empty would not rebuild it, and compareGlobals would read stale ids.
        fCallRefIdTable = null;
        
        return result;
    }

    /*****************************************************************************
     * Helper functions for above 
     *****************************************************************************/
    
    private IDBCmpResult mergeResults(IDBCmpResult newResult, IDBCmpResult oldResult) {
    	
        // DIFFERENT beats everything, MERGE beats EQUAL, and any other new result keeps the old
        // one. For example, old EQUAL with new MERGE gives MERGE, old MERGE with new EQUAL stays
        // MERGE, and old MERGE with new DIFFERENT gives DIFFERENT.
        IDBCmpResult result;
        if (newResult == IDBCmpResult.DIFFERENT) {
           result = IDBCmpResult.DIFFERENT;
        } else if (newResult == IDBCmpResult.MERGE) {
            if (oldResult == IDBCmpResult.DIFFERENT) {
                result = IDBCmpResult.DIFFERENT;
            } else {
                result = IDBCmpResult.MERGE;
            }
        } else { 
            if (oldResult == IDBCmpResult.EQUAL) {
                result = IDBCmpResult.EQUAL;
            } else {
                result = oldResult;
            }
        }
        
        return result;
    }


    /**
     * NOT_EQUAL maps to DIFFERENT. Otherwise the new return object is assigned to the old one, and
     * MERGEABLE maps to MERGE while anything else keeps EQUAL. For callees this runs from
     * assignCompareCall after their fAssigned has been set.
     */
    private IDBCmpResult compareReturn() {
       
        IDBCmpResult result = IDBCmpResult.EQUAL;
                
        IFCmpObject thisReturn = (IFCmpObject)this.getReturn();
        IFObject thatReturn = fAssigned.getReturn();
        
        IFCmpResult cmpresult = thisReturn.compare(thatReturn);
        
        if (cmpresult == IFCmpResult.NOT_EQUAL) {            
            result = IDBCmpResult.DIFFERENT;
        } else {
            
            thisReturn.assign(thatReturn, true);
            
            if (cmpresult == IFCmpResult.MERGEABLE) {
                result = IDBCmpResult.MERGE;
            }
        }
        
        return result;
    }
    
    /**
     * Compares both the globals and externals.
     * @return EQUAL, DIFFERENT or MERGE.
     */
    private IDBCmpResult compareGlobals() {

        /*
         * Compare variable lists, referencing the minimum IDs required for this
         * function.
         */
        IFObjectList[] globals = new IFObjectList[] { getGlobals(), getExternals() };
        IFObjectList[] assigned = new IFObjectList[]{ fAssigned.getGlobals(), fAssigned.getExternals() };
        
        IDBCmpResult result = compareObjects(globals, assigned, this);


        /*
         * Compare the call reference ids of the globals.
         */
        if (IDBCmpResult.EQUAL == result && fCallRefIdTable != null) {
        	
        	// Call references are checked only for lists that compared EQUAL, and only when
        	// compareCalls built a table. The break leaves only the inner loop, but once the
        	// result is DIFFERENT nothing resets it.
        	for (IFObjectList list : globals) {
        		for (IFObject variable : list) {
                    if (!compareCallRefIds( (IFCmpObject)variable)) {
                        result = IDBCmpResult.DIFFERENT; 
                        break;
                    }        			
        		}
        	}
        }

        return result;
    }

    private IDBCmpResult compareObjects(IFObjectList[] objects, IFObjectList[] assigned, IDBParent idb) {
        
    	Set<IDBCmpResult> cmpresult = CompareIFObjects.compareIFObjects(objects, assigned, idb);
        
        IDBCmpResult result;
        // EQUAL anywhere in the outcome set wins, then MERGE, else DIFFERENT. A set holding both
        // EQUAL and DIFFERENT therefore yields EQUAL.
        if (cmpresult.contains(IDBCmpResult.EQUAL)) {
        	result = IDBCmpResult.EQUAL;
        } else if (cmpresult.contains(IDBCmpResult.MERGE)) {
        	result = IDBCmpResult.MERGE;
        } else {
        	result = IDBCmpResult.DIFFERENT;
        }
        
        return result;
	}
    /*****************************************************************************
     * Tests the call references of a variable against those of its assigned
     * variable. Must be called for all globals and externals.
     * 
     * @param object The variable whose call references are to be tested. 
     * @return True if all call reference IDs for given variables are
     *         equal. False otherwise.
     *****************************************************************************/
  
    private boolean compareCallRefIds (IFCmpObject object) {


        // Both sets being null counts as a match, while one null set or a size mismatch fails.
        // Otherwise each new id is translated through fCallRefIdTable and must appear among the
        // old ids. For example, new {5,7} with the table 5→12 and 7→14 matches old {12,14}, but an
        // id missing from the table fails. The variable must already be assigned.
        Set<Integer> thisCR = object.getCallRefs();
        Set<Integer> thatCR = object.getAssigned().getCallRefs();
        
        if (thisCR == null && thatCR == null) {
        	return true;
        } else if (thisCR != null && thatCR != null && thisCR.size() == thatCR.size()) {
        	for (Integer thisid : thisCR) {
        		Integer thatid = fCallRefIdTable.get(thisid);
        		if (thatid == null) {
        			return false;
        		}
        		if (!thatCR.contains(thatid)) {
        			return false;
        		}
        	}
            return true;
        } else {
            return false;
        }
    }

    /**
     * External callees are compared first and known callees second. Only the known pass records
     * ids, so fCallRefIdTable covers known callees only.
     */
    private IDBCmpResult compareCalls() {
    	
        IDBCmpResult result = compareCalls(getExternalFunctions(), fAssigned.getExternalFunctions(), false);
        
        if (result != IDBCmpResult.DIFFERENT) {
            result = compareCalls(getKnownFunctions(), fAssigned.getKnownFunctions(), true);
        }

        return result;
    }
    
    /**
     * The callee is assigned first, because its compareReturn reads its own fAssigned. Its return
     * and parameter results are then folded into result. With keepid set, the new callee id is
     * mapped to the old id for compareCallRefIds.
     */
    private IDBCmpResult assignCompareCall(IDBCmpFunctionImpl function, IDBFunction assigned, IDBCmpResult result, boolean keepid) {
    	
        assignCalledFunction(function, assigned);
        
        result = mergeResults(function.compareReturn(), result);
        result = mergeResults(
        		compareObjects(new IFObjectList[]{function.getParameter()}, new IFObjectList[]{assigned.getParameter()}, null), result);
                
        if (keepid) {
        	fCallRefIdTable.put(function.getId(), assigned.getId());
        }

    	return result;
    }
    
    private IDBCmpResult compareCalls(IDBFunctionList thisCalls, IDBFunctionList thatCalls, boolean keepid) {
        IDBCmpResult result = IDBCmpResult.EQUAL;
    
        // When both lists are empty the result is EQUAL and fCallRefIdTable is left untouched.
        if (!thisCalls.isEmpty() || !thatCalls.isEmpty()) {
        	  	
        	Map<String, IDBFunction> assignedCalls = new HashMap<String, IDBFunction>();
        	// This works on a copy of the old name map: each matched name is removed, so whatever
        	// remains is the old callees with no same-named new callee.
        	assignedCalls.putAll(thatCalls.getNameMap());
            if (keepid) {
                fCallRefIdTable = new HashMap<Integer, Integer>();
            }
         
            for (IDBFunction thisCall : thisCalls) {
            	 IDBFunction thatCall = assignedCalls.remove(thisCall.getName());
            	 // A new callee with no old partner makes the result DIFFERENT and stops the loop.
            	 // The leftover handling below still runs, but mergeResults can no longer lift the
            	 // result above DIFFERENT.
            	 if (thatCall == null) {
            		 result = IDBCmpResult.DIFFERENT;
            		 break;
            	 }
            	result = assignCompareCall ((IDBCmpFunctionImpl) thisCall, thatCall, result, keepid);
            }
            
            // copy the unassigned calls, assignedCalls is modified within the loop
            if (!assignedCalls.isEmpty()) {
            	// The loop iterates over a copy because entries are removed from assignedCalls
            	// inside it.
            	ArrayList<IDBFunction> tmpList = new ArrayList<IDBFunction>(assignedCalls.values());
            	for (IDBFunction  oldcallee : tmpList) {
            		// Only old callees that were not genuine calls of the old function are
            		// searched for by name. Extern scope looks in the unused external list, while
            		// other scopes look in the unused known list and then the known list. A hit is
            		// moved into the called lists and compared like any other callee.
            		if (!fAssigned.isGenuineCalled(oldcallee)) {
	            		String name = oldcallee.getName();
	            		
	            		boolean known;
	            		IDBFunctionList newlist;
	            		if (oldcallee.getScope() == IFScope.EXTERN) {
	            			known = false;
	            			newlist = getUnusedExternalFunctions();
	            		} else {
	            			known = true;
	            			newlist = getUnusedKnownFunctions();
	            		}	
	            		
	            		IDBCmpFunctionImpl newcallee = (IDBCmpFunctionImpl)newlist.findName(name); 
	            		if (newcallee == null && known) {
	            			newcallee = (IDBCmpFunctionImpl)getKnownFunctions().findName(name);
	            		}
	            		if (newcallee != null) {
	                		moveCalledFunction(newcallee);
	                		result = assignCompareCall(newcallee, oldcallee, result, keepid);
	                		assignedCalls.remove(name);
	                	}
            		}
            	}
            	
            	// Any old callee still left, including every genuine one that had no same-named
            	// partner, makes the calls DIFFERENT.
            	if (!assignedCalls.isEmpty()) {
            		result = IDBCmpResult.DIFFERENT;
            	}
             }
        }
        
        return result;
    }

    /*****************************************************************************
     * End of helpers 
     *****************************************************************************/
    
	@Override
	public void assignTestObject(IDBFunction function) {
		// With an earlier assignment, autoAssign runs once with fAssigned null to drop the
		// automatic links (callees unassigned, non-genuine members removed) before running again
		// for the new function.
		if (fAssigned == function && autoAssigned) {
			return; // we are already done!
		}
		
		if (fAssigned != null) {  // remove automatic assignments if an older assignment existed
			fAssigned = null;
			autoAssign();
		}
				
		fAssigned = (IDBFunctionImpl)function;
		autoAssign();
	}
	
	/**
	 * This only sets the link; a changed target clears autoAssigned so that assignTestObject will
	 * rerun the automatic assignment. doAssignCalledFunction also uses it on callees.
	 */
	public void assign(IDBFunction function) {
		if (fAssigned != function) {
			autoAssigned = false;  // invalidate previous automatic assignments
		}
		fAssigned = (IDBFunctionImpl)function;
	}
	
	/**
	 * Unlike autoAssign(), this keeps the current fAssignedObjects instead of rebuilding it.
	 */
	public void autoAssign(boolean updatePassing) {
		fUpdatePassing = updatePassing;
		doAutoAssign();
	}

	public void autoAssign() {

		if (null != fAssigned) {
			try {
				// If building the store throws, or the store is empty, lookups fall back to module
				// ids and names with fAssignedObjects null.
				fAssignedObjects = new AssignedIFObjects((IDBCmpDatabaseImpl)getIDBDatabase(), fAssigned);
				if (!fAssignedObjects.hasObjects()) {
					fAssignedObjects = null;
				}
			} catch (Exception x) {
				fAssignedObjects = null;
				x.printStackTrace();
			}
		} else {
			fAssignedObjects = null;
		}
		
		fUpdatePassing = true;
		doAutoAssign();
	}

	/**
	 * Loads this function's interface, and the old function's interface when assigned, on demand.
	 * A load failure is traced and returns false, so doAutoAssign does nothing and autoAssigned
	 * stays unchanged.
	 */
	private boolean assureInterfaceLoaded() {
		
		if (!InterfaceLoaded()) {
			try {
				((IDBCmpDatabaseImpl)getIDBDatabase()).loadFunction(this, false);
			} catch (Exception e) {
				FileUtilities.trace("Error loading interface of function %s\n", getName());
				return false;
			}
		}
		if (null != fAssigned) {
			if(!fAssigned.InterfaceLoaded()) {
				try {
					((IDBDatabaseImpl)fAssigned.getIDBDatabase()).loadFunction(fAssigned, false);
				} catch (Exception e) {
					FileUtilities.trace("Error loading interface of function %s\n", fAssigned.getName());
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Without fAssigned, the return value and every parameter are assigned null. Otherwise
	 * parameters are matched by findObject in the old parameter list, which may also return null.
	 */
	public void autoAssignParameter() { 
		
		IFCmpObjectInterface cmpObject = (IFCmpObjectInterface)getReturn();
		
		cmpObject.assign((null != fAssigned ? fAssigned.getReturn() : null), true);
		
		if (!getParameter().isEmpty()) {
			for (IFObject object : getParameter()) {
				((IFCmpObject)object).assign((null != fAssigned ? fAssigned.getParameter().findObject(object) : null), true);
			}
		}
	}
		
	/**
	 * Callees are assigned first, so their stub usage and advanced stub variables are settled. The
	 * return value and parameters follow, then globals and externals, then HIL signals, and the
	 * non-genuine members last. Unused external functions pass used false, so their stub usage and
	 * unassigned-call entries are left alone.
	 */
	private void doAutoAssign() {
		
		if (!assureInterfaceLoaded()) {
			return;
		}
		
		autoAssignCalls(getKnownFunctions(), (null != fAssigned ? fAssigned.getKnownFunctions() : null), true);
    
		autoAssignCalls(getExternalFunctions(), (null != fAssigned ? fAssigned.getExternalFunctions() : null), true);
    
		autoAssignCalls(getUnusedExternalFunctions(), (null != fAssigned ? fAssigned.getUnusedExternalFunctions() : null), false);
		
		autoAssignParameter();
        
        IFObjectList[] polDateObjects = new IFObjectList[]{getGlobals(), getExternals()};
        IFObjectList[] assignedObjects;
        IFObjectList[] moduleObjects;
        
        if (null != fAssigned) {
            assignedObjects = new IFObjectList[]{fAssigned.getGlobals(), fAssigned.getExternals()};        
            // Module globals plus this function's externals are searched for objects already
            // assigned at module level. Without fAssigned both arrays are null, so an object is
            // assigned null unless fAssignedObjects supplies a partner.
            moduleObjects = new IFObjectList[]{getIDBDatabase().getGlobals(), getExternals()};
        } else {
            assignedObjects = null;
            moduleObjects = null;
        }
        
        for (IFObjectList list : polDateObjects) {
            for (IFObject object : list  ) {
                autoAssign((IFCmpObjectInterface)object, moduleObjects, assignedObjects);
            }
        }
        
        // HIL signals search the old function's HIL signals as their old list but share the module
        // lists built above.
        if (!getHILSignals().isEmpty()) {
            for (IFObject object : getHILSignals()) {
            	IFObjectList[] assignedSignals;
            	if (null != fAssigned) {
            		assignedSignals = new IFObjectList[]{fAssigned.getHILSignals()};
            	} else {
            		assignedSignals = null;
            	}
                autoAssign((IFCmpObjectInterface)object, moduleObjects, assignedSignals);
            }
        }	
      	autoAssignNotGenuine();
      	autoAssigned = true;
  	}  
	
	/**
	 * The recursive call to this function itself is skipped. Each other callee tries the stored
	 * link by new id first and then a name lookup in the old list. A callee found in neither is
	 * passed on with null and is unassigned by doAssignCalledFunction.
	 */
	private void autoAssignCalls(IDBFunctionList functions, IDBFunctionList assignedFunctions, boolean used) {
		
        for (IDBFunction f : functions) {
        	if (this == f) {  // skip calls of this function itself
        		continue;
        	}
            IDBCmpFunction cmpFunction = (IDBCmpFunction) f;
            
            IDBFunction function = null;
            
            if (null != fAssignedObjects) {
                function = fAssignedObjects.getCall(cmpFunction.getId());
            }
            if (null == function && null != assignedFunctions) {
                function = assignedFunctions.findName(f.getName());
            }
                        
            doAssignCalledFunction(cmpFunction, function, used);
        }
	}
	
	/**
	 * Without fAssigned, non-genuine globals, externals and callees are removed from this
	 * function. With fAssigned, old non-genuine members are taken from this function's unused
	 * lists and assigned.
	 */
	private void autoAssignNotGenuine() {
		if (null == fAssigned) { // Ensure that not-genuine objects are removed
			List<IFObject> objects = getGlobals();
			// Removing an element shifts the next one into slot i, so after a removal the index is
			// stepped back to check that element too.
			for (int i = 0; i < objects.size(); ++i) {
				IFObject o = objects.get(i);
				// A null from removeVariable means nothing was removed, so i advances normally.
				if (!o.isGenuine() && null != removeVariable(o)) {
					--i;
				}
			}
			objects  = getExternals();
			for (int i = 0; i <objects.size(); ++i) {
				IFObject o = objects.get(i);
				if (!o.isGenuine() && null != removeVariable(o)) {
					--i;
				}
			}
			
			List<IDBFunction> functions = getKnownFunctions();
			for (int i = 0; i < functions.size(); ++i) {
				IDBFunction f = functions.get(i);
				if (!isGenuineCalled(f) && null != removeCalledFunction(f)) {
					--i;
				}
			}
			
			functions = getExternalFunctions();
			for (int i = 0; i < functions.size(); ++i) {
				IDBFunction f = functions.get(i);
				if (!isGenuineCalled(f) && null != removeCalledFunction(f)) {
					--i;
				}
			}
			
			return;
		}
			
		// add previously non-genuine variables of the assigned function to this function and assign them
		
		// global and external variables
		IFObjectList vars = fAssigned.getAllObjects(12);
		// An old non-genuine variable is looked up first among the unused globals and then among
		// the unused externals. A hit is moved into the used lists, and the moved object is
		// assigned to the old variable.
		for (IFObject o : vars) {
			if (!o.isGenuine()) {
				IFObject object = getUnusedGlobals().findObject(o);
				if (null == object) {
					object = getUnusedExternals().findObject(o);
				}
				if (null != object ) {
					object = moveVariable(object);
					((IFCmpObject)object).assign(o, true); 
				}
			} 
		}

		// functions
		autoAssignNotGenuineFunctions(fAssigned.getKnownFunctions(), getUnusedKnownFunctions());
		autoAssignNotGenuineFunctions(fAssigned.getExternalFunctions(), getUnusedExternalFunctions());
	}

	/**
	 * Matching is by name only, and only for old callees that were not genuine calls of fAssigned.
	 * Each found function is moved and assigned with used true.
	 */
	private void autoAssignNotGenuineFunctions (IDBFunctionList assigned, IDBFunctionList functions) {
		for (IDBFunction f : assigned) {
			if (!fAssigned.isGenuineCalled(f)) {
				IDBFunction function = functions.findName(f.getName());
				if (null != function) {
					moveCalledFunction(function);
					assignCalledFunction((IDBCmpFunction)function, f);
				}
			}
		}
	}
	
	/**
	 * Public entry that always treats the callee as used, so stub usage is copied and the
	 * unassigned-call table is updated.
	 */
	public void assignCalledFunction(IDBCmpFunction cmpFunction, IDBFunction function) {
		doAssignCalledFunction( cmpFunction,  function,  true);
	}
	
	private void doAssignCalledFunction(IDBCmpFunction cmpFunction, IDBFunction function, boolean used) {
		
		boolean componentTest = fDatabase.isComponentTest();
		// A callee is linked only when this function is itself assigned and a partner was found;
		// otherwise the callee's own link is cleared in the else branch.
		if (null != fAssigned && null != function) {
    
			((IDBCmpFunctionImpl)cmpFunction).assign(function);
			
			cmpFunction.setModuleStubUsage(function.getModuleStubUsage());
        
			if (used) {
				// fixAdvancedStub runs before and after the old stub usage is copied, and the
				// usage is then read back. The value tested further down is therefore the one this
				// function now holds, not the old one.
				fixAdvancedStub(cmpFunction);
				IFStubUsage usage = fAssigned.getStubUsage(function);
				setStubUsage(cmpFunction, usage);
				fixAdvancedStub(cmpFunction);
				usage = getStubUsage(cmpFunction);
            
				// In component tests the component-function flag and variable visibility follow
				// the old callee. The one exception is a callee that was static and no longer is,
				// which is always used as a component function. Its parameters and any non-void
				// return are then assigned against the old callee's.
				if (componentTest) {
					cmpFunction.setUseAsComponentFunction(function.useAsComponentFunction());
					if (function.getScope() == IFScope.STATIC && cmpFunction.getScope() != IFScope.STATIC) {
						cmpFunction.setUseAsComponentFunction(true);
					} 
					cmpFunction.setShowVariables(function.showVariables());
            	
					if (!cmpFunction.getParameter().isEmpty()) {
						IFObjectList assignedVars = function.getParameter();
						for (IFObject param : cmpFunction.getParameter()) {
							autoAssign((IFCmpObjectInterface)param, null, new IFObjectList[] {assignedVars});
						}
					}
					if (cmpFunction.getReturn().getType() != IFType.VOID) {
						IFObjectList assignedVars = new IFObjectListImpl();
						assignedVars.add(function.getReturn());
						autoAssign((IFCmpObjectInterface)cmpFunction.getReturn(), null, new IFObjectList[] {assignedVars});
					}
				}
            
				// Advanced stub variables of RETURN scope are assigned straight to old
				// RETURN-scope variables, and with several the last one wins. All others go
				// through autoAssign against the old stub variables. Nothing happens when the old
				// function reports none.
				if (usage.isAdvancedStub()) {
					IFObjectList assignedVars = fAssigned.getAdvancedStubVariables(function);
					if (null != assignedVars) {
						for (IFObject var : getAdvancedStubVariables(cmpFunction)) {
							IFCmpObjectInterface cmpObject = (IFCmpObjectInterface)var;
							if (cmpObject.getScope() == IFScope.RETURN) {
								for (IFObject assigned : assignedVars) {
									if (assigned.getScope() == IFScope.RETURN) {
										cmpObject.assign(assigned, true);
									}
								}
							} else {
								autoAssign(cmpObject, null, new IFObjectList[] {assignedVars});
							}
						}
					}
				}
			}
		} else {
			
			((IDBCmpFunctionImpl)cmpFunction).fAssigned = null;
			
			// For an unmatched used callee, both the module stub usage and this function's stub
			// usage reset to NORMAL_MOD when FORCE_AUTO_REUSE is set, else to NONE_MOD. Component
			// tests also mark the callee as a component function with its variables hidden.
			if (used) {
				if( IDBCmpDatabaseImpl.FORCE_AUTO_REUSE) {
					cmpFunction.setModuleStubUsage(IFStubUsage.NORMAL_MOD);
					setStubUsage(cmpFunction, IFStubUsage.NORMAL_MOD);  // disable advanced stub if any
				} else {
					cmpFunction.setModuleStubUsage(IFStubUsage.NONE_MOD);
					setStubUsage(cmpFunction, IFStubUsage.NONE_MOD);  // disable advanced stub if any
				}
				
	            if (componentTest) {
	            	cmpFunction.setShowVariables(false);
	            	cmpFunction.setUseAsComponentFunction(true);
	            } 
			}
		}
    
		// Only used callees are tracked, keyed by id; isComplete() stays false while any of them
		// remains unassigned.
		if (used) { // add or remove unassigned functions
			if (cmpFunction.isAssigned()) {
				fUnassignedCalls.remove(cmpFunction.getId());
			} else {
				fUnassignedCalls.put(cmpFunction.getId(), cmpFunction);
			}
		}
	}
	
	/*****
	 * Helper functions
	 *****/

	private IFObject doFindId(IFObjectList[] objects, int id) {
		// The lists are searched in order, and the first object with the id wins; the result is
		// null if none matches.
		IFObject result = null;
    	
    	for (IFObjectList list : objects) {
    		result = list.findId(id);
    		if (null != result) {
    			break;
    		}
    	}
		return result;
	}
	
	private IFObject doFindObject(IFObjectList[] objects, IFObject ifobject) {
		// Named objects are found by findObject in list order. A member of an anonymous structure
		// is matched by its position among its parent's children, taken from the first list only,
		// and the hit must be anonymous too. For example, index 2 picks objects[0].get(2). A
		// top-level anonymous structure goes to CompareIFObjects.findAnonymous.
		IFObject result = null;
		
		if (!ifobject.isAnonymousStructure()) {
			for (IFObjectList list : objects) {
				result = list.findObject(ifobject);
				if (null != result) {
					break;
				}
			}
		}
		else {
			if (ifobject.getParent() != null && ifobject.getParent().isStructure()) {
				int index = ((IFStructImpl)ifobject.getParent()).getChildren().indexOf(ifobject);
				if (index < 0 || index >= objects[0].size()) {
					return null;
				}
				result = objects[0].get(index);
				if (!result.isAnonymousStructure()) {
					result = null;
				}
			} else {
				result = CompareIFObjects.findAnonymous((IFStructure)ifobject, objects);
			}
		}
		
		return result;
	}
	
	private void autoAssign(IFCmpObjectInterface cmpObject, IFObjectList[] moduleObjects, IFObjectList[] assignedObjects) {
		
		// Partners are looked up in this order: the stored link in fAssignedObjects, then the old
		// partner of an already assigned module object with the same id (found by id in the old
		// lists), and finally doFindObject. A synthetic new object may take a partner of either
		// kind.
		IFObject assigned = null;
		IFCmpObject modCmpObject = null;
    	if (null != fAssignedObjects) {
    		assigned = fAssignedObjects.getVariable(cmpObject.getId());
    	}
    	if (null == assigned) {
    		if (null != moduleObjects) {
    			modCmpObject =  (IFCmpObject) doFindId(moduleObjects, cmpObject.getId());
    			// moduleObjects may hold no object with this id; then doFindId returns null.
    			if (null != modCmpObject && modCmpObject.isAssigned()) {
    				assigned = doFindId(assignedObjects, modCmpObject.getAssigned().getId());
    			}
    		}
    		if (null == assigned && null != assignedObjects) {
    			assigned = doFindObject(assignedObjects, cmpObject); 
    		}
    	}
    	if (null != assigned) {
			if (!cmpObject.isSynthetic()) {
				if (assigned.isSynthetic()) {  // Cannot assign a synthetic variable to a non synthetic variable
					assigned = null;
				}
			}
		}
		
		// The second argument is true exactly when there were no old lists to search.
		// setAssignedLocal(false) follows every assignment, whether or not a partner was found.
		boolean result = cmpObject.assign(assigned, (null == assignedObjects));
		cmpObject.setAssignedLocal(false);
				
		// recursively assign struct elements
		IFStruct cmpStruct = getStruct(cmpObject);
    	// Members are assigned only if assign succeeded and both sides reach a structure through
    	// arrays or pointers. The children then use the partner's members as old lists, and the
    	// module object's members as module lists when such an object was found.
    	if (result && null != assigned && null != cmpStruct) {
  
    		IFObjectList[] modChildren; 
    		if (null == modCmpObject) {
    			modChildren = null;
    		} else {
    			modChildren = new IFObjectList[] {getStruct(modCmpObject).getChildren()};
    		}
    		
   			IFStruct struct = getStruct(assigned);
   			IFObjectList[] assChildren = new IFObjectList[]{struct.getChildren()};
	
	    	for (IFObject child : cmpStruct.getChildren()) {
     	
	    		autoAssign((IFCmpObjectInterface)child, modChildren, assChildren);
	    	}
    	}
	}
	
	private IFStruct getStruct (IFObject object) {
		// Array element types and pointer final targets are followed until a structure or another
		// type is reached, so a pointer to an array of structs yields the struct. Any other type
		// gives null.
		IFType type = object.getType();
		
		if (type.isStructure()) {
			return (IFStruct)object; 
		} else if (type == IFType.ARRAY) { 
			return getStruct(((IFArray)object).getArrayType());
		} else if (type == IFType.POINTER) {
			return getStruct(((IFPointer)object).getFinalTarget());
		} else {
			return null;
		}	
	}
	
	public AssignedIFObjects getAssignedObjects() {
		return fAssignedObjects;
	}
	
	public IDBFunction getAssigned () {
		return fAssigned;
	}
	

	public boolean isAssigned() {
		
		if (fAssigned != null) {
			return true;
		}
	
		return false;
	}

	
	public boolean validAssignment(IDBObject assignedObject) {
		
		// Any IDBFunction is accepted; other objects, and null, are rejected.
		if (assignedObject instanceof IDBFunction) {
			return true;
		}
		return false;
	}

	
	
    public void updateUnassigned (IFCmpObject variable) {
		// Only scalar and pointer variables are tracked, keyed by id. Variables of other types
		// never affect isComplete().
		if (variable.getType().isScalar() || variable.getType().isPointer()) {
			if (variable.isAssigned()) {
				fUnassignedVars.remove(variable.getId());
			} else {
				fUnassignedVars.put(variable.getId(), variable);
			}
    	}
    }
    
    public boolean isComplete() {
    	if (fUnassignedVars.isEmpty() && fUnassignedCalls.isEmpty()) {
    		return true;
    	}
    	
    	return false;
    }

    public Map<Integer,Integer> getFunctionIdTable() {
    	return fFunctionIdTable;
    }
    
    protected void setCall_tdbcp() {
    	// TDBCPCalled() reports this flag, and reuse() overwrites it at its start.
    	fTDBCPcalled = true;
    }
    
    /**
     * Writes old-to-new id tables for variables, callees and defines into four files in the
     * module's working folder, then decides whether test data conversion is needed and runs it.
     * Afterwards it moves the CTE file or the test object assignment, the plots and the name map.
     * With either test object null, it only sets the compare state to CURRENT and commits.
     */
    public void reuse(TestObject newTestobject, TestObject oldTestobject, Set<Integer> defineIds) throws Exception {
    
    	if (null != newTestobject && null != oldTestobject) {
    		// The flag starts true for any mode other than REUSE. In REUSE mode it becomes true
    		// only when a callee or define id changed, when a relevant define value changed, or
    		// when defineIds is non-empty while this database has no defines.
    		fTDBCPcalled = (getAssignMode() != IDBAssignMode.REUSE);  // force TDBCP if target is mapped to a different t-o
    		Module module = newTestobject.getModule();
    		
    		AssignedIFObjects assignedObjects = null;
    		// check if we should add new objects to assigned objects
    		if (((IDBCmpDatabaseImpl)fDatabase).getOpenMode() == IDBDatabaseImpl.OpenMode.NORMAL) {
    			assignedObjects = ((IDBCmpDatabaseImpl)fDatabase).createAssignedObjects();
    			
    		}
    		File unionFile = new File(module.getWorkingFolder(), "unionid_table.dat");
    		File varMapFile = new File(module.getWorkingFolder(), "typeid_table.dat");
    		File funcMapFile = new File(module.getWorkingFolder(), "funcid_table.dat");
    		File definesFile = new File(module.getWorkingFolder(), "define_table.dat");
    		unionFile.delete(); // ensure files are deleted for any reason
    		varMapFile.delete();
    		funcMapFile.delete();
    		definesFile.delete();
     		Map<Integer, Integer> idmap = new HashMap<Integer, Integer>();
    		Map<Integer, Integer> definemap = new HashMap<Integer, Integer>();
    		
    		try(OutputStreamWriter unionWriter = new OutputStreamWriter(new FileOutputStream(unionFile));
    		    OutputStreamWriter varMapWriter = new OutputStreamWriter(new FileOutputStream(varMapFile));
    		    OutputStreamWriter funcMapWriter = new OutputStreamWriter(new FileOutputStream(funcMapFile));
    		    OutputStreamWriter definesWriter = new OutputStreamWriter(new FileOutputStream(definesFile))) {
    			
    		((IFCmpObjectInterface)getReturn()).toIDMap(idmap, varMapWriter, unionWriter, null);
    		// The return value and parameters are written without a store, so only globals,
    		// externals, HIL signals and advanced stub variables are recorded there.
    		for (IFObject param : getParameter()) {
    			((IFCmpObjectInterface)param).toIDMap(idmap, varMapWriter, unionWriter, null);
    		}
    		for (IFObject var : getGlobals()) {
    			((IFCmpObjectInterface)var).toIDMap(idmap, varMapWriter, unionWriter, assignedObjects);
    		}
    		for (IFObject var : getExternals()) {
    			((IFCmpObjectInterface)var).toIDMap(idmap, varMapWriter , unionWriter, assignedObjects);
    		}
    		
    		for (IFObject var : getHILSignals()) {
    			((IFCmpObjectInterface)var).toIDMap(idmap, varMapWriter, unionWriter, assignedObjects);
    		}
    		
    		// Rebuilt on every reuse and keyed by old id. Each line of the function file reads
    		// "old new": an old callee 40 that is now 42 writes "40 42" and forces conversion.
    		fFunctionIdTable = new HashMap<Integer, Integer>();
    		boolean componenttest = fDatabase.isComponentTest();
    		for (IDBFunctionList functions : new IDBFunctionList[]{
    				getKnownFunctions(),
    				getExternalFunctions()
    		}) {
    			for (IDBFunction f : functions) {
    				IDBCmpFunction cmpFunction = (IDBCmpFunction)f;
    				// In component tests every callee, assigned or not, is reset to CURRENT.
    				if (componenttest) {
    					cmpFunction.setCmpState(IDBCmpState.CURRENT);
    				}
    				if (cmpFunction.isAssigned() ) {
    					int oldid = cmpFunction.getAssigned().getId();
    					int newid = cmpFunction.getId();
    					
    					funcMapWriter.write(String.format("%d %d\n", oldid, newid));
    					fFunctionIdTable.put(oldid, newid);
    					
    					if (!fTDBCPcalled && oldid != newid) {
    						fTDBCPcalled = true;
    					}
    					
    					if (null != assignedObjects) {
    						assignedObjects.putCall(newid, cmpFunction.getAssigned());
    					}
    					// Advanced stub variables are mapped only for assigned callees whose stub
    					// usage in this function is advanced.
    					IFStubUsage usage = getStubUsage(f);
    					if (usage.isAdvancedStub()) {
    						for (IFObject var : getAdvancedStubVariables(f)) {
    							((IFCmpObjectInterface)var).toIDMap(idmap, varMapWriter, unionWriter, assignedObjects);
    						}	
    					}
    				}
    			}
    		}
    		
    		// With no defines in this database, any define id passed in forces conversion.
    		// Otherwise each assigned define writes "old new value" and forces conversion when its
    		// id changed, or when its id is in defineIds and its value differs. For example,
    		// define 9 kept as 9 with value 1 changed to 2 forces conversion if 9 is in defineIds.
    		if (getIDBDatabase().getDefines().isEmpty()) {
    			if (!defineIds.isEmpty()) {
    				fTDBCPcalled = true;
    			}
    		} else {
    			for (IFDefine define : getIDBDatabase().getDefines().values()) {
    				IFCmpDefineImpl cmpDefine = (IFCmpDefineImpl)define;
    				if (cmpDefine.isAssigned()) {
    					IFDefine assigned = cmpDefine.getAssigned();
    					definemap.put(assigned.getId(), cmpDefine.getId());
    					definesWriter.write(String.format("%d %d %s\n", assigned.getId(), cmpDefine.getId(), cmpDefine.getValue()));
    					
    					if (!fTDBCPcalled) {
    						if (assigned.getId() != cmpDefine.getId()) {
    							fTDBCPcalled = true;
    						} else if (defineIds.contains(assigned.getId()) 
    								   && !cmpDefine.getValue().equals(assigned.getValue())) {
    							fTDBCPcalled = true;
    						}
    					}
    				}
    			}
    		}
    	}  // end of file accesses
    		// The store is saved only after the try block has closed all four writers.
    		if (assignedObjects != null) {
    			assignedObjects.save();
    		}
    		
    		// Conversion runs only when flagged. If a needed conversion fails, an exception is
    		// thrown before any test object state, file, plot or name map is touched.
    		if (!fTDBCPcalled || callTDBCP(oldTestobject, newTestobject)) {
   
    			// For a different target test object, the new one loses ADDED and
    			// INTERFACE_CHANGED and gets its own copy of the old CTE file, with the attribute
    			// updated or added. Without an old CTE file, any CTE file of the new test object
    			// is deleted and its attribute removed. In REUSE mode the module assigns the old
    			// test object to the new one instead.
    			if (getAssignMode() != IDBAssignMode.REUSE) {
    				newTestobject.removeTestObjectState(new TestObjectState[] {TestObjectState.ADDED, TestObjectState.INTERFACE_CHANGED});
    				
    				// copy CTE file (if existing)
    				File CTEFile = oldTestobject.getFile("CTE File");
    				if (null != CTEFile) {
    					File newFile = new File (newTestobject.getDatabaseFolder(), newTestobject.getName() + ".cte");
   					
    					try {
							FileUtilities.copyFile(CTEFile, newFile);
							Attribute<?> attr = newTestobject.getAttribute("CTE File");
							if (null != attr) {
								newTestobject.setFile("CTE File", newFile);
							} else {
								newTestobject.addAttribute(AttributeFactory.createAttribute(
										"CTE File",
										Attribute.Type.FILE,
										newFile.getAbsolutePath(),
										1073741956L));
							}
						} catch (IOException e) {
							FileUtilities.trace("Error copying CTE File %s to %s\n%s\n", CTEFile.getAbsolutePath(), newFile.getAbsolutePath(), e.getMessage());
						}	
    				}
    				else { // remove CTE file (if non-existing)
    					CTEFile = newTestobject.getFile("CTE File");
    					if (null != CTEFile) {
    						// delete file from disk and remove attribute
    						CTEFile.delete();
    						newTestobject.removeAttribute("CTE File");
    					}
    				}
    			} else {
    				module.assignTestobject(oldTestobject, newTestobject);
    			}	
    		} else {
    			throw new Exception ("Error executing tdbcp.exe");
    		}	
    		
    		// Both steps use idmap, which the toIDMap calls above filled with old variable ids as
    		// keys and new ids as values.
    		reusePlots(idmap);

    		reuseModuleNameMap(idmap, definemap);
    	}
    	// Runs whether or not test objects were given.
    	setCmpState(IDBCmpState.CURRENT);
    	fDatabase.commitFunction(this);
    }
    
    /** Returns the approximate mapping between old and new ids. */
    public Map<Integer,Integer> getAssignments () {
    	
    	// Walks the same members as reuse(), including advanced stub variables of assigned
    	// callees, but only collects links and writes no files.
    	Map<Integer, Integer> idmap = new HashMap<Integer, Integer>();

    	try {
	    	((IFCmpObjectInterface)getReturn()).getAssignments(idmap);
	    	for (IFObject param : getParameter()) {
	    		((IFCmpObjectInterface)param).getAssignments(idmap);
	    	}
	    	for (IFObject var : getGlobals()) {
	    		((IFCmpObjectInterface)var).getAssignments(idmap);
	    	}
	    	for (IFObject var : getExternals()) {
	    		((IFCmpObjectInterface)var).getAssignments(idmap);
	    	}
	    	
	    	for (IFObject var : getHILSignals()) {
	    		((IFCmpObjectInterface)var).getAssignments(idmap);
	    	}
	    	
	    	for (IDBFunctionList functions : new IDBFunctionList[]{
	    			getKnownFunctions(),
	    			getExternalFunctions()
	    	}) {
	    		for (IDBFunction f : functions) {
	    			IDBCmpFunction cmpFunction = (IDBCmpFunction)f;
	    			if (cmpFunction.isAssigned()  ) {
	    				IFStubUsage usage = getStubUsage(f);
	    				if (usage.isAdvancedStub()) {
	    					for (IFObject var : getAdvancedStubVariables(f)) {
	    						((IFCmpObjectInterface)var).getAssignments(idmap);
	    					}	
	    				}
	    			}
	    		}
	    	}
    	} catch ( Exception e ) {
    		// return the assignments collected so far
    	}
    	
    	return idmap;
    }
    
    private boolean callTDBCP(TestObject oldTestObject, TestObject newTestObject) {
		
		// Conversion runs only when the old test object has test items or any user-code test data
		// state; otherwise the result is true without starting a process.
		Set<TestDataState> td_state = oldTestObject.getTestDataState();
		Set<TestObjectState> to_state = oldTestObject.getTestObjectState();
		
		boolean result = true;
		if (to_state.contains(TestObjectState.TESTITEMS) || !Collections.disjoint(td_state, TestDataState.getUserCodeStates()))			
		{
			String command;
			// REUSE mode saves one module and passes a root path plus the project, module and both
			// test object ids. Other modes mark the new test object with TESTITEMS, save both
			// modules, and pass project, module and test object ids for each side.
			if (getAssignMode() == IDBAssignMode.REUSE) {
				Module module = newTestObject.getModule();
				module.save();
				
				command = String.format("tdbcp.exe \"%s\" %d %d %d %d", module.getProject().getTessyRoot().getAbsolutePath() , module.getProject().getId(), module.getId(),  newTestObject.getId(), oldTestObject.getId()); 
			} else {
				newTestObject.setTestObjectState(new TestObjectState[]{TestObjectState.TESTITEMS});
				
				Module module1 = newTestObject.getModule();
				Module module2 = oldTestObject.getModule();
				module1.save();
				module2.save();
				
				command = String.format("tdbcp.exe \"%s\" %d %d %d %d %d %d", module1.getProject().getTessyRoot().getAbsolutePath() , module1.getProject().getId(), module1.getId(),  newTestObject.getId(),
						module2.getProject().getId(), module2.getId(), oldTestObject.getId()); 
			}
			
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(command);
												
				InputStream in = process.getInputStream();
				OutputStream out = process.getOutputStream();
		 
				// Each chunk read is cut at the first CR, or else at the first LF, and parsed as
				// an integer. Text that does not parse counts as 0, and 0 or an unknown id gets
				// the default answer. For example, reading "17\r\n" looks up id 17 among all used
				// objects.
				byte[] bytes = new byte[256];
				StringBuilder sb = new StringBuilder();
	
				IFObjectList variables = null;
				
				// answer each variable id requested by tdbcp with its qualified name
				while (-1 != in.read(bytes, 0, bytes.length)) {
					sb.append(new String(bytes));
					String idstring = sb.toString();
					sb.setLength(0);
					
					String answer = "0\n";  // default answer
					
					int lineend;
					if (-1 == (lineend = idstring.indexOf('\r'))) {
						lineend = idstring.indexOf('\n');
					}
					
					if( -1 != lineend ) {
						idstring = idstring.substring(0, lineend);
					}
					
					int id;
					try {
						id = Integer.parseInt(idstring);
					} catch (NumberFormatException x) {
						id = 0;
					}
					
					if (id != 0) {
						// The object list is built on the first nonzero id and reused for every
						// later request.
						if (variables == null) {
							variables = getAllObjects(ALL_USED);
						}
						
						IFObject target = variables.findId(id, true);
						if (target != null) {
							answer = target.getQualifiedName(true) + "\n"; 
						}
					}
					out.write(answer.getBytes());
					out.flush();
					
				}
				
				// The loop ends only when the process's output stream reaches end of stream, so
				// the exit value is awaited after tdbcp has closed its output; a non-zero exit code
				// makes the reuse fail.
				result = (0 == process.waitFor());
				
			} catch (Exception e) {
				
				// Any failure, including interruption while waiting, destroys a started process
				// and reports false.
				if (null != process) {
					process.destroy();
				}
				
				e.printStackTrace();
				
				return false;
			}
		}
		
		return result;
	}
  
	public boolean TDBCPCalled() {
		return fTDBCPcalled;
	}
    
	private void reuseModuleNameMap(Map<Integer, Integer> idmap, Map<Integer, Integer> definemap) {
    	
		// The old database's name map is stored under its UUID next to the current namemap.dat,
		// and nothing happens unless both files exist.
		IDBCmpDatabaseImpl idb = (IDBCmpDatabaseImpl) fDatabase;
		UUID cmpId = idb.getAssigned().getUUID();
		File dbFolder = idb.getModule().getDatabaseFolder();
		
		File oldFile = new File(dbFolder, "namemap." + cmpId.toString());
		File newFile = new File(dbFolder, "namemap.dat");
		
		if (oldFile.exists() && newFile.exists()) {
			IdMap oldMap = new IdMap(oldFile);
			IdMap newMap = new IdMap(newFile);
			
			boolean changed = false;
			// For each key that the current map holds as 0, the old value, an old id, is
			// translated through idmap, or through definemap when idmap gives nothing or 0. A
			// nonzero hit goes into the current map and leaves the old one. For example, old 5→30,
			// current 5→0 and idmap 30→41 make the current map 5→41.
			for (Map.Entry<Integer, Integer> oldEntry : oldMap.entrySet()) {
				Integer value = newMap.get(oldEntry.getKey());
				if (null != value && value == 0) {
					value = idmap.get(oldEntry.getValue());
					if (null == value || value == 0) {
						value = definemap.get(oldEntry.getValue());
					}
					if (null != value && value != 0) {
						newMap.put(oldEntry.getKey(), value);
						oldMap.remove(oldEntry.getKey());
						changed = true;
					}
				}
			}
			// Files are saved only on a change; the old map file is deleted once it is empty,
			// otherwise it is saved with the remaining entries.
			if (changed) {
				newMap.save();
				if (oldMap.size() == 0) {
					oldFile.delete();
				} else {
					oldMap.save();
				}
			}
		}
	}

	private void reusePlots(Map<Integer,Integer> idmap) {
		// Each old plot is rebuilt for this function with the same title, mode, report flag, id
		// and include and exclude lists. A parameter survives only if its old variable id maps
		// through idmap to an object of this function.
		List<Plot> oldPlots = fAssigned.getPlots();
		if (null != oldPlots) {
			IFObjectList variables = getAllObjects(31);
			for (Plot oldPlot : oldPlots) {
				PlotImpl newPlot = new PlotImpl(oldPlot.getTitle(), oldPlot.getMode(),
						oldPlot.useForReport(), oldPlot.getId());
				newPlot.setExcludeList(oldPlot.getExcludeList());
				newPlot.setIncludeList(oldPlot.getIncludeList());
				for (PlotParameter param : oldPlot.getParameter()) {
					// The id map lookup may find no entry for the variable.
					Integer newId = idmap.get(param.getIFObject().getId());
					IFObject var = (null != newId) ? variables.findId(newId) : null;
					if (null != var) {
						String name;
						// Plain parameters take the new variable's name, while dynamic ones keep
						// their old name.
						if (param.getDynamic().isEmpty()) {
							name = var.getName();
						} else {
							name = param.getName();
						}
						PlotParameter newParam = newPlot.createParameter(var, param.getPassing(),
								param.getArrayIndex(), name, param.getDynamic(), param.isDynamicArray());
						newParam.setUseForReport(param.useForReport());
					}
				}
				// A plot left with no parameters is dropped rather than added.
				if (!newPlot.getParameter().isEmpty())
					addPlot(newPlot);
			}
		}
	}
}
