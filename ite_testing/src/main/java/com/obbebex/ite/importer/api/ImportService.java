package com.obbebex.ite.importer.api;

import com.obbebex.ite.model.project.api.Project;

/**
 * Creates jobs that import files into a project.
 */
public interface ImportService
{
    /**
     * Each call gives a new job bound to the given project.
     */
    ImportJob createImportJob(Project project);
}
