/*
 * Declares a job with the same file reading, field mapping and document mapping members as the
 * import job. It has no tryImportFile, and it adds exportFile, which writes to a given File and
 * may throw IOException.
 */
package com.obbebex.ite.reqif.api;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ReqIFReExportJob {
	IStatus readFile(File file, IProgressMonitor monitor) throws IOException;

	List<? extends FieldDefinition> getFieldMapping();

	FieldDefinition getFieldMapping(String fieldName);

	boolean isFieldMappingComplete();

	String exportFieldMapping();

	void importFieldMapping(String mapping);

	List<? extends DocumentMapping> getDocumentMapping();

	void findMatchingDocuments();

	boolean isDocumentMappingComplete();

	IStatus importFile(IProgressMonitor monitor);

	IStatus exportFile(File file, IProgressMonitor monitor) throws IOException;

}
