package com.obbebex.tessy.impex.api;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.util.Set;

/**
 * Provide import/export relevant data and functionality into package com.obbebex.tessy.impex.api
 * 
 */
public interface ImpExProvider {
	
	/**
	 * Is used to set the conversion between physical and integer values
	 *  
	 */
	public enum Conversion {None, PhysToInt, IntToPhys};
	
	/**
	 * Is used to set if the expected, actual or both values should be used. 
	 * 
	 */
	public enum ExportMode {Expected, Actual, Report};
	
	/**
	 * Is used to set additional import information including in separate columns. 
	 * 
	 */
	enum ImpExInfo {TestVersion, XMLTemplate}; 
	
	/**
	 * Is used to set representation. 
	 * 
	 */
	public enum Representation {Integer, Physical};
	
	/*
     * Initialize, operations on PDB
     */	
	
	/**
	 * Add variable to importer or exporter interface and add variable as input or output
	 * @param variable
	 * @param pass
	 */
	public void addVariable(TDBInterfaceObject variable, IFPass pass);
	
	/**
	 * @return the testobject of the import or export operation
	 */
	public TDBTestobject getTestObject();
	
	
	/*
	 * Operations on PDB
	 */
	
	/**
	 * @return TestCase
	 */
	public TestCase addTestCase();
	
	/**
	 * @param testCase
	 */
	public void saveTestCase(ImportTestCase testCase);
	
	/*
	 * Messaging
	 */

	/**
	 * Output String message to user
	 * 
	 * @param message
	 */
	public void sendMessage(String message);
	
	/**
	 * Set an additional information value
	 * @param info
	 * @param value
	 */
	public void addInfo(ImpExInfo info, String value);
	
	/**
	 *  if a fatal error occurs, abort process
	 * @param key as id of error message
	 * 
	 */
	public void abort(String key);
	
	/**
	 * if a fatal error occurs, abort process
	 * @param throwable
	 * @param key as id of error message
	 * 
	 */
	public void abort(Throwable throwable, String key);
	
	/**
	 * Print stack trace
	 * @param throwable
	 */
	public void stackTrace(Throwable throwable);
	
	
	/*
	 * TestItem Filter
	 */
	
	/**
	 * Get testitem ids on testobject
	 * @return Set<Long> with testitem IDs
	 */
	public Set<Long> getTestItemIds();
	
	/*
	 * Getter
	 * 
	 */
	
	/**
	 * get the Conversion-option of the export 
	 * @return
	 */
	public Conversion getConversion();

	/**
	 * @return the type conversion class
	 */
	public TDBConverter getConverter();
	
	/*
	 * Getter import
	 * 
	 */
	
	/**
	 * get the ExportMode(Expected, Actual, Report) of the import 
	 * @return
	 */
	public ExportMode getExportMode();
	
	/**
	 * Returns true if the import should be executed as ASAP
	 * @return
	 */
	public boolean isASAP();
	
	/**
	 * Returns true if the import should be executed as component test
	 * @return
	 */
	public boolean isComponentTest();
	
	/**
	 * checks if test cases should be appended in PDB
	 * @return true if yes, false if no
	 */
	public boolean appendTestCases();
	
	/**
	 * checks if testobject should be overridden with passing values
	 * @return
	 */
	public boolean getUpdatePassing();
	
	/**
	 * @return IDBFunction the root for import/export operation
	 */
	public IDBFunction getInterfaceFunction();
	
	/**
	 * Create a dummy stubfunction for linking a stub with body
	 * @param name
	 * @return IDBFunction stubfunction
	 */
	public IDBFunction createStubfunction(String name, IFStubUsage stubUsage);	
	
	/**
	 * Save added stubfunction changes
	 */
	public void commitInterfaceDatabase();
	
	/**
	 * Updates the passdirection on all previous selected variables
	 */	
	public void updatePassdirection();

}
