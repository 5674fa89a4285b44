package com.obbebex.tessy.impex.api;

import java.io.File;

/**
 * Import handler - uniform interface for importers
 * 
 */
public interface ImpExImportHandler {

	/**
	 * saves all data to embedded database
	 */
	public void importData();
	
	/**
	 * write runnables to the given file
	 * 
	 * @param xmlfile
	 */
	public void writeRunnables(File xmlfile); 
}
