/*
 * Builds an XML coverage summary of requirement documents, for either planning or execution
 * coverage. The constructor collects the procedures of the selected test objects and picks the
 * requirement documents and test means from the settings. generateOverviewXml then writes an info
 * element and, for each document, a count of requirements per coverage state, followed by each
 * requirement linked with test means and its test cases. For each requirement, getCoverageSummary
 * gathers the reference items that belong to the selected procedures. For execution reports it
 * also looks up the latest evaluation over the semantically equal versions, and calculateState
 * turns the counts into one coverage state.
 */
package com.obbebex.tessy.application.service;

import com.obbebex.helper.commons.helper.DateFormatHelper;
import com.obbebex.ite.common.util.MapHelper;
import com.obbebex.ite.common.util.ParameterCheck;
import com.obbebex.ite.common.util.xml.XmlOutputStreamWriter;
import com.obbebex.ite.execution.api.RequirementEvaluation;
import com.obbebex.ite.execution.api.RequirementEvaluationState;
import com.obbebex.ite.execution.api.TestRunService;
import com.obbebex.ite.model.common.api.exception.BugException;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.reporting.api.ExecutionCoverageState;
import com.obbebex.ite.reporting.api.ExecutionCoverageSummary;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.tessy.application.helper.ReferenceItemHelper;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.TessyObjectQueryService;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequirementCoverageXmlOverviewGenerator extends RequirementCoverageXmlGenerator
{

    /**
     * Procedures of the selected test objects. Reference items whose procedure is not in this set
     * are ignored when linked and executed tests are counted.
     */
    private Set<Procedure> procedures = new HashSet<Procedure>();
    /**
     * Created anew by each generateOverviewXml call. The write helpers use it, so they only work
     * during that call.
     */
    private XmlOutputStreamWriter writer;
    /**
     * Set by generateOverviewXml and read by writeInfo, writeDocument and writeRequirement to
     * choose between execution and planning output.
     */
    private boolean includeEvaluationStatus;

    /**
     * The flag decides which requirement documents and test means go into the inherited fields.
     * generateOverviewXml takes its own flag, and TessyReportService passes the same value to
     * both.
     */
    public RequirementCoverageXmlOverviewGenerator(ExecutionSettings settings, boolean isExecutionCoverageReport)
    {
        for (TestObject t : settings.getTestObjects()){
            // Each test object's proxy delegate is cast to Procedure, so a delegate of another
            // type throws ClassCastException here.
            Procedure p = (Procedure) t.getIteProxy().getDelegate();
            procedures.add(p);
        }
        
        if (isExecutionCoverageReport){
            this.requirementDocuments = settings.getExecutionCoverageReportRequirements();
            this.testMeans = settings.getExecutionCoverageReportTestMeans();
        }else {
            this.requirementDocuments = settings.getPlanningCoverageReportRequirements();
            this.testMeans = settings.getPlanningCoverageReportTestMeans();
        }
    }

    /**
     * summarize all linked test cases to formulate e general state over all
     * linked test cases
     * 
     * @param requirement
     *            example requirement
     * @return summary of the test case category
     */

    private ExecutionCoverageSummary getCoverageSummary(Requirement requirement, boolean isExecutionCoverageReport)
    {
        // Check parameter
        ParameterCheck.checkNull(requirement, "requirement");

        ProcedureService procService = (ProcedureService) Services.require(ProcedureService.class);
        TestRunService trService = (TestRunService) Services.require(TestRunService.class);
        int numberOfLinked = 0;
        int numberOfPassed = 0;
        int numberOfFailed = 0;

        // At first only the keys of these maps matter, and their values are null. States are
        // filled in below, and the map handed to the summary decides which test cases
        // writeLinkedTestCases lists.
        Map<ReferenceItem, RequirementEvaluationState> linkedReferenceItems = new HashMap<ReferenceItem, RequirementEvaluationState>();
        Map<ReferenceItem, RequirementEvaluationState> executedReferenceItems = new HashMap<ReferenceItem, RequirementEvaluationState>();
        // Versions come newest first, so the evaluation loop further down takes its result from
        // the newest version that has one.
        List<Requirement> versions = getRelevantVersions(requirement);

        for (ReferenceItem refItem : procService.getLinkedReferenceItems(requirement, false)){
            if (procedures.contains(refItem.getProcedure())){
                linkedReferenceItems.put(refItem, null);
            }
        }

        // For execution reports, collect every reference item that has a latest evaluation on any
        // relevant version, again limited to the selected procedures. Items can appear here that
        // are not in the linked map.
        if (isExecutionCoverageReport){

            for (Requirement r : versions){
                List<? extends RequirementEvaluation> requirementEvaluations = trService.getLatestRequirementEvaluations(r);

                for (RequirementEvaluation ev : requirementEvaluations){
                    Object object = ev.getRequirementSource();
                    if ((object instanceof ReferenceItem) && !executedReferenceItems.containsKey(object)){
                        ReferenceItem refItem = (ReferenceItem) object;
                        if (procedures.contains(refItem.getProcedure())){
                            executedReferenceItems.put(refItem, null);
                        }
                    }
                }
            }
        }

        // Store counter values
        numberOfLinked = Math.max(linkedReferenceItems.size(), executedReferenceItems.size());
        // numberOfLinked, set just above, is the larger of the two map sizes: for example, 3
        // linked items and 4 evaluated items give 4. Because each executed item adds at most one
        // to passed or failed, their sum never exceeds it, which calculateState requires.
        if (isExecutionCoverageReport){
            for (ReferenceItem refItem : executedReferenceItems.keySet()){

                for (Requirement r : versions){
                    // The first non-null evaluation wins and the break ends the version loop, so
                    // each item is counted at most once, from its newest evaluated version.
                    RequirementEvaluation rqmtEval = trService.getLatestRequirementEvaluation(r, refItem);

                    if (rqmtEval != null){
                        RequirementEvaluationState evaluationState = rqmtEval.getEvaluationState();
                        // States other than PASSED and FAILED are stored but counted in neither,
                        // so such an item counts only as linked.
                        if (evaluationState == RequirementEvaluationState.PASSED){
                            numberOfPassed++;
                        }else if (evaluationState == RequirementEvaluationState.FAILED){
                            numberOfFailed++;
                        }
                        executedReferenceItems.put(refItem, evaluationState);
                        break;
                    }
                }
            }
        }

        ExecutionCoverageState state;
        // The counts built above keep calculateState's preconditions, so its
        // IllegalArgumentException is rethrown as BugException with the same message.
        try{
            state = calculateState(numberOfLinked, numberOfPassed, numberOfFailed);
        } catch (RuntimeException e) {
            throw new BugException("Calculation of execution coverage state: " + e.getMessage());
        }

        // Execution summaries carry the executed items with their states. Planning summaries carry
        // the linked items with null states and zero passed and failed counts.
        if (isExecutionCoverageReport){
            return new RequirementCoverageSummaryImpl(requirement, executedReferenceItems, numberOfLinked,
                                              numberOfPassed, numberOfFailed, state);
        }else {
            return new RequirementCoverageSummaryImpl(requirement, linkedReferenceItems, numberOfLinked, 0,
                                                      0, state);
        }
    }

    /**
     * Returns the requirement alone when it has no semantically equal version numbers. Otherwise
     * it walks back through getPreviousVersion, starting at this version, and keeps each version
     * whose number is in the set, newest first.
     */
    private List<Requirement> getRelevantVersions(Requirement requirement)
    {
        List<Requirement> versions = new LinkedList<Requirement>();
        Set<VersionNumber> numbers = requirement.getSemanticEqualsVersionNumbers();

        if (numbers.isEmpty()){
            versions.add(requirement);
            return versions;
        }

        Requirement version = requirement;

        do{
            if (numbers.contains(version.getVersionNumber())){
                versions.add(version);
            }
            version = version.getPreviousVersion();
        } while (version != null);

        return versions;
    }
    
    /**
     * Derives the overall coverage state from the linked, passed and failed
     * counters.
     * 
     * @return coverage state
     */

    private ExecutionCoverageState calculateState(int numberOfLinked, int numberOfPassed, int numberOfFailed)
    {
        ExecutionCoverageState result = null;

        // The checks run in order. Negative or inconsistent counts throw, zero linked gives
        // UNLINKED, and no passed or failed gives NONE_EXECUTED. With 5 linked: 5 passed gives
        // ALL_PASSED; 3 passed and 2 failed gives ALL_PASSED_OR_FAILED; 3 passed and 0 failed
        // gives SOME_PASSED; 2 passed and 1 failed gives SOME_PASSED_OR_FAILED.
        if ((numberOfLinked < 0) || (numberOfPassed < 0) || (numberOfFailed < 0)){
            throw new IllegalArgumentException("Values less then zero not allowed");
        }else if (numberOfLinked < numberOfFailed + numberOfPassed)
            throw new IllegalArgumentException("Linked less then passed and failed");
        else if (numberOfLinked == 0){
            result = ExecutionCoverageState.UNLINKED;
        }else if ((numberOfFailed == 0) && (numberOfPassed == 0)){
            result = ExecutionCoverageState.NONE_EXECUTED;
        }else if (numberOfLinked == numberOfPassed){
            result = ExecutionCoverageState.ALL_PASSED;
        }else if (numberOfLinked == (numberOfPassed + numberOfFailed)){
            result = ExecutionCoverageState.ALL_PASSED_OR_FAILED;
        }else if (numberOfFailed == 0){
            result = ExecutionCoverageState.SOME_PASSED;
        }else{
            result = ExecutionCoverageState.SOME_PASSED_OR_FAILED;
        }
        return result;
    }

    /**
     * Entry point. It sets includeEvaluationStatus and the writer, then writes a coveragesummary
     * element that holds the info element and one requirementdocument per document. The project
     * named in info comes from the first document, so at least one document is needed.
     */
    public void generateOverviewXml(File file, boolean includeEvaluationStatus) throws IOException
    {

        ParameterCheck.checkNull(requirementDocuments, "document");
        ParameterCheck.checkNull(file, "file");
        this.includeEvaluationStatus = includeEvaluationStatus;

        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            writer = new XmlOutputStreamWriter(bos);
            writer.writeHeader();
            writer.startElement("coveragesummary");
            writeInfo(requirementDocuments.get(0).getProject());
            writer.startElement("requirementdocuments");
            for (RequirementDocument document : requirementDocuments){
                writeDocument(document);
            }
            writer.endElement();
            writer.endElement();
            writer.flush();
            // The XML writer is closed only when writing succeeds. The finally block closes the
            // file stream in every case, so the file handle is released after an exception too.
            writer.close();

        } finally{
            if (fos != null) fos.close();
        }

    }

    /**
     * Writes the product version, project name, current local date and time, and whether the
     * coverage is execution or planning.
     */
    private void writeInfo(Project project) throws IOException
    {

        // Assumes the formatted local date has a space between its date and time parts, which
        // become date[0] and date[1].
        String date[] = DateFormatHelper.getFormattedLocalDate(new Date()).split(" ");
        // The version falls back to 0.0 when the productVersion system property is unset.
        writer.writeElement("info", "tessyversion", System.getProperty("productVersion", "0.0"),
                                       "projectname", project.getName(), "date", date[0], "time", date[1],
                                       "kind-of-coverage", includeEvaluationStatus ? "execution" : "planning");
    }

    /**
     * Writes the state-count overview first, then each requirement, inside one requirementdocument
     * element.
     */
    private void writeDocument(RequirementDocument document) throws IOException
    {

        writer.startElement("requirementdocument", "title", document.getName(), "alias", document.getAlias());
        writer.startElement("overview");

        // The counts come from a separate pass over the document's requirements, and
        // writeRequirement computes each summary again for its own output.
        Map<ExecutionCoverageState, Integer> states = getCoverageStatesOverview(document, includeEvaluationStatus);
        List<ExecutionCoverageState> keys = MapHelper.getOrderedKeys(states);
        for (ExecutionCoverageState state : keys){
            Integer count = states.get(state);
            writer.writeElement("state", "name", state.name(), "count", count.toString());
        }

        writer.endElement();
        writer.startElement("requirements");
        // Every requirement ID is visited, but writeRequirement skips requirements that are not
        // linked with the selected test means.
        List<Integer> requirementIds = document.getRequirementIds();

        for (Integer requirementId : requirementIds){
            Requirement requirement = document.getRequirement(requirementId);

            writeRequirement(requirement);
        }

        writer.endElement();
        writer.endElement();

    }

    /**
     * Writes one requirement element with its counters and summary state, then its test cases
     * nested inside a testcases element.
     */
    private void writeRequirement(Requirement requirement) throws IOException
    {
        if (!isLinkedWithTestMeans(requirement)) return;

        ExecutionCoverageSummary summary = getCoverageSummary(requirement, includeEvaluationStatus);
        VersionNumber vn = requirement.getVersionNumber();
        String version = "";

        if (vn != null){

            // The version is major.minor, for example 2.1, or empty when the requirement has no
            // version number.
            version = vn.getMajorNumber() + "." + vn.getMinorNumber();
        }
        String id = Integer.toString(requirement.getRequirementId());

        // For example, alias SRS, id 12 and version 2.1 give [SRS:12-2.1]. Without a version the
        // identifier ends in a bare dash: [SRS:12-].
        String identifier = String.format("[%s:%s-%s]", requirement.getDocument().getAlias(), id, version);

        writer.startElement("requirement", "identifier", identifier, "id", id, "version", version,
                                   "shortdescription", requirement.getShortDescription(), "text",
                                   requirement.getRequirementText(), "linkedtests",
                                   Integer.toString(summary.getNumberOfLinkedTests()), "notexecutedtests",
                                   Integer.toString(summary.getNumberOfNotExecutedTests()), "passedtests",
                                   Integer.toString(summary.getNumberOfPassedTests()), "failedtests",
                                   Integer.toString(summary.getNumberOfFailedTests()), "state",
                                   summary.getSummaryState().name());
        writer.startElement("testcases");

        writeLinkedTestCases(summary);
        writer.endElement();
        writer.endElement();

    }

    /**
     * Writes one testcase element per reference item in the summary, with module, test object,
     * display name and result state.
     */
    private void writeLinkedTestCases(ExecutionCoverageSummary summary) throws IOException
    {
        List<ReferenceItem> linkedRefItems = summary.getLinkedRefItems();
        // Sorts the list returned by the summary in place with the shared reference item
        // comparator, which sets the output order.
        Collections.sort(linkedRefItems, ReferenceItemHelper.getComparator());

        for (ReferenceItem refItem : linkedRefItems){
            String module = refItem.getProcedure().getTestDefinition().getName();
            String testobject = refItem.getProcedure().getName();
            RequirementEvaluationState resultState = summary.getRefItemResult(refItem);
            // Planning summaries store null for every item, and executed items without an
            // evaluation on any version keep null too, so both are written as NO_RESULT.
            if (resultState == null){
                resultState = RequirementEvaluationState.NO_RESULT;
            }
            String state = resultState.toString();

            // Looks up the test case by the item's external ID to add its name. Item TC1 whose
            // test case is named Init becomes TC1: Init; an unknown ID or an empty name leaves
            // TC1.
            TestCase testCase = Services.require(TessyObjectQueryService.class).getTestCaseById(refItem.getExternalId());
            String name = refItem.getName();
            if (testCase != null){
                String tessyName = testCase.getName();
                if (tessyName != null && !tessyName.isEmpty()){
                    name += ": " + tessyName;
                }
            }

            writer.writeElement("testcase", "module", module, "testobject", testobject, "tc", name, "state",
                                        state);
        }

    }

    /**
     * Get count of the requirement with the given coverage state
     * 
     * @param document
     *            example document
     * @return requirement summary
     */

    private Map<ExecutionCoverageState, Integer> getCoverageStatesOverview(RequirementDocument document,
                                                                           boolean includeEvaluationStatus)
    {
        // Check parameter
        ParameterCheck.checkNull(document, "document");

        Map<ExecutionCoverageState, Integer> result = new HashMap<ExecutionCoverageState, Integer>();

        // Execution reports start every state at zero. Planning reports start only UNLINKED and
        // NONE_EXECUTED, the only states calculateState can return when passed and failed are both
        // zero, so result.get below never returns null.
        if (includeEvaluationStatus){
            for (ExecutionCoverageState state : ExecutionCoverageState.values()){
                result.put(state, 0);
            }
        }else {
            result.put(ExecutionCoverageState.UNLINKED, 0);
            result.put(ExecutionCoverageState.NONE_EXECUTED, 0);
        }

        for (Integer requirementId : document.getRequirementIds()){
            Requirement requirement = document.getRequirement(requirementId);
            if (!isLinkedWithTestMeans(requirement)) continue;

            ExecutionCoverageSummary summary = getCoverageSummary(requirement, includeEvaluationStatus);
            ExecutionCoverageState state = summary.getSummaryState();
            Integer count = result.get(state);
            count++;
            result.put(state, count);
        }
        return Collections.unmodifiableMap(result);
    }
}
