/*
 * Models one function of an interface database: its return value, its parameters, the globals,
 * externals and signals it uses, and the functions it calls. Each kind of variable or callee sits
 * in a used list and an unused list. initInterface seeds the unused lists from the database-wide
 * lists, and addVariable, moveVariable, addCalledFunction and moveCalledFunction move entries into
 * the used lists. Per-callee stub settings live in a map of StubInfo keyed by callee id. Advanced
 * stubs get cloned return and parameter variables, which are appended to the globals while the
 * ADV_STUB_VARS_LOADED bit is set. The state is written out as a compact or a full XML element and
 * can be merged from a comparison result.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;
import com.obbebex.tessy.idb.api.IDBNameMap;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.impl.compare.CompareIFObjects;
import com.obbebex.tessy.idb.impl.compare.IDBCmpFunctionImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;
import com.obbebex.tessy.idb.impl.plots.PlotImpl;
import com.obbebex.tessy.idb.impl.plots.PlotParameterImpl;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IDBFunctionImpl implements IDBFunction 
{
	/**
	 * Owning database; it supplies the database-wide variable and function lists, creates
	 * variables and lazily loads this function's interface through loadFunction.
	 */
	protected IDBDatabaseImpl fDatabase;
	private String fName;
	protected int fId;

	private IFScope fScope;
	private int fSource;
	/**
	 * Bit set of type modifiers; isInline tests the MODIFIER_INLINE bit, and the value is written
	 * as "tmd" only when nonzero.
	 */
	private long fModifier;
	private final static long MODIFIER_INLINE = 0x40000000;
	/**
	 * Taken from the create parameter, recomputed by checkInterfaceComplete and forced to true by
	 * toXMLElement.
	 */
	private boolean fComplete;
	/**
	 * Stored emptiness flag; isInterfaceEmpty returns it only while the interface is not loaded.
	 */
	private boolean fEmpty;
	/**
	 * Module-wide stub usage of this function; setModuleStubUsage changes it only for EXTERN
	 * scope.
	 */
	private IFStubUsage fStubUsage;
	private boolean fUseAsComponentFunction;
	private boolean fShowVariables;
	private boolean fHidden;
	private boolean fSynthetic;
	
	/**
	 * Stays null until a return is created or loaded; most methods below dereference it directly,
	 * so they expect a loaded interface.
	 */
	private IFObjectImpl fReturn;
	/**
	 * Used lists hold clones owned by this function, while the unused lists start as the
	 * database's own objects. moveVariable turns an unused entry into a used clone, and
	 * removeVariable puts the used object back into the unused list.
	 */
	private IFObjectListImpl fParameter;
	private IFObjectListImpl fGlobals;
	private IFObjectListImpl fUnusedGlobals;
	private IFObjectListImpl fExternals;
	private IFObjectListImpl fUnusedExternals;
	private IFObjectListImpl fHILSignals;
	private IDBNameMapImpl fNameMap;
	
	/**
	 * External lists hold EXTERN-scope callees; known lists hold callees of every other scope.
	 */
	private IDBFunctionListImpl fExternalFunctions;
	private IDBFunctionListImpl fUnusedExternalFunctions;
	private IDBFunctionListImpl fKnownFunctions;
	private IDBFunctionListImpl fUnusedKnownFunctions;
	/**
	 * Stub settings per callee, keyed by callee id; an entry exists only for callees that have
	 * been moved or added with addStubInfo.
	 */
	private StubInfoList fStubInformation;
	
	/**
	 * Load flags: INTERFACE_LOADED marks a loaded interface, ADV_STUB_VARS_LOADED marks that
	 * advanced stub variables are currently in fGlobals.
	 */
	private byte fLoaded;
	private final static byte INTERFACE_LOADED = 0x01;
	private final static byte ADV_STUB_VARS_LOADED = 0x02;
	
	/**
	 * Comparison state and id; setting the state to CURRENT clears the id.
	 */
	private IDBCmpState fCmpState;
	private UUID fCmpId;
	
	/**
	 * Created lazily on the first added plot. fLastPlotId holds the highest plot id seen, so
	 * createPlot can hand out the next one.
	 */
	private ArrayList<Plot> fPlotList;
	private int fLastPlotId;
	
	
	/**
	 * Copies identity and settings from the parser's create parameter and starts with every list
	 * empty; the unused lists are filled only by initInterface.
	 */
	public IDBFunctionImpl(IFObjectFactory.CreateParameter param)
	{
		fDatabase = (IDBDatabaseImpl)param.fDB;
		fName = param.fName;
		fId = param.fId.get();
		fSource = param.fSource;
		fStubUsage = param.fStubUsage;
		fModifier = param.fTypemodifier;
		fComplete = param.fComplete;
		
		fSynthetic = false;
		fHidden = false;
		fReturn = null;
		fParameter = new IFObjectListImpl();
		fGlobals = new IFObjectListImpl();
		fUnusedGlobals = new IFObjectListImpl();
		fExternals = new IFObjectListImpl();
		fUnusedExternals = new IFObjectListImpl();
		fHILSignals = new IFObjectListImpl();
		fExternalFunctions = new IDBFunctionListImpl();
		fUnusedExternalFunctions = new IDBFunctionListImpl();
		fKnownFunctions = new IDBFunctionListImpl();
		fUnusedKnownFunctions = new IDBFunctionListImpl(); 
		
		fLoaded = 0;
		fCmpState = IDBCmpState.CURRENT;
		fCmpId = null;
		
		// fScope must be assigned before setUseAsComponentFunction below, because that call forces
		// the flag to false for STATIC and EXTERN scope.
		fScope = param.fScope;
		fStubInformation = new StubInfoList();
		fPlotList = null;
		fLastPlotId = 0;
		fShowVariables = false;
		
		setUseAsComponentFunction(true);
	}
	
	
	/**
	 * Drops the whole interface so it can be rebuilt. Clearing fLoaded resets both load bits, and
	 * nulling fNameMap makes getNameMap rebuild the map on its next call.
	 */
	public void initInterface()
	{
		fReturn = null;
		fParameter.clear();
		fGlobals.clear();
		fUnusedGlobals.clear();
		fExternals.clear();
		fUnusedExternals.clear();
		fHILSignals.clear();
		fExternalFunctions.clear();
		fUnusedExternalFunctions.clear();
		fKnownFunctions.clear();
		fUnusedKnownFunctions.clear();
		
		fLoaded = 0;
		fStubInformation.clear();
		if (fPlotList != null)
		{
			fPlotList.clear();
		}
		fLastPlotId = 0;
		
		fNameMap = null;
		
		// Every database variable and function starts out unused; the used lists are filled later
		// by moving entries across.
		fUnusedExternals.addAll(fDatabase.getExternals());
		fUnusedGlobals.addAll(fDatabase.getGlobals());
		fUnusedExternalFunctions.addAll(fDatabase.getExternalFunctions());
		fUnusedKnownFunctions.addAll(fDatabase.getKnownFunctions());
		// Removal is by name, so the function is never offered as a callee of itself.
		fUnusedKnownFunctions.remove(fName);
	}


	protected void setInterfaceComplete(boolean complete)
	{
		fComplete = complete;
	}
	
	
	public boolean isInterfaceComplete()
	{
		return fComplete;
	}


	/**
	 * Complete means the return and all parameters, globals and externals have a known type. An
	 * unknown return settles the result without scanning the lists. The break ends only the scan
	 * of the current list; later lists are still scanned, but nothing sets the flag back to true.
	 */
	protected boolean checkInterfaceComplete()
	{
		fComplete = true;
		if (!fReturn.isUnknown())
		{
			for (IFObjectList objects : new IFObjectList[] { fParameter, fGlobals,
					fExternals })
			{
				for (IFObject o : objects)
				{
					if (((IFObjectImpl) o).isUnknown())
					{
						fComplete = false;
						break;
					}
				}
			}
		}
		else
		{
			fComplete = false;
		}

		return fComplete;
	}


	public void setInterfaceEmpty(boolean empty)
	{
		fEmpty = empty;
	}


	/**
	 * Before loading, the stored flag is the answer. After loading, the interface counts as empty
	 * only when no return, parameter, global, external or advanced stub variable has IN passing.
	 */
	public boolean isInterfaceEmpty()
	{
		if (!InterfaceLoaded())
		{
			return fEmpty;
		}
		else
		{
			IFPass pass = fReturn.getPassing();
			if (pass.isIN())
			{
				return false;
			}
			for (IFObjectList objects : new IFObjectList[] { fParameter, fGlobals,
					fExternals })
			{
				for (IFObject o : objects)
				{
					// pass keeps the last value examined, so after this loop it is IN only when
					// the break was taken. An empty list leaves the earlier non-IN value in place.
					pass = o.getPassing();
					if (pass.isIN())
					{
						break;
					}
				}
				if (pass.isIN())
				{
					return false;
				}
			}

			for (StubInfo info : fStubInformation.values())
			{
				if (info.usage.isAdvancedStub())
				{
					// createStubVariables builds the callee's stub variables on first use and
					// caches them in the StubInfo.
					for (IFObject var : info.createStubVariables())
					{
						if (var.getPassing().isIN())
						{
							return false;
						}
					}
				}
			}
		}
		return true;
	}


	/**
	 * Structural emptiness: no globals, externals or parameters and a VOID return. It applies only
	 * to a loaded interface; otherwise fEmpty keeps its stored value.
	 */
	protected void checkInterfaceEmpty()
	{
		if (InterfaceLoaded())
		{
			fEmpty = false;
			if (fGlobals.isEmpty()
					&& fExternals.isEmpty()
					&& fParameter.isEmpty()
					&& fReturn.getType() == IFType.VOID)
			{
				fEmpty = true;
			}
		}
	}
	
	
	public void setIsHidden(boolean hidden)
	{
		fHidden = hidden;
	}
	
	
	public boolean isHidden()
	{
		return fHidden;
	}


	public boolean isSynthetic()
	{
		return fSynthetic;
	}
	
	
	public void setIsSynthetic(boolean synthetic)
	{
		fSynthetic = synthetic;
	}


	public boolean isInline()
	{
		if ((fModifier & MODIFIER_INLINE) == MODIFIER_INLINE)
		{
			return true;
		}
		return false;
	}
	
	
	public boolean InterfaceLoaded()
	{
		if ((fLoaded & INTERFACE_LOADED) != 0)
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Clearing resets the whole byte, so ADV_STUB_VARS_LOADED is dropped together with
	 * INTERFACE_LOADED.
	 */
	public void setInterfaceLoaded(boolean loaded)
	{
		if (loaded)
		{
			fLoaded |= INTERFACE_LOADED;
		}
		else
		{
			fLoaded = 0;
		}
	}
	
	
	@Override
	public IDBFunction getIDBFunction()
	{
		return this;
	}

	@Override
	public boolean isFunctionInterface()
	{
		return true;
	}
	
	
	@Override
	public IDBDatabase getIDBDatabase()
	{
		return fDatabase;
	}
	
	
	protected boolean AdvancedStubVariablesLoaded()
	{
		if ((fLoaded & ADV_STUB_VARS_LOADED) != 0)
		{
			return true;
		}
		return false;
	}


	@Override
	public int getSource()
	{
		return fSource;
	}


	@Override
	public int getId()
	{
		return fId;
	}


	@Override
	public String getName()
	{
		return fName;
	}


	@Override
	public IFScope getScope()
	{
		return fScope;
	}


	public long getModifier()
	{
		return fModifier;
	}


	@Override
	public String getExtendedAttributes()
	{
		return "";
	}


	@Override
	public String[] getPragmas()
	{
		return new String[] {};
	}


	@Override
	public String getTypeModifier()
	{
		return "";
	}


	@Override
	public String getScopeString()
	{
		// For example, a synthetic function whose scope prints as "static" yields "synthetic
		// static".
		String result = fScope.toString();
		if (fSynthetic)
		{
			result = "synthetic " + result;
		}
		return result;
	}


	@Override
	public String getTypeString()
	{
		return "";
	}


	@Override
	public String getSizeString()
	{
		return "";
	}


	@Override
	public IFStubUsage getModuleStubUsage()
	{
		return fStubUsage;
	}
	
	
	@Override 
	public void setModuleStubUsage(IFStubUsage usage)
	{
		// Only EXTERN functions keep a module-level stub usage; calls for other scopes are
		// ignored.
		if (fScope == IFScope.EXTERN)
		{
			fStubUsage = usage;
		}
	}
	
	
	@Override
	public void setShowVariables(boolean show)
	{
		fShowVariables = show;
	}
	
	
	@Override
	public boolean showVariables()
	{
		return fShowVariables;
	}
	
	
	@Override
	public void setUseAsComponentFunction(boolean use)
	{
		// STATIC and EXTERN functions can never be component functions, whatever value is passed.
		if ((this.fScope == IFScope.STATIC) || (this.fScope == IFScope.EXTERN) )
		{
			this.fUseAsComponentFunction = false;
		}
		else
		{
			this.fUseAsComponentFunction = use;
		}
	}
	
	
	@Override
	public boolean useAsComponentFunction()
	{
		return this.fUseAsComponentFunction;
	}
	
	
	@Override
	public IDBCmpState getCmpState()
	{
		return fCmpState;
	}
	
	
	public void setCmpState(IDBCmpState state)
	{
		fCmpState = state;
		if (fCmpState == IDBCmpState.CURRENT)
		{
			fCmpId = null;
		}
	}


	@Override
	public UUID getCmpId()
	{
		return fCmpId;
	}
	
	
	public void setCmpId(UUID id)
	{
		fCmpId = id;
	}
	
	
	/**
	 * An advanced stub needs something to stub, meaning a non-void return or at least one
	 * parameter; before loading, the result is false.
	 */
	@Override
	public boolean validAdvancedStub()
	{
		if (InterfaceLoaded())
		{
			if ((fReturn.getType() != IFType.VOID) 
				|| (!fParameter.isEmpty()))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Each mask bit adds one group, always in the order return, parameters, used externs, used
	 * globals, unused externs, unused globals, signals. For example, RETURN|PARAMETER for a
	 * two-parameter function yields three objects with the return first.
	 */
	@Override
	public IFObjectList getAllObjects(int object_mask)
	{
		IFObjectListImpl result = new IFObjectListImpl();
		
		if ((object_mask & RETURN) != 0)
		{
			result.add(fReturn);
		}
		if ((object_mask & PARAMETER) != 0)
		{
			result.addAll(fParameter);
		}
		if ((object_mask & USED_EXTERN) != 0)
		{
			result.addAll(fExternals);
		}
		if ((object_mask & USED_GLOBALS) != 0)
		{
			result.addAll(fGlobals);
		}
		if ((object_mask & UNUSED_EXTERN) != 0)
		{
			result.addAll(fUnusedExternals);
		}
		if ((object_mask & UNUSED_GLOBALS) != 0)
		{
			result.addAll(fUnusedGlobals);
		}
		if ((object_mask & SIGNALS) != 0)
		{
			result.addAll(fHILSignals);
		}
		
		return result;
	}
	
	
	/**
	 * Loads the interface on demand; if loading throws, only the bare name is returned. The
	 * return's name template is a format string whose one placeholder receives "name(params)". For
	 * example, if the template were "int %s" and the parameters declared "int a" and "char b", the
	 * result would be "int f(int a, char b)" for name f.
	 */
	@Override
	public String getDeclaration(String name)
	{
		if (!InterfaceLoaded())
		{
			try
			{
				fDatabase.loadFunction(this, false);
			}
			catch(Exception e)
			{
				return name;
			}
		}
		
		String result = fReturn.getNameTemplate();
		String parameter = name + "(";
		for (ListIterator<IFObject> i = fParameter.listIterator(); i.hasNext();)
		{
			IFObject param = i.next();
			parameter += param.getDeclaration();
			if (i.hasNext())
			{
				parameter += ", ";
			}
		}
		parameter += ")";
		result = String.format(result, parameter);
		
		return result;
	}


	@Override
	public String getDeclaration()
	{
		return getDeclaration(fName);
	}


	@Override
	public IFObjectList getParameter()
	{
		return fParameter;
	}


	@Override
	public IFObject getReturn()
	{
		return fReturn;
	}
	
	
	@Override
	public IFObjectList getExternals()
	{
		return fExternals;
	}


	@Override
	public IFObjectList getUnusedExternals()
	{
		return fUnusedExternals;
	}


	@Override
	public IFObjectList getGlobals()
	{
		return fGlobals;
	}


	@Override
	public IFObjectList getUnusedGlobals()
	{
		return fUnusedGlobals;
	}
	
	
	@Override
	public IFObjectList getHILSignals()
	{
		return fHILSignals;
	}
	
	
	@Override
	public IDBFunctionList getKnownFunctions()
	{
		return fKnownFunctions;
	}


	@Override
	public IDBFunctionList getUnusedKnownFunctions()
	{
		return fUnusedKnownFunctions;
	}


	@Override
	public IDBFunctionList getExternalFunctions()
	{
		return fExternalFunctions;
	}


	@Override
	public IDBFunctionList getUnusedExternalFunctions()
	{
		return fUnusedExternalFunctions;
	}


	@Override
	public IDBFunctionList getAllCalledFunctions()
	{
		// Builds a new list each call, externals first and then known functions, so callers can
		// change it without touching this function's lists.
		IDBFunctionListImpl list = new IDBFunctionListImpl();
		list.addAll(fExternalFunctions);
		list.addAll(fKnownFunctions);
		return list;
	}
	
	
	@Override
	public IDBFunction getCalledFunction(String name)
	{
		// Known functions take precedence over externals when both have a callee of this name.
		IDBFunction result = fKnownFunctions.findName(name);
		if (result == null)
		{
			result = fExternalFunctions.findName(name);
		}
		
		return result;
	}


	/**
	 * Collects, into the map keyed by id, every known function reachable through direct calls and
	 * not cut off by stubbing. The root caller's stub usage decides at every level. In
	 * component-test mode a callee is followed when it is a component function or STATIC and shows
	 * variables; otherwise it is followed when the root does not stub it. The map doubles as a
	 * visited set, so cycles end. The root itself is skipped by id.
	 */
	private void getUsedKnownFunctions(IDBFunctionImpl caller, Map<Integer,IDBFunction> usedknownFunctions)
	{
		boolean componenttest = fDatabase.isComponentTest();
		for (IDBFunction f : fKnownFunctions)
		{
			if (f.getId() != caller.getId())
			{
				IFStubUsage usage = caller.getStubUsage(f);
				StubInfo info = fStubInformation.get(f.getId());
				if ((info != null) && info.directcall)
				{
					if (!usedknownFunctions.containsKey(f.getId()))
					{
						boolean add = false;
						if (componenttest)
						{
							if (((f.useAsComponentFunction()) || (f.getScope() == IFScope.STATIC))
								&& f.showVariables())
							{
								add = true;
							}
						}
						else if (!usage.isStub())
						{
							add = true;
						}
						
						if (add)
						{
							// The recursion walks the callee's own known functions and stub info
							// while still passing the root caller.
							usedknownFunctions.put(f.getId(), f);
							((IDBFunctionImpl)f).getUsedKnownFunctions(caller, usedknownFunctions);
						}
					}
				}
			}
		}
	}
	

	@Override
	public IFObject createParameter(String name, IFType type, IFStructure reference, int pointer,
			int[] arraysize) throws InvalidParameterException
	{
		// The database creates the variable; it is appended only when creation returned an object.
		IFObjectImpl result = fDatabase.createVariable(this, name, IFScope.PARAMETER, type, reference,
				pointer, arraysize);
		if (result != null)
		{
			addParameter(result);
		}
		
		return result;
	}
	

	@Override
	public void deleteParameter(IFObject parameter)
	{
		// Only synthetic parameters can be deleted; other parameters are left in place without
		// notice.
		if (parameter.isSynthetic())
		{
			fParameter.remove(parameter);	
		}
	}
	

	@Override
	public IFObject createReturn(IFType type, IFStructure reference, int pointer, int[] arraysize)
			throws InvalidParameterException
	{
		IFObjectImpl result = fDatabase.createVariable(this, "", IFScope.RETURN, type, 
				reference, pointer, arraysize);
		if (result != null)
		{
			setReturn(result);
		}
			
		return result;
	}
	

	@Override
	public void deleteReturn()
	{
		// A synthetic return is replaced by a fresh VOID return through createReturn; a
		// non-synthetic return is kept.
		if (fReturn.isSynthetic())
		{
			createReturn(IFType.VOID, null, 0, null);
		}
	}
	

	public void setReturn(IFObjectImpl returnValue)
	{
		fReturn = returnValue;
	}
	
	
	public void addParameter(IFObjectImpl parameter)
	{
		fParameter.add(parameter);
	}
	
	
	/**
	 * Moves the variable with this id from the unused list to the used list as a clone owned by
	 * this function, and returns the clone, or null when the id is not in the unused list. EXTERN
	 * scope uses the extern lists, and every other scope uses the global lists.
	 */
	public IFObjectImpl addVariable(IFScope scope, int id)
	{
		IFObjectListImpl unusedList;
		IFObjectListImpl usedList;
		IFObjectImpl result = null;
		
		if (scope == IFScope.EXTERN)
		{
			unusedList = fUnusedExternals;
			usedList = fExternals;
		}
		else if (scope == IFScope.STATIC_LOCAL)
		{
			// With local statics hidden, the variable is cloned from the database's local-static
			// list but added to no list, and nothing is removed.
			if (fDatabase.hideLocalStatic())
			{
				IFObjectListImpl usedList1 = fDatabase.getLocalStatics();
				if (usedList1 != null)
				{
					IFObjectImpl variable = (IFObjectImpl)usedList1.findId(id);
					if (variable != null)
					{
						result = (IFObjectImpl)variable.clone(this, null, null, null);
					}
				}
				return result;
			}
			else
			{
				unusedList = fUnusedGlobals;
				usedList = fGlobals;
			}
		}
		else
		{
			unusedList = fUnusedGlobals;
			usedList = fGlobals;
		}
		
		IFObjectImpl variable = (IFObjectImpl)unusedList.findId(id);
		if (variable != null)
		{
			unusedList.remove(variable);
			result = (IFObjectImpl)variable.clone(this, null, null, null);
			usedList.add(result);
		}
		
		return result;
	}
	
	
	/**
	 * GLOBAL and STATIC variables move into the globals and EXTERN ones into the externals. Other
	 * scopes, or a variable not in the unused list, give null. The clone is marked non-genuine so
	 * the move can be told apart from loaded state, and the interface is no longer empty.
	 */
	@Override
	public IFObject moveVariable(IFObject variable)
	{
		IFObjectList unusedList;
		IFObjectList usedList;

		if ((variable.getScope() == IFScope.GLOBAL)
				|| (variable.getScope() == IFScope.STATIC))
		{
			usedList = fGlobals;
			unusedList = fUnusedGlobals;
		}
		else if (variable.getScope() == IFScope.EXTERN)
		{
			usedList = fExternals;
			unusedList = fUnusedExternals;
		}
		else
		{
			return null;
		}

		// A null result from remove means the variable was not in the unused list, so nothing
		// moves.
		if (unusedList.remove(variable) == null)
		{
			return null;
		}

		IFObjectImpl result = (IFObjectImpl) variable.clone(this, null, null, null);
		result.setIsGenuine(false);
		usedList.add(result);
		this.setInterfaceEmpty(false);
		
		return result;
	}
	
	
	/**
	 * Undoes moveVariable: the used object itself, not a new clone, goes back to the unused list
	 * marked genuine, and emptiness is recomputed from the remaining lists.
	 */
	@Override
	public IFObject removeVariable(IFObject variable)
	{
		IFObjectList usedList;
		IFObjectList unusedList;
		
		if ( (variable.getScope() == IFScope.GLOBAL) 
				|| (variable.getScope() == IFScope.STATIC) )
		{
			usedList = fGlobals;
			unusedList = fUnusedGlobals;
		}
		else if (variable.getScope() == IFScope.EXTERN)
		{
			usedList = fExternals;
			unusedList = fUnusedExternals;
		}
		else
		{
			return null;
		}

		if (usedList.remove(variable) == null)
		{
			return null;
		}
		
		unusedList.add(variable);
		((IFObjectImpl)variable).setIsGenuine(true);
		
		checkInterfaceEmpty();
		
		return variable;
	}
	
	
	@Override
	public List<IDBObject> moveCalledFunction(IDBFunction function)
	{
		return doMoveCalledFunction(function, null);
	}
	
	
	/**
	 * Does nothing and returns null when the callee is this function or already has stub info.
	 * Otherwise it moves the callee into the used list for its scope and records non-genuine,
	 * direct-call stub info with the callee's module usage. If a throwable occurs after the move,
	 * it is printed, the move and stub info stay in place, and null is returned.
	 */
	private List<IDBObject> doMoveCalledFunction(IDBFunction function, IDBFunction caller)
	{
		if(function == this)
		{
			return null;
		}
		StubInfo info = fStubInformation.get(function.getId());
		ArrayList<IDBObject> result = null;
		if (info == null)
		{
			try
			{
				IDBFunctionImpl functionImpl = (IDBFunctionImpl) function;
				if (function.getScope() == IFScope.EXTERN)
				{
					fUnusedExternalFunctions.remove(functionImpl);
					fExternalFunctions.add(functionImpl);
				}
				else
				{
					fUnusedKnownFunctions.remove(functionImpl);
					fKnownFunctions.add(functionImpl);
				}
				info = addStubInfo(function, function.getModuleStubUsage(), true, false);

				// The callee's interface must be loaded so its return and parameters exist when
				// stub variables are cloned from them.
				if ((functionImpl != null) && (!functionImpl.InterfaceLoaded()))
				{
					fDatabase.loadFunction(functionImpl, false);
				}
				if ((function.getModuleStubUsage().isAdvancedStub()) && AdvancedStubVariablesLoaded())
				{
					IFObjectListImpl vars = info.createStubVariables();
					addAdvancedToGlobal(vars);
				}
				result = new ArrayList<IDBObject>();
				result.add(function);
			} 
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		return result;
	}
	
	
	@Override
	public List<IDBObject> removeCalledFunction(IDBFunction function)
	{
		return doRemoveCalledFunction(function, null);
	}
	
	
	/**
	 * Only non-genuine entries, such as those created by doMoveCalledFunction, can be removed;
	 * genuine calls and callees without stub info return null.
	 */
	private List<IDBObject> doRemoveCalledFunction(IDBFunction function, IDBFunction caller)
	{
		if(function == this)
		{
			return null;
		}
		
		ArrayList<IDBObject> result = null;
		
		StubInfo info = fStubInformation.get(function.getId());
		if ((info != null) && (!info.genuine))
		{
			result = new ArrayList<IDBObject>();
			
			//remove stub info
			fStubInformation.remove(function.getId());
				
			//remove stub variables
			if (info.usage.isAdvancedStub())
			{
				// Only stub variables that were already created are taken out of fGlobals; a null
				// list removes nothing.
				removeAdvancedFromGlobal(info.stubVariables);
			}
			
			//remove function from list
			if (function.getScope() == IFScope.EXTERN)
			{
				fExternalFunctions.remove(function);
				fUnusedExternalFunctions.add(function);
			}
			else
			{
				fKnownFunctions.remove(function);
				fUnusedKnownFunctions.add(function);
			}
			
			result.add(function);
		}
		
		return result;
	}

	
	public void addHILSignal(IFObjectImpl signal)
	{
		fHILSignals.add(signal);
	}
	
	
	/**
	 * Searches unused externals and then unused known functions, and moves the first match into
	 * the matching used list. No stub info is created, and null is returned when no unused
	 * function has this id.
	 */
	public IDBFunctionImpl addCalledFunction(int id)
	{
		IDBFunctionImpl result = null;
		
		IDBFunctionListImpl[] unused = new IDBFunctionListImpl[] {fUnusedExternalFunctions, 
				fUnusedKnownFunctions};
		IDBFunctionListImpl[] used = new IDBFunctionListImpl[] {fExternalFunctions, fKnownFunctions};
		
		for (int i = 0; i < 2; i++)
		{
			IDBFunctionImpl function = (IDBFunctionImpl) unused[i].findId(id);
			if (function != null)
			{
				result = function;
				unused[i].remove(function.getName());
				used[i].add(function);
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Searches the groups in the same order as getAllObjects and returns the first match. Return
	 * and parameters are always searched deep, while the other groups follow the deep flag.
	 */
	@Override
	public IFObject findId(int object_mask, int id, boolean deep)
	{
		IFObject result; 
	
		if ((object_mask & RETURN) != 0)
		{
			result = fReturn.findId(id, true);
			if (result != null)
			{
				return result;
			}
		}
		if ((object_mask & PARAMETER) != 0)
		{
			result = fParameter.findId(id, true);
			if (result != null)
			{
				return result;
			}
		}
		if ((object_mask & USED_EXTERN) != 0)
		{
			result = fExternals.findId(id, deep);
			if (result != null)
			{
				return result;
			}
		}
		if ((object_mask & USED_GLOBALS) != 0)
		{
			result = fGlobals.findId(id, deep);
			if (result != null)
			{
				return result;
			}
		}
		if ((object_mask & UNUSED_EXTERN) != 0)
		{
			result = fUnusedExternals.findId(id, deep);
			if (result != null)
			{
				return result;
			}
		}
		if ((object_mask & UNUSED_GLOBALS) != 0)
		{
			result = fUnusedGlobals.findId(id, deep);
			if (result != null)
			{
				return result;
			}
		}
		if ((object_mask & SIGNALS) != 0)
		{
			result = fHILSignals.findId(id, deep);
			if (result != null)
			{
				return result;
			}
		}
		
		return null;
	}
		
	
	/**
	 * Returns the database enums and structs, enums first, that are referenced by any used object
	 * or by the return or parameters of any called function.
	 */
	@Override
	public IFObjectListImpl getUsedTypes()
	{
		IFObjectListImpl result = new IFObjectListImpl();
		
		// getAllObjects builds a fresh list, so adding callee objects to it leaves this function's
		// own lists unchanged.
		IFObjectListImpl ifobjects = (IFObjectListImpl)getAllObjects(ALL_USED);
		
		for(IDBFunction f:getAllCalledFunctions())
		{
			ifobjects.add(f.getReturn());
			for(IFObject param: f.getParameter())
			{
				ifobjects.add(param);
			}
		}
		ArrayList<IFObject> structures = new ArrayList<IFObject>();
		structures.addAll(fDatabase.getEnumList());
		structures.addAll(fDatabase.getStructList());
		for(IFObject structure: structures)
		{
			IFObject object = ifobjects.findGlobalTypeRefId(structure.getId());
			if(object != null)
			{
				result.add(structure);
			}
		}

		return result;
	}
	
	
	/**
	 * Cached after the first build. It is built only when the module has a test object of this
	 * function's name, and the file is namemap.dat in that test object's database folder. Without
	 * such a test object, null is returned and the build is tried again on the next call.
	 */
	@Override
	public IDBNameMap getNameMap()
	{
		if (fNameMap != null)
		{
			return fNameMap;
		}
		
		TestObject testobject = fDatabase.fModule.getTestObject(fName);
		if (testobject != null)
		{
			//create and fill namemap
			File namemapfile = new File(testobject.getDatabaseFolder().getAbsolutePath(), 
					"namemap.dat");
			fNameMap = new IDBNameMapImpl(namemapfile);
			
			for (IFObject i : fParameter)
			{
				((IFObjectImpl)i).createNamemapEntry(fNameMap);
			}
			
			for (IFObject i : fGlobals)
			{
				((IFObjectImpl)i).createNamemapEntry(fNameMap);
			}
			
			for (IFObject i : fExternals)
			{
				((IFObjectImpl)i).createNamemapEntry(fNameMap);
			}
			
			// The return has an empty name, so it briefly takes the function name to get an entry
			// keyed by it, and is then reset.
			fReturn.setName(getName());
			fReturn.createNamemapEntry(fNameMap);
			fReturn.setName("");
			
			for (IFDefine i : fDatabase.getDefines().values())
			{
				fNameMap.put(i.getName(), i.getId());
			}
			
			for (IDBFunctionList list : new IDBFunctionList[] {fKnownFunctions,fExternalFunctions})
			{
				for (IDBFunction function : list)
				{
					// Only callees stubbed as normal stubs contribute their structure parameters
					// and their return to the map.
					if (getStubUsage(function).isNormalStub())
					{
						if (function instanceof IDBFunctionImpl)
						{
							IDBFunctionImpl function_impl = (IDBFunctionImpl)function;
							
							for (IFObject if_object : function_impl.fParameter)
							{
								if (if_object instanceof IFStructure)
								{
									((IFObjectImpl)if_object).createNamemapEntry(fNameMap);
								}
							}
							
							function_impl.fReturn.setName(function_impl.getName());
							function_impl.fReturn.createNamemapEntry(fNameMap);
							function_impl.fReturn.setName("");
						}
					}
				}
			}
		}
		return fNameMap;
	}
	
	
	protected StubInfo getStubInfo(Integer id)
	{
		return fStubInformation.get(id);
	}


	/**
	 * When the callee cannot be an advanced stub, downgrades its usage. The module usage goes from
	 * ADVANCED_MOD to NORMAL_MOD. In the stub info, ADVANCED_MOD becomes NORMAL_MOD, and
	 * ADVANCED_TOBJ becomes NORMAL_MOD if the callee's module usage is now NORMAL_MOD and
	 * NORMAL_TOBJ otherwise.
	 */
	public void fixAdvancedStub(IDBFunction callee)
	{
		if (!callee.validAdvancedStub())
		{
			if (callee.getModuleStubUsage() == IFStubUsage.ADVANCED_MOD)
			{
				callee.setModuleStubUsage(IFStubUsage.NORMAL_MOD);
			}
		
			if (getStubUsage(callee).isAdvancedStub())
			{
				StubInfo info = getStubInfo(callee.getId());
				if (info.usage == IFStubUsage.ADVANCED_TOBJ)
				{
					if (callee.getModuleStubUsage() == IFStubUsage.NORMAL_MOD)
					{
						info.usage = IFStubUsage.NORMAL_MOD; 
					}
					else
					{
						info.usage = IFStubUsage.NORMAL_TOBJ;
					}
				}
				else if (info.usage == IFStubUsage.ADVANCED_MOD)
				{
					info.usage = IFStubUsage.NORMAL_MOD;
				}
			}
		}
	}
	

	
	
	/**
	 * Takes source, modifiers, hidden flag and scope from the comparison result and merges each
	 * compared object. Name and id are kept.
	 */
	public void merge(IDBCmpFunctionImpl function)
	{
		fSource = function.getSource();
		fModifier = function.getModifier();
		fHidden = function.isHidden();

		fScope = function.getScope();
		
		CompareIFObjects.mergeObject((IFCmpObject)function.getReturn());
		
		for (IFObject object : function.getParameter())
		{
			CompareIFObjects.mergeObject((IFCmpObject)object);
		}
		
		for (IFObject object : function.getGlobals())
		{
			CompareIFObjects.mergeObject((IFCmpObject)object);
		}
		
		for (IFObject object : function.getExternals())
		{
			CompareIFObjects.mergeObject((IFCmpObject)object);
		}
		
		for (IFObject object : function.getHILSignals())
		{
			CompareIFObjects.mergeObject((IFCmpObject)object);
		}
		
		//called functions
		ArrayList<IDBFunction> called = new ArrayList<IDBFunction>();
		called.addAll(function.getKnownFunctions());
		called.addAll(function.getExternalFunctions());
		IDBCmpFunction thatF = null;
		IDBFunction thisF = null;
		// Each compared callee maps to its counterpart here through getAssigned; the direct-call
		// and genuine flags are copied only when both sides have stub info.
		for (IDBFunction f: called)
		{
			thatF = (IDBCmpFunction)f;
			thisF = thatF.getAssigned();
			StubInfo thisSI = fStubInformation.get(thisF.getId());
			StubInfo thatSI = function.getStubInfo(thatF.getId());
			if ( (thisSI != null) && (thatSI != null))
			{
				thisSI.directcall = thatSI.directcall;
				thisSI.genuine = thatSI.genuine;
			}
		}
	}
	
	
	/**
	 * Writes the compact function element and leaves out attributes at their defaults. "cmp" is
	 * the enum ordinal, so reordering IDBCmpState constants changes the stored values. An OBSOLETE
	 * entry stops after identity and comparison attributes.
	 */
	protected Element toMIDBElement(Document doc)
	{
		Element element = doc.createElement("func");
		element.setAttribute("nam", fName);
		element.setAttribute("id", Integer.toString(fId));
		element.setAttribute("scp", IFScope.toInt(this).toString());
		element.setAttribute("src", Integer.toString(fSource));
		if (fStubUsage != IFStubUsage.NONE_MOD)
		{
			element.setAttribute("use", fStubUsage.toInt().toString());
		}
		
		if ( (fCmpState != IDBCmpState.CURRENT) 
				&& (fCmpState != IDBCmpState.HIDDEN_STATE_CHANGED))
		{
			element.setAttribute("cmp", Integer.toString(fCmpState.ordinal()));
			if ( (fCmpState != IDBCmpState.NEW ) && (fCmpId != null) )
			{
				element.setAttribute("cid", fCmpId.toString());
			}
			
			if (fCmpState == IDBCmpState.OBSOLETE)
			{
				return element;
			}
		}
		
		
		if (fModifier != 0)
		{
			element.setAttribute("tmd", IFObjectImpl.long2uint64String(fModifier));
		}
		if (fHidden == true)
		{
			element.setAttribute("hid", "1");
		}
		if (fComplete == false)
		{
			element.setAttribute("cpl", "0");
		}
		if (fEmpty == true)
		{
			element.setAttribute("empty", "1");
		}
		
		return element;
	}
	
	
	/**
	 * Writes the full interface and, as a side effect, marks it complete. When testobject is
	 * given, only callees and variables that the test object also lists by id are written.
	 */
	protected Element toXMLElement(Document doc, IDBFunctionImpl testobject)
	{
		fComplete = true;
		
		//function
		Element root = doc.createElement("func");
		root.setAttribute("nam", fName);
		root.setAttribute("id", Integer.toString(fId));
		
		//return
		if (fReturn != null)
		{
			Element varelement = fReturn.variableToXMLElement(doc, 
					"ret", true, true, 0);
			if (varelement != null)
			{
				root.appendChild(varelement);
			}
		}
		
		//parameter
		if (fParameter.size() != 0)
		{
			Element element = doc.createElement("parms");
			root.appendChild(element);
			
			for (IFObject parameter : fParameter)
			{
				Element varelement = ((IFObjectImpl)parameter).variableToXMLElement(doc, 
						"parm", true, true, 0);
				if (varelement != null)
				{
					element.appendChild(varelement);
				}
			}
		}
		
		// called functions
		if ( (fExternalFunctions.size() != 0) || (fKnownFunctions.size() != 0) )
		{
			Element element = doc.createElement("calls");
			root.appendChild(element);
			
			// The calls are written from the stub info map, not from the function lists the
			// condition above checks.
			for (StubInfo stub : fStubInformation.values())
			{
				if (testobject != null)
				{
					//filter
					int id  = stub.callee.getId();
					if ( (null == testobject.getKnownFunctions().findId(id)) &&
						(null == testobject.getExternalFunctions().findId(id)) )
					{
						continue;
					}
				}
				
				element.appendChild(stub.toXMLElement(doc));
			}
		}
		
		// globals, external and HILSignals
		if ( (fGlobals.size() != 0) || (fExternals.size() != 0) || (fHILSignals.size() != 0) )
		{
			Element element = doc.createElement("vars");
			root.appendChild(element);
			
			for (IFObjectListImpl variables : new IFObjectListImpl[] { fGlobals, fExternals, fHILSignals })
			{
				for (IFObject variable : variables)
				{
					if (testobject != null)
					{
						IFObjectList list;
						switch(variable.getScope())
						{
							case EXTERN:
								list = testobject.getExternals();
								break;
							case SIGNAL:
								list = testobject.getHILSignals();
								break;
							default:
								list = testobject.getGlobals();
						}
						if (list.findId(variable.getId()) == null)
						{
							continue;
						}
					}
					
					Element varelement = ((IFObjectImpl)variable).variableToXMLElement(doc, 
							"var", false, true, 0);
					if (varelement != null)
					{
						element.appendChild(varelement);
					}
				}
			}
		}
		
		//plots
		if (fPlotList != null)
		{
			Element element = doc.createElement("plots");
			root.appendChild(element);
			for (Plot plot : fPlotList)
			{
				List<PlotParameter> ppl = plot.getParameter();
				ListIterator<PlotParameter> ppi = ppl.listIterator();
				// Plot parameters whose object is neither IN nor OUT are removed through the
				// plot's parameter list before writing, and plots left without parameters are
				// skipped.
				while (ppi.hasNext())
				{
					PlotParameterImpl pp = (PlotParameterImpl)ppi.next();
					if (!pp.getIFObject().getPassing().isIN_Or_OUT())
					{
						ppi.remove();
					}
				}
				if (!ppl.isEmpty())
				{
					element.appendChild(((PlotImpl)plot).toXMLElement(doc));							
				}
			}
		}
		
		return root;
	}
	
	
	@Override
	public List<Plot> getPlots()
	{
		// With no plots created, an immutable empty list is returned.
		if (fPlotList == null)
		{
			return Collections.emptyList();
		}
		return fPlotList;
	}
	
	
	/**
	 * Keeps fLastPlotId at the maximum so created plots do not reuse loaded ids; for example,
	 * after loading plots 3 and 7, createPlot assigns 8.
	 */
	public void addPlot(PlotImpl plot)
	{
		if (fPlotList == null)
		{
			fPlotList = new ArrayList<Plot>();
		}
		fPlotList.add(plot);
		fLastPlotId = Math.max(fLastPlotId, plot.getId());
	}
	
	
	@Override
	public Plot getPlot(String title)
	{
		if (fPlotList != null)
		{
			for (Plot plot : fPlotList)
			{
				// title must not be null; the first plot with an equal title wins.
				if (title.equals(plot.getTitle()))
				{
					return plot;
				}
			}
		}
		return null;
	}
	
	
	@Override
	public Plot createPlot(String title, PlotMode mode, boolean useInReport)
	{
		fLastPlotId++;
		Plot plot = new PlotImpl(title, mode, useInReport, fLastPlotId);
		if (fPlotList == null)
		{
			fPlotList = new ArrayList<Plot>();
		}
		fPlotList.add(plot);
		return plot;
	}
	
	
	@Override
	public void deletePlot(Plot plot)
	{
		if (fPlotList != null)
		{
			fPlotList.remove(plot);
		}
	}
	
	
	/**
	 * Replaces any existing entry for the same callee id. The StubInfo constructor may replace the
	 * given usage with the callee's module usage.
	 */
	public StubInfo addStubInfo(IDBFunction callee, IFStubUsage stubusage, boolean directcall, boolean genuine)
	{
		StubInfo info = new StubInfo(callee, stubusage, directcall, genuine);
		fStubInformation.put(callee.getId(), info);
		
		return info;
	}
	
	
	/**
	 * Falls back to the callee's module usage when this function has no stub info for it.
	 */
	@Override
	public IFStubUsage getStubUsage(IDBFunction function)
	{
		StubInfo info = fStubInformation.get(function.getId());
		if (info != null)
		{
			return info.usage;
		}
		else
		{
			return function.getModuleStubUsage();
		}
	}


	/**
	 * Re-syncs entries that are not test-object specific with the callee's current module usage,
	 * going through setStubUsage so stub variables and call-ref passing follow.
	 */
	protected void updateGlobalStubSettings()
	{
		for (StubInfo info : fStubInformation.values())
		{
			if (!info.usage.isTestobjectSpecific())
			{
				if (info.callee.getModuleStubUsage() != info.usage)
				{
					setStubUsage(info.callee, info.callee.getModuleStubUsage());
				}
			}
		}
	}
	

	@Override
	public boolean isGenuineCalled(IDBFunction function)
	{
		StubInfo info = fStubInformation.get(function.getId());
		if (info != null)
		{
			return info.genuine;
		}
		else
		{
			return false;
		}
	}


	@Override
	public boolean isDirectCalled(IDBFunction function)
	{
		StubInfo info = fStubInformation.get(function.getId());
		if (info != null)
		{
			return info.directcall;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Order matters. Old advanced variables are removed while info.usage still holds the old
	 * value, because getAdvancedStubVariables checks that value. New ones are added only after it
	 * has changed. Without stub info, getAdvancedStubVariables gives null, so only the module
	 * usage of an EXTERN callee can change.
	 */
	@Override
	public void setStubUsage(IDBFunction function, IFStubUsage usage)
	{
		StubInfo info = fStubInformation.get(function.getId());
		IFStubUsage old_usage = (info != null) ? info.usage : function.getModuleStubUsage();
		boolean testobject = usage.isTestobjectSpecific();
		
		//remove stub variables
		if (!usage.isAdvancedStub() 
				&& old_usage.isAdvancedStub()
					&& AdvancedStubVariablesLoaded())
		{
			removeAdvancedFromGlobal((IFObjectListImpl)getAdvancedStubVariables(function));
		}
				
		if ((info == null) && (function.getScope() == IFScope.EXTERN) && (!testobject))
		{
			((IDBFunctionImpl)function).setModuleStubUsage(usage);
		}
		else if (info != null)
		{
			info.usage = usage;

			if (!testobject)
			{
				((IDBFunctionImpl)function).setModuleStubUsage(usage);
			}
			//add stub variables
			if (usage.isAdvancedStub())
			{
				info.createStubVariables();
			}
			else
			{
				info.stubVariables = null;
			}
		}
				
		//add stub variables
		if (usage.isAdvancedStub() 
				&& !old_usage.isAdvancedStub() 
					&& AdvancedStubVariablesLoaded())
		{
			addAdvancedToGlobal((IFObjectListImpl)getAdvancedStubVariables(function));
		}
		
		// Stubbing a known function changes which functions getUsedKnownFunctions follows, so
		// call-ref passing is recomputed.
		if (function.getScope() != IFScope.EXTERN)
		{
			updateCallrefPassing();
		}
	}
	
	
	/**
	 * Returns null when the callee has no stub info or is not an advanced stub; otherwise it
	 * returns the cached list created on first use.
	 */
	@Override
	public IFObjectList getAdvancedStubVariables(IDBFunction function)
	{
		IFObjectListImpl variables = null;
		
		StubInfo info = fStubInformation.get(function.getId());
		if ((info != null) && info.usage.isAdvancedStub())
		{
			variables = info.createStubVariables();
		}
		
		return variables;
	}


	private void addAdvancedToGlobal(IFObjectListImpl vars)	
	{
		if (vars != null)
		{
			fGlobals.addAll(vars);
		}
	}
	
	
	private void removeAdvancedFromGlobal(IFObjectListImpl vars)
	{
		if (vars != null)
		{
			for (IFObject var : vars)
			{
				fGlobals.remove(var);
			}
		}
	}
	
	
	/**
	 * Appends the stub variables of each advanced-stubbed callee to fGlobals and sets the flag
	 * that setStubUsage and doMoveCalledFunction check before adding more.
	 */
	public void loadAdvancedStubVariables()
	{
		for (IDBFunctionListImpl functions : new IDBFunctionListImpl[] {fExternalFunctions,
				fKnownFunctions })
		{
			for (IDBFunction function : functions)
			{
				if (getStubUsage(function).isAdvancedStub())
				{
					addAdvancedToGlobal((IFObjectListImpl)getAdvancedStubVariables(function));
				}
			}
		}
		
		fLoaded |= ADV_STUB_VARS_LOADED;
	}
	
	
	protected void removeAdvancedStubVariables()
	{
		// Matches are collected first because removing from fGlobals while iterating it would
		// disturb the loop.
		IFObjectListImpl temp = new IFObjectListImpl();
		for (IFObject var : fGlobals)
		{
			if (var.isAdvancedStubVariable())
			{
				temp.add(var);
			}
		}
		removeAdvancedFromGlobal(temp);
		
		fLoaded &= ~ADV_STUB_VARS_LOADED;
	}
	
	
	/**
	 * A global or external with no call refs is always used. One with call refs is used only when
	 * some referencing function id is reachable and unstubbed. For example, with refs {12} and
	 * function 12 stubbed in a normal test, the variable becomes a call-ref with IRRELEVANT
	 * passing. When it is used again, passing is reset only if it is still IRRELEVANT, so manual
	 * changes survive.
	 */
	@Override
	public void updateCallrefPassing()
	{
		Map<Integer,IDBFunction> usedknown_functions = new HashMap<Integer,IDBFunction>();
		getUsedKnownFunctions(this, usedknown_functions);
		
		ArrayList<IFObject> variables = new ArrayList<IFObject>();
		variables.addAll(fGlobals);
		variables.addAll(fExternals);
		
		for (IFObject v : variables)
		{
			IFObjectImpl var = (IFObjectImpl)v;
			boolean used = false;
			Set<Integer> callrefs = var.getCallRefs(); 
			
			if ((callrefs == null) || (callrefs.isEmpty()))
			{
				used = true;
			}
			else
			{
				for (Integer id : callrefs)
				{
					if (usedknown_functions.get(id) != null)
					{
						used = true;
						break;
					}
				}
			}
			
			if ((used) && (var.isCallRef()))
			{
				var.setIsCallRef(false);
				if (var.getPassing() == IFPass.IRRELEVANT)
				{
					var.resetPassing();
				}
			}
			else if ((!used) && (!var.isCallRef()))
			{
				var.setIsCallRef(true);
				var.updatePassing(IFPass.IRRELEVANT);
			}
		}
	}
	
	
	public String toString()
	{
		return getName();
	}
	
	
	/**
	 * Stub settings for one callee of the outer function. advVarTable holds stored passing entries
	 * waiting to be applied to stub variables, or a snapshot of the current ones while writing
	 * XML.
	 */
	public class StubInfo
	{
		private IDBFunction callee;
		private IFStubUsage usage;
		private boolean directcall;
		private boolean genuine;
		private IFObjectListImpl stubVariables;
		private ArrayList<AdvStubVariable> advVarTable;
		
		public StubInfo(IDBFunction callee, IFStubUsage usage, boolean directcall, boolean genuine)
		{	
			this.callee = callee;
			this.usage = usage;
			this.directcall = directcall;
			this.genuine = genuine;
			stubVariables = null;
			advVarTable = null;
			// Unless the usage is test-object specific, the callee's module usage overrides the
			// given value, so module-level settings follow the callee.
			if (!this.usage.isTestobjectSpecific())
			{
				this.usage = callee.getModuleStubUsage();
			}
		}
		

		public IDBFunction getCallee() 
		{
			return callee;
		}
		
		
		/**
		 * Rebuilds the table from the current stub variables and every nested element.
		 */
		private void createPassingTable()
		{
			if (stubVariables != null)
			{
				advVarTable = new ArrayList<AdvStubVariable>();
				for (IFObject object : stubVariables)
				{
					createPassingEntry(object);
				}
			}
		}
		
		
		public void addAdvStubVar(AdvStubVariable advStubVar)
		{
			if (advVarTable == null)
			{
				advVarTable = new ArrayList<AdvStubVariable>();
			}
			advVarTable.add(advStubVar);
		}
		
		
		/**
		 * Depth-first, parent before children, through structure members, pointer targets and
		 * array element types, so ids match what findId can locate on reload.
		 */
		private void createPassingEntry(IFObject object)
		{
			AdvStubVariable asv = new AdvStubVariable(object.getId(), object.getPassing());
			asv.setVectorsize(object.getAdvancedStubVariableVectorSize());
			asv.setUseInReport(object.useInReport());
			asv.setDataFormat(object.getDataFormat());
			advVarTable.add(asv);
			
			if (object.isStructure())
			{
				for (IFObject child :((IFStructureImpl)object).getChildren())
				{
					createPassingEntry(child);
				}
			}
			else 
			{	
				if (object.getType().isPointer())
				{
					createPassingEntry(((IFPointerBaseImpl)object).getTarget());
				}
				else if (object.getType() == IFType.ARRAY)
				{
					createPassingEntry(((IFArrayImpl)object).getArrayType());
				}
			}
		}
		
		
		private Element toXMLElement(Document doc)
		{
			Element element = doc.createElement("call");
			
			element.setAttribute("id", Integer.toString(callee.getId()));
			// The usage value carries the direct-call and not-genuine flags OR'ed into it.
			int i_usage = usage.toInt();
			if (directcall)
			{
				i_usage |= IFStubUsage.IDB_STUB_STUBFLAG_DIRECTCALL;
			}
			if (!genuine)
			{
				i_usage |= IFStubUsage.IDB_STUB_STUBFLAG_NOTGENUINE;
			}
			element.setAttribute("use", Integer.toString(i_usage));
			
			if (usage.isAdvancedStub())
			{
				// With stub variables present, their current settings are written. Otherwise any
				// entries still waiting to be applied are written back unchanged.
				if (stubVariables != null)
				{
					createPassingTable();
				}
				if (advVarTable != null)
				{
					for (int i = 0; i < advVarTable.size(); i++)
					{
						AdvStubVariable advVar = advVarTable.get(i);
						
						//advanced variable passing
						Element advVarElement = doc.createElement("advvar");
						element.appendChild(advVarElement);
						advVarElement.setAttribute("id", Integer.toString(advVar.getId()));
						advVarElement.setAttribute("pas", Integer.toString(advVar.getPassing().toInt()));
						if (advVar.getVectorsize() > 0)
						{
							advVarElement.setAttribute("vs", Integer.toString(advVar.getVectorsize()));
						}
						if (!advVar.useInReport())
						{
							advVarElement.setAttribute("uir", "0");
						}
						if (advVar.getDataFormat() != IFDataFormat.DECIMAL)
						{
							advVarElement.setAttribute("df", advVar.getDataFormat().toString());
						}
					}
					// The snapshot is dropped after writing so it is not later taken for pending
					// loaded entries.
					if (stubVariables != null)
					{
						advVarTable = null;
					}
				}
			}
			
			// Show-variables and component flags are stored only for non-EXTERN callees and only
			// when they differ from the defaults.
			if (callee.getScope() != IFScope.EXTERN)
			{
				if (callee.showVariables() == true)
				{
					element.setAttribute("sv", "1");
				}
				if (callee.useAsComponentFunction() != true)
				{
					element.setAttribute("comp", "0");
				}
			}
			
			return element;
		}
		

		/**
		 * Built once and cached, return first and then parameters; VOID objects produce no
		 * variable.
		 */
		private IFObjectListImpl createStubVariables()
		{
			if (stubVariables == null)
			{
				stubVariables = new IFObjectListImpl();
				
				//Return
				if (callee.getReturn() != null)
				{
					IFObject object = createStubVariable(callee.getReturn(), callee.getName());
					if (object != null)
					{
						stubVariables.add(object);
					}
				}

				// Parameters
				for (IFObject o : callee.getParameter())
				{
					IFObject object = createStubVariable(o, callee.getName());
					if (object != null)
					{
						stubVariables.add(object);
					}
				}
			}
			
			return stubVariables;
		}

		
		/**
		 * Clones the object in its own database and marks it as an advanced stub variable. Arrays
		 * lose their pointer use, and unknown dimensions get size 0. The name becomes
		 * callee(param), for example "f(x)" for parameter x of f, or "f()" for the return.
		 */
		private IFObject createStubVariable(IFObject object, String functionname)
		{
			IFObjectImpl result = null;
			if (object.getType() != IFType.VOID)
			{
				result = (IFObjectImpl)object.clone(object.getParentDB(), null, null, null);
				result.setAdvancedStubVariable();

				// for Array parameters remove the pointer bit
				// and set unknown size to 0
				if (result instanceof IFArrayImpl)
				{
					IFArrayImpl array = (IFArrayImpl)result;
					if (array.useAsPointer())
					{
						array.setUseAsPointer(false);
					}
					
					// set dimension size = 0 for unknown dimension
					for (IFObject dim : array.getDimensions())
					{
						IFArrayDimensionImpl dimpl = (IFArrayDimensionImpl)dim;
						if (!dimpl.isSizeKnown())
						{
							dimpl.setSize(0);
						}
					}
				}

				String name = functionname + "("
						+ ((result.getScope() == IFScope.RETURN) ? "" : result.getName())
						+ ")";

				result.setName(name);

				setAdvancedStubPassing(result);
			}

			return result;
		}
		
		
		/**
		 * Defaults are set first and then overridden by matching stored entries. Each matched
		 * entry is removed, and i is stepped back so the next entry is not skipped. The table is
		 * dropped once all entries are consumed.
		 */
		private void setAdvancedStubPassing(IFObjectImpl object)
		{
			setDefaultAdvancedStubPassing(object);
			
			if (advVarTable != null)
			{
				for (int i = 0; i < advVarTable.size(); i++)
				{
					AdvStubVariable advVar = advVarTable.get(i);
					IFObject o = object.findId(advVar.getId(), true);
					if (o != null)
					{
						((IFObjectImpl)o).setPassing(advVar.getPassing());
						o.setAdvancedStubVariableVectorSize(advVar.getVectorsize());
						o.setUseInReport(advVar.useInReport());
						o.setDataFormat(advVar.getDataFormat());
						advVarTable.remove(i);
						i--;
					}
				}
				if (advVarTable.size() == 0)
				{
					advVarTable = null;
				}
			}
		}
		
		
		/**
		 * Valid parameters get OUT, except pointers whose final target is not VOID, which get IN.
		 * Valid non-parameters, such as the return, get IN, and invalid objects get IRRELEVANT.
		 * The same rule then applies to array element types, final pointer targets and structure
		 * members.
		 */
		private void setDefaultAdvancedStubPassing(IFObjectImpl object)
		{
			if (object.validAdvancedStubVariable() )
			{
				if (object.getScope() == IFScope.PARAMETER)
				{
					if ( (object.getType() == IFType.POINTER) && 
							(((IFPointerImpl)object).getFinalTarget().getType() != IFType.VOID) )
					{
						object.setPassing(IFPass.IN);
						object.setInitialPassing(IFPass.IN);
					}
					else
					{
						object.setPassing(IFPass.OUT);
						object.setInitialPassing(IFPass.OUT);
					}
				}
				else
				{
					object.setPassing(IFPass.IN);
					object.setInitialPassing(IFPass.IN);
				}
			}
			else
			{
				object.setPassing(IFPass.IRRELEVANT);
				object.setInitialPassing(IFPass.IRRELEVANT);
			}

			
			// array
			if (object instanceof IFArrayImpl)
			{
				setDefaultAdvancedStubPassing((IFObjectImpl)((IFArrayImpl)object).getArrayType());
			}
			
			// pointer
			if (object instanceof IFPointerImpl)
			{
				setDefaultAdvancedStubPassing((IFObjectImpl)((IFPointerImpl)object).getFinalTarget());
			}
			
			// structures/unions
			if (object.isStructure())
			{
				for (IFObject child :((IFStructureImpl)object).getChildren())
				{
					setDefaultAdvancedStubPassing((IFObjectImpl)child);
				}
			}
		}
	}	
	
	

	/**
	 * Map from callee id to stub info.
	 */
	@SuppressWarnings("serial")
	private class StubInfoList extends HashMap<Integer, StubInfo>
	{}
}
