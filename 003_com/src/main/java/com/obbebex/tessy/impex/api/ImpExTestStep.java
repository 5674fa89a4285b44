package com.obbebex.tessy.impex.api;

import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;

import java.util.List;
import java.util.Map;

/**
 * Abstraction for a test step and uniform interface for Exporter and Importer 
 * 
 */
public interface ImpExTestStep extends ImpExTestItem, Comparable <ImpExTestStep> {


	/**
	 * @return the TestStep
	 */
	public TestStep getTestStep();

	/**
	 * @return the iVarList
	 */
	public List<TDBInterfaceObject> getInputs();

	/**
	 * @return the oVarList
	 */
	public List<TDBInterfaceObject> getOutputs();
	
	/**
	 * @return the value Map
	 */
	public Map<TDBInterfaceObject, TDBValue> getValues();
	
	/**
	 * @return dynamic value Map
	 */
	public Map<String, TDBDynamic> getDynamicObjects();
	
	
	/**
	 * @param name
	 * @return dynamic object
	 */
	public TDBDynamic getDynamicObject(String name);
	

	/**
	 * @param name
	 * @param dynamicObject
	 */
	public void addDynamicObject(String name, TDBDynamic dynamicObject);

}
