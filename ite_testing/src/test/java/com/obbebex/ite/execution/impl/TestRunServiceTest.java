/*
 * Checks the test run service against real projects built in a temporary folder. One test stores a
 * rig test run, restarts through Projects.restart, and finds the run again through objects loaded
 * after the restart. The other links one requirement both to a test definition and to a reference
 * item. It then drives the evaluation through state changes, commit, finish and reopen, checks the
 * latest-evaluation lookups, and deletes the evaluation and creates a new one.
 */
package com.obbebex.ite.execution.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.RequirementEvaluation;
import com.obbebex.ite.execution.api.RequirementEvaluationState;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.execution.api.TestRunService;
import com.obbebex.ite.importer.impl.MessageSupport;
import com.obbebex.ite.importer.impl.requirement.RequirementImportHandlerImpl;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.procedure.impl.ProcedureServiceImpl;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.impl.RequirementDocumentServiceImpl;
import com.obbebex.ite.rig.api.RigExecutionHandler;
import com.obbebex.ite.rig.impl.RigServiceImpl;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.impl.Projects;
import com.obbebex.ite.testdefinition.impl.TestDefinitionDocumentServiceImpl;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestRunServiceTest
{
    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final TestRunService service = new TestRunServiceImpl();

    /**
     * Builds the smallest chain the tests need: a new test definition document, one definition in
     * it, and one procedure for that definition.
     */
    private Procedure procedure(Project project)
    {
        TestDefinition definition = new TestDefinitionDocumentServiceImpl().createTestDefinitionDocument(project).createTestDefinition();
        return new ProcedureServiceImpl().createProcedure(definition);
    }

    @Test
    public void testRunCreatedIsListedForItsProcedureAfterRestart() throws Exception
    {
        Project project = Projects.create(workspace, "p");
        Procedure procedure = procedure(project);
        // Before any run exists, the latest run of the procedure is expected to be null.
        assertNull(service.getLatestTestRun(procedure, null));
        TestRun run = new RigServiceImpl().createRigTestRun(procedure, null);
        run.setComment("run 1");
        // The run is committed before the restart, and its comment is expected to survive it.
        run.commitChanges("created", false);

        // From here on the test reaches everything through fresh service calls on the project, not
        // through the objects held in local variables.
        Projects.restart();

        // The procedure is found again through the first document, that document's first
        // definition, and the first of its latest procedure versions.
        Procedure again = new ProcedureServiceImpl().getLatestProcedureVersions(
                new TestDefinitionDocumentServiceImpl().getTestDefinitionDocuments(project).get(0).getTestDefinitions().get(0)).get(0);
        assertEquals("run 1", service.getTestRuns(again).get(0).getComment());
        // The name of the latest run is expected to equal the comment set before the restart.
        assertEquals("run 1", service.getLatestTestRun(again, null).getName());
    }

    @Test
    public void evaluationHoldsTheLinkedRequirementsAndIsFinishedAndReopened() throws Exception
    {
        Project project = Projects.create(workspace, "p");
        Procedure procedure = procedure(project);
        ReferenceItem item = procedure.createReferenceItem();
        // The import handler builds the requirement: beginElement opens the new requirement
        // document, addRequirement adds one requirement with first argument 1, and endElement
        // closes the document.
        RequirementImportHandlerImpl handler = new RequirementImportHandlerImpl(null, project, "file", new MessageSupport());
        handler.beginElement(new RequirementDocumentServiceImpl().createRequirementDocument(project), -1);
        Requirement requirement = handler.addRequirement(1, null, 1, "short", "text", null, null, -1);
        handler.endElement(-1);
        // The requirement is linked from two sources, the test definition and the reference item,
        // and the size check below expects one evaluation per source.
        procedure.getTestDefinition().getRequirementLinking().link(requirement);
        item.getRequirementLinking().link(requirement);

        TestRun run = new RigServiceImpl().createRigTestRun(procedure, null);
        RigExecutionHandler executions = (RigExecutionHandler)run.getExecutionHandler();
        // An execution is created before the evaluation result of the run is read.
        executions.createRigExecution(true);
        EvaluationResult evaluation = run.getEvaluationResult();
        assertEquals(2, evaluation.getRequirementEvaluations().size());
        for(RequirementEvaluation i : evaluation.getRequirementEvaluations())
        {
            // The evaluation whose source is the item passes and the other fails; the overall
            // state is then expected to be FAILED, so one failure outweighs a pass.
            i.setEvaluationState(i.getRequirementSource() == item ? RequirementEvaluationState.PASSED
                    : RequirementEvaluationState.FAILED);
        }
        assertEquals(RequirementEvaluationState.FAILED, evaluation.getEvaluationState());
        evaluation.setEndDate(new Date());
        run.commitChanges("evaluated");
        // After the commit, the evaluation is expected to report no uncommitted changes.
        assertFalse(evaluation.hasUncommitedChanges());

        // Finishing closes the evaluation and reopening opens it again; both are checked through
        // the run.
        executions.finishEvaluation(evaluation);
        assertTrue(run.isEvaluationClosed());
        executions.reopenEvaluation(evaluation);
        assertFalse(run.isEvaluationClosed());

        // Both evaluations of the requirement count as latest, and the one from the item keeps the
        // PASSED state set above.
        assertEquals(2, service.getLatestRequirementEvaluations(requirement).size());
        assertEquals(RequirementEvaluationState.PASSED,
                service.getLatestRequirementEvaluation(requirement, item).getEvaluationState());

        // After the evaluation is deleted, a new one is created from the run's execution result;
        // it is expected to carry version 1.1 and NO_RESULT, since no state has been set on it
        // yet.
        evaluation.delete();
        EvaluationResult next = executions.createEvaluation(run.getExecutionResult());
        assertEquals("1.1", next.getVersionNumber().toString());
        assertEquals(RequirementEvaluationState.NO_RESULT, next.getEvaluationState());
    }
}
