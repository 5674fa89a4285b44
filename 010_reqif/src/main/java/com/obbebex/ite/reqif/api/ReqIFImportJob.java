/*
 * Declares an import job that reads a file under a progress monitor, holds a mapping for each
 * source field and a mapping for each document, and reports each as complete or not. The field
 * mapping can be saved to and restored from a String, and the import itself returns an IStatus.
 */
package com.obbebex.ite.reqif.api;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ReqIFImportJob {

	IStatus readFile(File file, IProgressMonitor monitor) throws IOException;

	List<? extends FieldDefinition> getFieldMapping();

	FieldDefinition getFieldMapping(String fieldName);

	boolean isFieldMappingComplete();

	String exportFieldMapping();

	void importFieldMapping(String mapping);

	List<? extends DocumentMapping> getDocumentMapping();

	void findMatchingDocuments();

	boolean isDocumentMappingComplete();

	IStatus tryImportFile(IProgressMonitor monitor);

	IStatus importFile(IProgressMonitor monitor);

}
