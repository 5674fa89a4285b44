package com.obbebex.tessy.impex.api;

/**
 * Export handler - uniform interface for exporters
 *   
 */
public interface ImpExExportHandler {

	/**
	 * extracts data from embedded database 
	 * @param testcaseToExport, in case of single testcase export
	 */
	public void exportData(String testcaseToExport);
	
	
}
