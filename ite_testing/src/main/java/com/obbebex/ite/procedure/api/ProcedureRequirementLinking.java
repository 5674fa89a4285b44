package com.obbebex.ite.procedure.api;

import com.obbebex.ite.testdefinition.api.RequirementLinking;

/**
 * The requirement links of a Procedure.
 */
public interface ProcedureRequirementLinking extends RequirementLinking
{
}
