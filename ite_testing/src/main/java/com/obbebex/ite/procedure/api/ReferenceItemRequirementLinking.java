package com.obbebex.ite.procedure.api;

import com.obbebex.ite.testdefinition.api.RequirementLinking;

/**
 * The requirement links of a ReferenceItem.
 */
public interface ReferenceItemRequirementLinking extends RequirementLinking
{
}
