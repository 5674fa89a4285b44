/*
 * Writes a requirement coverage XML document for the modules and test objects in
 * ExecutionSettings. It is either a planning report built from requirement links or an execution
 * report built from each test object's latest test run. generateDetailsXml drives the output: it
 * first stores the chosen requirement documents and test means in the inherited fields, then nests
 * modules, test objects, test-object results and test-case results. In execution mode
 * collectTestrunResults rebuilds referenceItemResults for each test object before writeRefItems
 * reads it. Every requirement goes through writeLinkedRQMT, which drops requirements outside the
 * selected documents or test means.
 */
package com.obbebex.tessy.application.service;

import com.obbebex.helper.commons.helper.DateFormatHelper;
import com.obbebex.ite.common.util.xml.XmlOutputStreamWriter;
import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.RequirementEvaluation;
import com.obbebex.ite.execution.api.RequirementEvaluationState;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.execution.api.TestRunService;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureRequirementLinking;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.procedure.api.ReferenceItemRequirementLinking;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionRequirementLinking;
import com.obbebex.tessy.application.helper.ReferenceItemHelper;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.TessyObjectQueryService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RequirementCoverageXmlDetailsGenerator extends RequirementCoverageXmlGenerator {

	/**
	 * Evaluation results of the current test object, keyed by the ReferenceItem or Procedure that
	 * was the evaluation source; replaced on each collectTestrunResults call and read only in
	 * execution mode.
	 */
	private HashMap<Object, List<RequirementResult>> referenceItemResults;
	
    /**
     * The flag chooses the document and test mean filters, where requirement lists come from and
     * whether requirements carry a status attribute.
     */
    public void generateDetailsXml(File file, ExecutionSettings settings, boolean isExecutionCoverageReport) throws IOException {
    	
        OutputStream outputStream = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
        XmlOutputStreamWriter writer = new XmlOutputStreamWriter(bos, true, true, true);
        
        if (isExecutionCoverageReport) {
        	// These filters must be set before anything is written, because writeLinkedRQMT and
        	// isLinkedWithTestMeans read them.
        	requirementDocuments = settings.getExecutionCoverageReportRequirements();
        	testMeans = settings.getExecutionCoverageReportTestMeans();
        } else {
        	requirementDocuments = settings.getPlanningCoverageReportRequirements();
        	testMeans = settings.getPlanningCoverageReportTestMeans();
        }
        
        // One counter numbers modules, test objects and their result elements in document order
        // across the whole file; test-case results use their own counter in writeRefItems.
        int orderNo = 0;
        // The formatted local date is split at spaces and its first two parts fill the date and
        // time attributes, so the format must contain a space.
        String[] date = DateFormatHelper.getFormattedLocalDate(new Date()).split(" ");
        final String elementDescription = "";
        final String elementFilter = "";
        // Write the header
        writer.writeHeader();
        writer.startElement("planning-execution-coverage", new String[] {"description", elementDescription,
                                                                          "filter", elementFilter,
                                                                          "date", date[0],
                                                                          "time", date[1]});

        // Write start element of 'modules'
        writer.startElement("modules", new String[] {});
        
        // Write all modules
        for (Module module : settings.getModules()) {
            // Module and test object proxies must wrap an ITE TestDefinition and Procedure
            // respectively, or these casts throw.
            TestDefinition td = (TestDefinition) module.getIteProxy().getDelegate();
            String moduleName = td.getName();
            String parentFolder = "";
            List<? extends TestDefinitionChapter> parentPath = td.getParentPath();
 
            // Create Full parent path name
            for (TestDefinitionChapter c : parentPath) {
	            // Joins chapter names with '/', e.g. chapters 'Root' and 'Sub' give 'Root/Sub'; a
	            // module without parent chapters gets an empty parentFolder.
	            parentFolder += (parentFolder.isEmpty() ? "" : "/");
	            parentFolder += c.getName();
            }
            // Write start element of 'module'
            writer.startElement("module", new String[] {"name", moduleName, "orderNo", Integer.toString(orderNo++),
                                                         "parentFolder", parentFolder});
            // Write start element of 'testObjects'
            writer.startElement("testObjects", new String[] {});
            
            for (TestObject testObject : settings.getTestObjects(module)) {
                Procedure p = (Procedure) testObject.getIteProxy().getDelegate();
                String testobjectName = p.getName();
                // Write start element of 'testObject'
                writer.startElement("testObject", new String[] {"name", testobjectName, "orderNo", Integer.toString(orderNo++)});

                // Write start element of 'results'
                writer.startElement("results", new String[] {});
                
                if (isExecutionCoverageReport) {
                	// Must come before the lookup below and before writeRefItems, since it
                	// replaces the map both of them read.
                	collectTestrunResults(p);
	                // Write start element of 'result' for the test object
	                writer.startElement("result", new String[] { "name", testobjectName, "type", "testobject", "orderNo", Integer.toString(orderNo++) });
	                // Entries keyed by the procedure are evaluations whose source was the test
	                // object itself; their requirements are written without status because
	                // writeLinkedRQMTs passes null.
	                List<RequirementResult> list = referenceItemResults.get(p);
                    if (list != null && !list.isEmpty()) {
	                	List<Requirement> rqmts = new LinkedList<Requirement>();
	                	for (RequirementResult result : list) {
	                		rqmts.add(result.requirement);
	                	}
	                	writeLinkedRQMTs(writer, rqmts);
                    }
	                writer.endElement();
                } else {
                    // Write start element of 'result'
	                writer.startElement("result", new String[] { "name", testobjectName, "type", "testobject", "orderNo", Integer.toString(orderNo++) });

	                // Planning mode lists requirements linked directly to the procedure; without a
	                // linking the result element stays empty.
	                ProcedureRequirementLinking rqmtProcedureLinking = p.getRequirementLinking();
	                if (rqmtProcedureLinking != null) {
	                	List<Requirement> rqmts = rqmtProcedureLinking.getLinkedRequirements();
	                	writeLinkedRQMTs(writer, rqmts);
	                }
	                writer.endElement();
                }
                
                // Adds one 'result' element per reference item after the test object's own result,
                // inside the same 'results' element.
                writeRefItems(isExecutionCoverageReport, writer, p);

                // End element of results
                writer.endElement();
                
                // End element of 'testObject'
                writer.endElement();
            }
            // End element of 'testObjects'
            writer.endElement();
            // Write start element of 'results'
            writer.startElement("results", new String[] {});

            // Write start element of 'result'
            writer.startElement("result", new String[] { "name", moduleName, "type", "module", "orderNo", Integer.toString(orderNo++) });

            // Module-level requirements come only from the test definition's links, so in
            // execution mode the module result element stays empty.
            if (!isExecutionCoverageReport) {
	            // Write requirement links of module if Test Definition
	            TestDefinitionRequirementLinking rqmtLinking = td.getRequirementLinking();
	            if (rqmtLinking != null) {
	            	List<Requirement> rqmts = rqmtLinking.getLinkedRequirements();
	            	writeLinkedRQMTs(writer, rqmts);
	            }
            }
	        // End element of result
            writer.endElement();
            // End element of results
            writer.endElement();
            // End element of module
            writer.endElement();
        }
        // End element of modules
        writer.endElement();

        // Close document
        writer.endElement();

        // The XML writer is closed first; the later stream flushes and closes are wrapped so that
        // their failures are only printed.
        writer.flush();
        writer.close();

        try {
            bos.flush();
            outputStream.flush();
	        bos.close();
	        outputStream.close();
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    }

    // Internal class holding a linked requirement and its evaluation state from a test run
    private class RequirementResult {
    	/**
    	 * Pairs a requirement with the state its evaluation reached in the latest test run.
    	 */
    	private Requirement requirement;
    	private RequirementEvaluationState state;
    	
    	RequirementResult(Requirement r, RequirementEvaluationState s) {
    		requirement = r;
    		state = s;
    	}    	
    }
    private void collectTestrunResults(Procedure procedure) {
    	
    	// A fresh map per call keeps one test object's results out of the next; with no test run
    	// or evaluation result the map stays empty and nothing is reported for it.
    	referenceItemResults = new HashMap<Object, List<RequirementResult>>();

    	// Get the latest test run for this procedure from the test run service
        TestRunService testRunService = (TestRunService) Services.require(TestRunService.class);
    	TestRun latestTestRun = testRunService.getLatestTestRun(procedure, null);
        if (latestTestRun == null)
        	return;         		
        EvaluationResult evRes = latestTestRun.getEvaluationResult();
        if (evRes == null)
        	return;
		// Evaluations are taken from the latest version of the run's evaluation result.
		EvaluationResult evaluationResult = evRes.getLatestVersion();
        List<? extends RequirementEvaluation> requirementEvaluations = evaluationResult.getRequirementEvaluations();

        // Diagnostic trace to standard error of the overall state and of each evaluation's source
        // and state.
        System.err.format("evalResult state=%s\n", evaluationResult.getEvaluationState().toString());

        // Get all linked reference items from evaluations (NOTE: because each test run can have more requirement
        // evaluation from one reference item)
        List<ReferenceItem> referenceItems = new LinkedList<ReferenceItem>();
        // Groups evaluations by source: several evaluations of one reference item collect under
        // that item in encounter order, and those whose source is a Procedure collect under the
        // procedure. Sources of any other type are only logged.
        for (RequirementEvaluation ev : requirementEvaluations) {
        	Object object = ev.getRequirementSource();
        	if (object instanceof ReferenceItem) {
	        	System.err.format("  evaluation source=%s, state=%s\n", ((ReferenceItem) object).getName(), ev.getEvaluationState().toString());
        	} else {
	        	System.err.format("  evaluation source=%s, state=%s\n", object.toString(), ev.getEvaluationState().toString());
        	}
        	if (object instanceof ReferenceItem) {
	        	ReferenceItem refItem = (ReferenceItem) object;
	        	// The side list mirrors the map keys, so each reference item gets its list created
	        	// exactly once.
	        	if (!referenceItems.contains(refItem)) {
	        		referenceItems.add(refItem);	        		
	        		List<RequirementResult> list = new LinkedList<RequirementResult>();
	        		referenceItemResults.put(refItem, list);
	        	}
	        	referenceItemResults.get(refItem).add(new RequirementResult(ev.getRequirement(), ev.getEvaluationState()));
        	}
        	if (object instanceof Procedure) {
	        	List<RequirementResult> list = referenceItemResults.get(object);
	        	if (list == null) {
	               	list = new LinkedList<RequirementResult>();
	            	referenceItemResults.put(object, list);
	        	}
	        	list.add(new RequirementResult(ev.getRequirement(), ev.getEvaluationState()));
        	}
        }
        
    }
    /**
     * In execution mode the items are the reference-item keys of referenceItemResults, otherwise
     * all reference items of the procedure; either way they are sorted with ReferenceItemHelper's
     * comparator before writing.
     */
    private void writeRefItems(boolean includeEvaluationStatus, XmlOutputStreamWriter writer, Procedure p) throws IOException {
        
       	List<ReferenceItem> referenceItems = new LinkedList<ReferenceItem>();
       	if (includeEvaluationStatus) {
       		for (Object o : referenceItemResults.keySet())
       			if (o instanceof ReferenceItem) {
       				referenceItems.add((ReferenceItem) o);
       			}
       			
       	} else {
       		referenceItems.addAll(p.getReferenceItems());
       	}
   	 	Collections.sort(referenceItems, ReferenceItemHelper.getComparator());

   	 	// Numbering restarts at 0 for each test object, independent of the shared counter in
   	 	// generateDetailsXml.
   	 	int orderNo = 0;
        
        // Now write output
        if (!referenceItems.isEmpty()) {
            for (ReferenceItem refItem : referenceItems) {
                String name = refItem.getName();

               // Looks up the TESSy test case by the item's external id to extend the name, e.g.
               // 'TC1' with test case 'Init' becomes 'TC1: Init'; without a match or with an empty
               // name only the item name is used.
               TestCase testCase = ((TessyObjectQueryService) Services.require(TessyObjectQueryService.class)).getTestCaseById(refItem.getExternalId());
               if (testCase != null) {
            	   String tessyName = testCase.getName();
            	   if (tessyName != null && !tessyName.isEmpty())
            		   name += ": " + tessyName;
               }

               // Write start element of 'test case'
                writer.startElement("result", new String[] { "name", name, "type", "testcase", "orderNo", Integer.toString(orderNo++) });

                if (includeEvaluationStatus) {
		            // In this mode each item came from the map's keys, so a list exists; its
		            // requirements are written with the state's enum name as status.
		            List<RequirementResult> list = referenceItemResults.get(refItem);
		            for (RequirementResult result : list) {
		            	writeLinkedRQMT(writer, result.requirement, result.state.name());
		            }
             } else {
                ReferenceItemRequirementLinking rqmtLinks = refItem.getRequirementLinking();
                if (rqmtLinks != null) {
                	List<Requirement> rqmts = rqmtLinks.getLinkedRequirements();
                	writeLinkedRQMTs(writer, rqmts);
                }
                }

                // Write end element of 'test case'
                writer.endElement();
            }
        }
    }
    private void writeLinkedRQMTs(XmlOutputStreamWriter writer, List<Requirement> rqmts) throws IOException {
    	for (Requirement r : rqmts) {
    		writeLinkedRQMT(writer, r, null);
    	}
    }
    private void writeLinkedRQMT(XmlOutputStreamWriter writer, Requirement r, String state) throws IOException {
    	
    	// Requirements from documents outside the selected set, or not linked to a selected test
    	// mean, are skipped entirely.
    	if (!requirementDocuments.contains(r.getDocument()))
    		return;
    	if (!isLinkedWithTestMeans(r))
    		return;
    	
        VersionNumber vn = r.getVersionNumber();
        String version = "";
        // Version is 'major.minor', e.g. 2 and 1 give '2.1', or stays empty when the requirement
        // has no version number.
        String id = "" + r.getRequirementId();
        if (vn != null) {
        	version = vn.getMajorNumber() + "."  + vn.getMinorNumber();
        }
		String text = r.getRequirementText();
		String description = r.getShortDescription();
		String document = r.getDocument().getAlias();
        // The status attribute appears only for execution results; planning output omits it.
        if (state != null) {
    		writer.writeElement("requirement", new String[] { "id", id,
    				"version", version,
    				"text", text,
    				"description", description,
    				"orderNo", "" + r.getPositionInDocument(),
    				"status", state,
    				"document", document,    				
    				"isDeleted", r.isDeleted() ? "true" : "false"});
        } else {
    		writer.writeElement("requirement", new String[] { "id", id,
    				"version", version,
    				"text", text,
    				"description", description,
    				"orderNo", "" + r.getPositionInDocument(),
    				"document", document,    				
    				"isDeleted", r.isDeleted() ? "true" : "false"});
        }
    }
}
