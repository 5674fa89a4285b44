/*
 * Declares how a procedure is created for a test definition and how procedures are found: the
 * latest versions for a test definition, and the procedures or reference items linked to a
 * requirement, each lookup taking an allVersions flag.
 */
package com.obbebex.ite.procedure.api;

import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import java.util.List;

/**
 * Creates the procedures of test definitions and finds them again.
 */
public interface ProcedureService
{
    Procedure createProcedure(TestDefinition testDefinition);
    List<? extends Procedure> getLatestProcedureVersions(TestDefinition testDefinition);
    List<? extends Procedure> getLinkedProcedures(Requirement requirement, boolean allVersions);
    List<? extends ReferenceItem> getLinkedReferenceItems(Requirement requirement, boolean allVersions);
}
