/*
 * Declares the interface database of one module: function lists (external, known, test objects,
 * removed), globals and externals, defines, enum and struct lists, alias names and an XML report.
 * The factories here cast it to IDBDatabaseImpl and use it for loading test objects, assigning
 * compare databases and creating or changing globals.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.model.common.api.Module;

import java.security.InvalidParameterException;
import java.util.Set;
import java.util.UUID;

public interface IDBDatabase extends IDBParent {

	/**
	 * The compare factory treats more than one id as ambiguous when assigning a module to itself.
	 */
	public Set<UUID> getReuseUUIDs();
	public void loadAllTestObjects(boolean hidePrivateFunctions) throws Exception ;
	/**
	 * IDBDatabaseFactory passes true for the flag, while the compare factory passes false for both
	 * sides.
	 */
	public IDBFunction loadTestobject(String name, boolean loadAdvancedStubVariables) throws Exception;
	public int getVersion();
	public UUID getUUID();
	
	public Module getModule();
	
	public IDBFunctionList getExternalFunctions();
	public IDBFunctionList getKnownFunctions();
	public IDBFunctionList getTestobjects();
	public IDBFunctionList getRemovedFunctions();
	public IFObjectList getGlobals();
	public IFObjectList getExternals();
	
	public boolean hasIdentifier(String name);
	public IFObject createGlobal(IDBFunction function,String name,IFType type,IFStructure structure,int flags,int [] dims) throws InvalidParameterException;
	public void changeGlobalVariable(int index,IDBFunction function,String name,IFType type,int [] dims);
	public IFObject createGlobal(IDBFunction function, String name, String typename);
	public void readAliasnames();
	
	public void deleteGlobal(IFObject object);
	public void addGlobal(IFObject object);
	
	public IFDefineList getDefines();
	public IFObjectList getEnumList();
	public IFObjectList getStructList();	
	public void toXMLReport(String fileName,IDBFunction function) throws Exception;
	public String getAliasName(Integer typeNumber, Integer []member);

	public boolean isDuplicateVariable(String varName);
	public boolean hasDuplicateVariables();


}
