package com.obbebex.ite.testdefinition.api;

/**
 * The requirement links of a TestDefinition.
 */
public interface TestDefinitionRequirementLinking extends RequirementLinking
{
}
