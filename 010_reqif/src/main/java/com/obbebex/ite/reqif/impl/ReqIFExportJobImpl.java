/*
 * Carries the project an export runs on; the constructor enforces that the project is never null.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.reqif.api.ReqIFExportJob;

/**
 * Implementation for {@link ReqIFExportJob}
 */
public class ReqIFExportJobImpl implements ReqIFExportJob
{

    private Project project;

    public ReqIFExportJobImpl(final Project project)
    {
        // A null project is rejected at construction, so getProject never returns null.
        if (project == null)
        {
            throw new IllegalArgumentException("Project is null.");
        }

        this.project = project;
    }

    /**
     * @return the project
     */
    protected Project getProject()
    {
        return project;
    }

}
