package com.obbebex.ite.validationmatrix.api;

import com.obbebex.ite.model.project.api.Project;
import java.util.List;

/**
 * Lists the validation matrices of a project.
 */
public interface ValidationMatrixService
{
    /**
     * Returns an empty list when the project has none.
     */
    List<? extends ValidationMatrix> getValidationMatrixes(Project project);
}
