package com.obbebex.ite.validationmatrix.impl;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.validationmatrix.api.ValidationMatrix;
import com.obbebex.ite.validationmatrix.api.ValidationMatrixService;

import java.util.Collections;
import java.util.List;

/**
 * Nothing in this platform creates validation matrices, so a project has none.
 */
public class ValidationMatrixServiceImpl implements ValidationMatrixService
{
    public List<? extends ValidationMatrix> getValidationMatrixes(Project project)
    {
        // An immutable empty list, so callers cannot add to it.
        return Collections.emptyList();
    }
}
