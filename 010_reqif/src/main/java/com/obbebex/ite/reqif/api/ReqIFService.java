/*
 * Checks whether a file is supported and creates import, export and re-export jobs, each bound to
 * the given project.
 */
package com.obbebex.ite.reqif.api;

import com.obbebex.ite.model.project.api.Project;

import java.io.File;

public interface ReqIFService {

	boolean isFileSupported(File file);

	ReqIFImportJob createImportJob(Project project);

	ReqIFExportJob createExportJob(Project project);

	ReqIFReExportJob createReExportJob(Project project);

}
