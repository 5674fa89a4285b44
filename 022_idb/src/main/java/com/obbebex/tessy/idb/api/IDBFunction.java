/*
 * Describes one function held in an IDBDatabase: its scope and source, its interface objects
 * grouped by role (return value, parameters, used and unused globals and externals, signals), the
 * functions it calls with a stub usage per callee, and its plots. Through IDBObject it offers id,
 * name and declaration text, and through IDBParent a database, function and name map. Objects can
 * be read one category at a time or all together through getAllObjects, which takes an int of
 * flags. The return value, parameters and plots each have a create and a delete method.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.UUID;

public interface IDBFunction extends IDBObject, IDBParent {
	/**
	 * Category bits, one bit each. The used groups sit in the low byte, so ALL_USED (0xFF) covers
	 * PARAMETER through SIGNALS. The unused groups sit in 0xF00, so ALL_UNUSED covers
	 * UNUSED_GLOBALS and UNUSED_EXTERN, and the two masks never overlap.
	 */
	public static final int PARAMETER = 0x01;
	public static final int RETURN = 0x02;
	public static final int USED_GLOBALS = 0x04;
	public static final int USED_EXTERN = 0x08;
	public static final int SIGNALS = 0x10;
	public static final int UNUSED_GLOBALS = 0x100;
	public static final int UNUSED_EXTERN = 0x200;
	public static final int ALL_USED = 0xFF;
	public static final int ALL_UNUSED = 0xF00;
	/**
	 * 0xFFFFFFFF is -1 as an int, with every bit set, so it includes both ALL_USED and ALL_UNUSED.
	 */
	public static final int ALL = 0xFFFFFFFF;
	public static final String SCENARIOS_NAME = "Scenarios";

	public IDBDatabase getIDBDatabase();

	public IFScope getScope();

	public int getSource();

	public boolean isInterfaceComplete();

	public boolean isInterfaceEmpty();

	/* cmp specialties start */

	public IDBCmpState getCmpState();

	public UUID getCmpId();

	/* cmp specialties end */

	public IFStubUsage getModuleStubUsage();

	public void setModuleStubUsage(IFStubUsage stubUsage);

	public void updateCallrefPassing();

	public void setUseAsComponentFunction(boolean selection);

	public boolean useAsComponentFunction();

	public void setShowVariables(boolean selection);

	public boolean showVariables();

	public IFStubUsage getStubUsage(IDBFunction function);

	public void setStubUsage(IDBFunction function, IFStubUsage usage);

	public boolean isGenuineCalled(IDBFunction function);

	public boolean isDirectCalled(IDBFunction function);

	public boolean validAdvancedStub();

	public IFObjectList getAdvancedStubVariables(IDBFunction func);

	public IDBFunction getCalledFunction(String name);

	public IDBFunctionList getAllCalledFunctions();

	public IFObject findId(int source, int id, boolean lazy);

	public IFObjectList getUsedTypes();

	public IFObject moveVariable(IFObject variable);

	public IFObject removeVariable(IFObject variable);

	public List<IDBObject> moveCalledFunction(IDBFunction function);

	public List<IDBObject> removeCalledFunction(IDBFunction function);

	public boolean isInline();

	public IFObject getReturn();

	public IFObjectList getParameter();

	public IFObjectList getGlobals();

	public IFObjectList getHILSignals();

	public IFObjectList getExternals();

	public IFObjectList getUnusedGlobals();

	public IFObjectList getUnusedExternals();

	public IDBFunctionList getKnownFunctions();

	public IDBFunctionList getExternalFunctions();

	public IDBFunctionList getUnusedKnownFunctions();

	public IDBFunctionList getUnusedExternalFunctions();

	public IFObjectList getAllObjects(int flags);

	/**
	 * InvalidParameterException extends IllegalArgumentException, so it is unchecked and callers
	 * are not forced to catch it despite the throws clause.
	 */
	public IFObject createReturn(IFType type, IFStructure structure, int size, int[] dimension) throws InvalidParameterException;

	public void deleteReturn();

	public boolean isHidden();

	public IFObject createParameter(String name, IFType type, IFStructure structure, int passing, int[] arrayDimension)
			throws InvalidParameterException;

	public void deleteParameter(IFObject param);

	public Plot createPlot(String plotName, PlotMode mode, boolean isUsedForComparison);

	public void deletePlot(Plot plot);

	public List<Plot> getPlots();

	public Plot getPlot(String plotName);

}
