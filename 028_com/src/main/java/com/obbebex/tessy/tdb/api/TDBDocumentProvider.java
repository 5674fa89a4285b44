package com.obbebex.tessy.tdb.api;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Writes and reads test documentation files, limited to the sections chosen with setSections.
 */
public interface TDBDocumentProvider
{
////////////////////////////////////////////////////////////////////////////////
// Enums for Document Creation
////////////////////////////////////////////////////////////////////////////////
	public enum Section
	{
		DECLARATIONS_DEFINITIONS,	// Declaration and Definition section
		STUBFUNCTIONS,				// Stubfunctions
		TESTDATA,					// Testcases / Steps
		PROLOG_EPIPOLOG,			// Prolog and Epilog functions
		CALLTRACE,					// Calltrace
	};
	
	/**
	 * Only the sections in this set are written to the document.
	 */
	public void setSections(Set<Section> sections);
	
	/**
	 * Writing can fail with IOException; reading declares no checked exception.
	 */
	public void writeDocument(File documentation_file) throws IOException;
	
	public void readDocument(File documentation_file);
	
	public List<TDBStubCode> getStubCodeList();
	
	/**
	 * Generates the user code.
	 */
	public void createUsercode();
}
