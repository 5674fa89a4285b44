package com.obbebex.ite.importer.impl;

import com.obbebex.ite.importer.api.ImportJob;
import com.obbebex.ite.importer.api.ImportService;
import com.obbebex.ite.model.project.api.Project;

/**
 * Creates jobs that import requirement documents (as written by the requirement export) into a
 * project.
 */
public class ImportServiceImpl implements ImportService
{
    public ImportJob createImportJob(Project project)
    {
        // Jobs share no state: each keeps its own files, roots and progress.
        return new ImportJobImpl(project);
    }
}
