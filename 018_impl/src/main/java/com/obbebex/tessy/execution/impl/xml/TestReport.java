/*
 * Builds an XML evaluation report for one test object from its test database, test results,
 * coverage data, requirements and interface values. The constructor starts a background thread
 * that exports the interface description to an idb_<function>.xml file, which writeInterface later
 * joins and splices into the summary. createTeststep and createScenario each write a fragment file
 * named after the item's database id into the report directory, and createReport assembles the
 * main file, copying and deleting those fragments for executed items and writing unexecuted steps
 * directly. All write helpers share the writer field, and interface values are emitted through the
 * visit callback, steered by the currentPassing, currentTestStep and teststepExecuted fields that
 * writeTeststep sets first.
 */
package com.obbebex.tessy.execution.impl.xml;

import com.obbebex.ite.common.server.util.xml.XmlOutputStreamWriter;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.RequirementLinking;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.execution.impl.TessyExecutionServiceImpl;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotHelper;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.CoverageData;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestResult;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.controller.ScenarioEvaluator;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.services.TessyTDBDocumentProviderService;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacroProvider;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBStubCode;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts as a database accessor by handing connect and disconnect to the TDB test object, and as a
 * node visitor so interface objects can be walked with accept(this) while a test step is written.
 */
public class TestReport implements ITestDatabaseAccessor, TDBNodeVisitor {
	/**
	 * Written as the xml_version attribute of the report root element.
	 */
	public final static int VERSION = 2;
	
	private final TestObject testobject;
	private final TDBTestobject tdbtestobject;
	private final IDBFunction idbfunction;
	/**
	 * Replaced by a fresh writer in createReport, createTeststep and createScenario and reset to
	 * null when they finish, so these calls must not overlap on one instance.
	 */
	private XmlOutputStreamWriter writer;
	/**
	 * Fragment and interface file paths are built from this directory with a backslash separator.
	 */
	private String reportdirectory;
	
	/**
	 * Assigned inside the background thread; writeInterface reads it only after joining that
	 * thread.
	 */
	private String interfaceFile;
	
	/**
	 * Non-null only for component test types; createScenario and startTestcase for an executed
	 * scenario test case call it without a null check.
	 */
	private ScenarioEvaluator SCEEvaluator;
	
	/**
	 * Filled by createStats, which resets all three before counting.
	 */
	private int TC_passed_count;
	private int TC_failed_count;
	private int TC_notexec_count;
	
	/**
	 * Semicolon-separated item numbers collected by addToStats, for example "1.1;2.3".
	 */
	private String TS_ok_list;
	private String TS_notok_list;
	private String TS_notexec_list;
	
	/**
	 * Each list stays null when no report plot has that mode, and writePictures then writes no
	 * pictures element at all.
	 */
	private List<Plot> tc_plots;
	private List<Plot> ts_plots;
	private List<Plot> array_plots;
	
	/**
	 * Started in the constructor and joined in writeInterface, so the interface export runs
	 * alongside any work done in between.
	 */
	private Thread idb_thread;
	
	/**
	 * Passed to each call trace provider created in writeCalltrace.
	 */
	private TDBUsercodeProvider usercode_provider;
	
	/**
	 * Set by writeTeststep so visit can look up the dynamic objects of the step being written.
	 */
	private TestStep currentTestStep;
	
	/**
	 * IN while the inputs element is written and OUT while results are written; visit picks the
	 * tag and the values from it.
	 */
	private IFPass currentPassing;
	
	/**
	 * Cleared by writeTeststep for ordinary steps that were not executed; visit then leaves out
	 * actual values.
	 */
	private boolean teststepExecuted;
	
	/**
	 * Filled by writeRequirementsForAll and read by startTestcase, so a test case element carries
	 * requirements only when that method has already run on this instance.
	 */
	private HashMap<TestItem<?>, RequirementLinking> testCaseRequirements;
	
	private TessyExecutionServiceImpl executionService;
	
	/**
	 * Stores the inputs, creates the usercode provider, sorts the report plots, sets up a scenario
	 * evaluator for component tests and starts the interface export thread before returning.
	 */
	public TestReport(		TessyExecutionServiceImpl executionService,
							TestObject testobject, 
							TDBTestobject tdbtestobject,
							IDBFunction idbfunction,
							String directory) {
		
		this.executionService = executionService;
		
		this.testobject = testobject;
		this.tdbtestobject = tdbtestobject;
		this.idbfunction = idbfunction;
		reportdirectory = directory;
		
		testCaseRequirements = new HashMap<TestItem<?>, RequirementLinking>();

		usercode_provider = TDBFactory.createUsercodeProvider(testobject);	
		
		initPlots();
		
		// Only component tests get a scenario evaluator; for every other test type SCEEvaluator
		// stays null and the scenario code paths must not be reached.
		if (tdbtestobject.getTestObject().getModule().getTestType() == TestType.COMPONENT) {
			SCEEvaluator = ScenarioFactory.getInstance(tdbtestobject.getTestObject()).createScenarioEvaluator(tdbtestobject);
		}
		else {
			SCEEvaluator = null;
		}
		
		// Any failure in the export is only traced and printed, so the report continues and
		// writeInterface later tries to read the file whatever its state.
		idb_thread = new Thread(new Runnable() {
			public void run() {
				// The file name combines the report directory and the function name, for example
				// idb_main.xml.
				interfaceFile = reportdirectory + "\\idb_" + TestReport.this.idbfunction.getName() + ".xml";
				try {
					TestReport.this.idbfunction.getIDBDatabase().toXMLReport(interfaceFile, TestReport.this.idbfunction);	
				} catch (Exception x) {
					String message = x.getLocalizedMessage();
					FileUtilities.trace(String.format("XMLReport: Error creating interface file. %s\n", message != null ? message : ""));
					x.printStackTrace();
				}
			}
		});
		
		idb_thread.start();
	}
	
	/**
	 * Splits the function's plots into the three report lists by mode, keeping only plots flagged
	 * for the report; with no plots at all every list stays null.
	 */
	private void initPlots() {
		List<Plot> all_plots = idbfunction.getPlots();
		tc_plots = null;
		ts_plots = null;
		array_plots = null;
		if (all_plots != null) {
			for (Plot p : all_plots) {
				if (p.useForReport()) {
					// Modes other than the three handled here fall through the switch and the plot
					// is dropped.
					switch (p.getMode()) {
						case TC_PLOT:
							if (tc_plots == null) {
								tc_plots = new ArrayList<Plot>();
							}
							tc_plots.add(p);
						break;
						
						case TS_PLOT:
							if (ts_plots == null) {
								ts_plots = new ArrayList<Plot>();
							}
							ts_plots.add(p);
						break;
						
						case ARRAY_PLOT:
							if (array_plots == null) {
								array_plots = new ArrayList<Plot>();
							}
							array_plots.add(p);
						break;
					}					
				}
			}
		}
	}
	
	/**
	 * Collects name/value pairs in one flat list, alternating name then value, and writes them as
	 * the attributes of a single info element.
	 */
	private void writeInfo(TestObject testobject) throws Exception {
		ArrayList<String> attributes = new ArrayList<String>();
		
		// Date
		Date date = new Date();
		
		// info
		attributes.add("project_name");
		attributes.add(testobject.getModule().getProject().getName());
		attributes.add("module_name");
		attributes.add(testobject.getModule().getName());
		attributes.add("testobject_name");
		attributes.add(testobject.getName());
		// The cte_file flag is added only when a file is configured and it exists on disk.
		File cte_file = testobject.getFile("CTE File");
		if (cte_file != null && cte_file.exists()) {
			attributes.add("cte_file");
			attributes.add("true");
		}
		
		attributes.add("date");
		// Date and time use the default locale's formats for the same Date instance, so both
		// describe one moment.
		DateFormat df = DateFormat.getDateInstance();
		attributes.add(df.format(date));
		attributes.add("time");
		df = DateFormat.getTimeInstance();
		attributes.add(df.format(date));
		attributes.add("user");
		attributes.add(System.getProperty("user.name"));
		attributes.add("host");
		// A failing host name lookup throws here and aborts the whole report through
		// createReport's catch.
		attributes.add(InetAddress.getLocalHost().getHostName());
		
		// coverage
		
		TestResult testresult = testobject.getTestResult();
		// Each step tolerates a missing result or coverage object, leaving the coverage data null
		// so its block is skipped.
		Coverage coverage = testresult == null ? null : testresult.getCoverage();
		CoverageData c1 = coverage == null ? null : coverage.getCoverageData(CoverageType.BRANCH);
		CoverageData mcc = coverage == null ? null : coverage.getCoverageData(CoverageType.MCC);
		CoverageData mcdc = coverage == null ? null : coverage.getCoverageData(CoverageType.MCDC);
		
		// Branch coverage is reported only when the test object was executed with C1
		// instrumentation and the data is enabled.
		if (testobject.getTestExceutionState().contains(TestExecutionState.INSTRUMENTATION_C1)) {
			if (c1 != null && c1.isEnabled()) {
				attributes.add("c1_coverage");
				// The reached coverage is a percentage, so 87.5 prints as "87.50" (decimal
				// separator follows the default locale).
				attributes.add(String.format("%.2f", (float)c1.getReachedCoverage()));
				
				attributes.add("c1_number_branches");
				attributes.add(Long.toString(c1.getTotal()));
				attributes.add("c1_reached_branches");
				attributes.add(Long.toString(c1.getReached()));
				attributes.add("c1_notreached_branches");
				attributes.add(Long.toString(c1.getUnreached()));
				
				int minimum;
				// The minimum is written only when below 100: a minimum of 80 adds c1_minimum
				// "80", while 100 adds nothing.
				if (100 > (minimum = c1.getMinimumCoverage())) {
					attributes.add("c1_minimum");
					attributes.add(Long.toString(minimum));
				}
				
				attributes.add("c1_success");
				attributes.add(c1.getResult() ? "ok" : "notok");
			}
		}
		if (testobject.getTestExceutionState().contains(TestExecutionState.INSTRUMENTATION_C2)) {
			if (coverage != null) {
				if (mcc != null && mcc.isEnabled()) {
					long count = mcc.getTotal();
					// Unlike branch coverage, MCC figures are written only when there is at least
					// one combination.
					if (count > 0) {
						attributes.add("mcc_coverage");
						attributes.add(String.format("%.2f", (float)mcc.getReachedCoverage()));
						
						attributes.add("mcc_number_combinations");
						attributes.add(Long.toString(count));
						attributes.add("mcc_reached_combinations");
						attributes.add(Long.toString(mcc.getReached()));
						attributes.add("mcc_notreached_combinations");
						attributes.add(Long.toString(mcc.getUnreached()));
						
						int minimum;
						if (100 > (minimum = mcc.getMinimumCoverage())) {
							attributes.add("mcc_minimum");
							attributes.add(Long.toString(minimum));
						}
						attributes.add("mcc_success");
						
						attributes.add(mcc.getResult() ? "ok" : "notok");
					}					
				}

				// MCDC uses the same rules as MCC: enabled data and a non-zero total.
				if (mcdc != null && mcdc.isEnabled()) {
					long count = mcdc.getTotal();
					if (count > 0) {
						attributes.add("mcdc_coverage");
						attributes.add(String.format("%.2f", (float)mcdc.getReachedCoverage()));
						
						attributes.add("mcdc_number_combinations");
						attributes.add(Long.toString(count));
						attributes.add("mcdc_reached_combinations");
						attributes.add(Long.toString(mcdc.getReached()));
						attributes.add("mcdc_notreached_combinations");
						attributes.add(Long.toString(mcdc.getUnreached()));
						
						int minimum;
						if (100 > (minimum = mcdc.getMinimumCoverage())) {
							attributes.add("mcdc_minimum");
							attributes.add(Long.toString(minimum));
						}
						attributes.add("mcdc_success");
						
						attributes.add(mcdc.getResult() ? "ok" : "notok");
					}					
				}				
			}
		}
		
		writer.writeElement("info", attributes.toArray(new String[0]));	
	}

	
	/**
	 * Writes one comment element for a test collection, folder, module or test object; other
	 * kinds, and objects whose comment, description and specification are all null or empty,
	 * produce nothing.
	 */
	private void writeComment(TessyObject<?> object) throws IOException {
		String type;
		
		if (object instanceof Document) {
			type = "testcollection";
		}
		else if (object instanceof Folder) {
			type = "folder";
		} 
		else if (object instanceof Module) {
			type = "module";
		}
		else if (object instanceof TestObject) {
			type = "testobject";
		}
		else {
			return;
		}

		// Only the non-empty texts become attributes, so an element may carry just one of the
		// three.
		String name = object.getName();
		String comm = object.getComment();
		String desc = object.getDescription();
		String spec = object.getSpecification();
		
		if ((comm == null || comm.isEmpty()) &&
			(desc == null || desc.isEmpty()) &&
			(spec == null || spec.isEmpty())) {
			return;
		}
		
		ArrayList<String> attributes = new ArrayList<String>();
		
		attributes.add("type");
		attributes.add(type);
		attributes.add("name");
		attributes.add(name);
		
		if (comm != null && !comm.isEmpty()) {
			attributes.add("comment");
			attributes.add(comm);
		}
		
		if (desc != null && !desc.isEmpty()) {
			attributes.add("description");
			attributes.add(desc);
		}
		
		if (spec != null && !spec.isEmpty()) {
			attributes.add("specification");
			attributes.add(spec);
		}
		
		writer.writeElement("comment", attributes.toArray(new String[0]));		
	}
	
	private void writeComments(TestObject testobject) throws IOException {
		writer.startElement("comments");
		
		ArrayList<TessyObject<?>> objects = new ArrayList<TessyObject<?>>();
		objects.add(testobject);
		// Walks up the parents while they are TessyObjects, inserting each at the front so the
		// outermost container comes first and the test object last.
		for (TessyTreeItem parent = testobject.getParent(); parent instanceof TessyObject; parent = parent.getParent()) {
			objects.add(0, (TessyObject<?>)parent);
		}
		
		for (TessyObject<?> o : objects) {
			writeComment(o);
		}

		writer.endElement();
	}
	
	/**
	 * Runs an external command for the file and reads its output lines as key and value split at
	 * the first colon; a line "Revision: 1.4" adds cvs_revision "1.4". Any failure is traced, and
	 * pairs added before it stay in the list.
	 */
	private void parseCVS(String filename, List<String> attributes) {
		try {
			Process p = Runtime.getRuntime().exec("cvs.exe CVS " + filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				String words[] = line.split(":", 2);
				if (words.length == 2) {
					// A second colon right after the key is dropped, so "Header:: x" still yields
					// the value "x".
					if (words[1].startsWith(":")) {
						words[1] = words[1].substring(1);
					}
					words[1] = words[1].trim();
					
					// Keys are matched by prefix, and a line whose key matches none of the four
					// prefixes is ignored.
					if (words[0].startsWith("Revision")) {
						attributes.add("cvs_revision");
						attributes.add(words[1]);
					}
					if (words[0].startsWith("Header")) {
						attributes.add("cvs_header");
						attributes.add(words[1]);
					}
					if (words[0].startsWith("Author")) {
						attributes.add("cvs_author");
						attributes.add(words[1]);
					}
					if (words[0].startsWith("Date")) {
						attributes.add("cvs_date");
						attributes.add(words[1]);
					}
				}
			}
			reader.close();
		}
		catch (Exception e) {
			String message = e.getLocalizedMessage();
			FileUtilities.trace(String.format("XMLReport: Error parsing CVS information. %s\n", message != null ? message : ""));
			e.printStackTrace();
		}
	}

	/**
	 * Joins active include paths with commas and active defines as quoted, comma-separated
	 * entries, then lets the file utilities expand them into the compiler option text; defines A=1
	 * and B become "A=1","B" with the quotes.
	 */
	private String getSourceFileOptions(int compiler_id, String include_pattern, SourceFile source) {
		String compilerOptions = source.getCompilerOptions();
		List<CompilerDefine> compilerDefines = source.getCompilerDefines();
		List<CompilerInclude> compilerIncludes = source.getCompilerIncludes();
		
		StringBuilder defines = new StringBuilder();
		StringBuilder includes = new StringBuilder();
		
		for (CompilerInclude compilerInclude : compilerIncludes) {
			if (!compilerInclude.isActive()) {
				continue;
			}
			if (includes.length() > 0) {
				includes.append(',');
			}
			includes.append(compilerInclude.getPath());
		}
		
		for (CompilerDefine compilerDefine : compilerDefines) {
			if (!compilerDefine.isActive()) {
				continue;
			}
			
			if (defines.length() > 0) {
				defines.append(',');
			}
			defines.append("\"");
			defines.append(compilerDefine.toString().trim());
			defines.append("\"");
		}
		
		return FileUtilities.expandCompilerOtions(compiler_id, include_pattern, 0, compilerOptions, defines.toString(), includes.toString());
	}
	
	private void writeSourcefiles(TestObject testobject) throws IOException {
		// The compiler id defaults to 1 when the attribute is missing and is narrowed from long to
		// int.
		int compiler_id = (int)(long)testobject.getInteger("Compiler Id", 1L);
		String include_pattern = testobject.getString("Include Path Pattern", "");

		String text;
		ArrayList<String> attributes = new ArrayList<String>();
		// One source element is written per module file; the attribute list is reused and cleared
		// after each element.
		for (SourceFile source : testobject.getModule().getFiles()) {
			attributes.add("file");
			attributes.add(source.getFile());
			
			text = getSourceFileOptions(compiler_id, include_pattern, source);
			if (text != null && !text.isEmpty()) {
				attributes.add("compiler_options");
				// All double quotes are stripped from the expanded options, including those placed
				// around defines.
				attributes.add(text.replaceAll("\"", ""));
			}
			
			// The file name is expanded by the test object before the CVS lookup, and any cvs_*
			// pairs land on the same source element.
			parseCVS(testobject.expand(source.getFile()), attributes);
			
			writer.writeElement("source", attributes.toArray(new String[0]));
			attributes.clear();
		}
		// Each line of the dependency file is taken as one header path and written as a header
		// element with its long path and CVS data.
		File depfile = new File(testobject.getWorkingFolder() + "\\.idbbuild\\dependencies.all.d");
		if (depfile.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(depfile));
			String line;
			while ((line = reader.readLine()) != null) {
				attributes.add("file");
				attributes.add(FileUtilities.getLongPath(line));
				parseCVS(line, attributes);
				writer.writeElement("header", attributes.toArray(new String[0]));
				attributes.clear();
			}
			reader.close();
		}
	}
	
	/**
	 * Counts test cases as passed, failed or not executed and collects the numbers of the
	 * underlying items into the three lists. With a scenario evaluator every test case is cast to
	 * ScenarioTestCase and listed by its number; otherwise each TestStep child is listed as
	 * case.step, for example "3.2".
	 */
	private void createStats() {
		String number;
		boolean scenario = SCEEvaluator != null ? true : false;
	
		TC_passed_count = 0;
		TC_failed_count = 0;
		TC_notexec_count = 0;

		TS_ok_list = "";
		TS_notok_list = "";
		TS_notexec_list = "";

		for (TestItem<?> testcase : testobject.getTestCaseList()) {
			putTestcaseResult(testcase.getTestDataState());
			if (scenario) {
				addToStats(testcase.getTestDataState(), Long.toString(((ScenarioTestCase)testcase).getTestCaseNumber()));
			}
			else {
				for (TessyTreeItem i : testcase.getChilds()) {
					if (i instanceof TestStep) {
						TestStep teststep = (TestStep)i;
						number = String.format("%d.%d", teststep.getTestCaseNumber(), teststep.getTestStepNumber());
						addToStats(teststep.getTestDataState(), number);
					}
				}
			}
		}
	}
	
	/**
	 * Sorts one number into the ok, notok or not-executed list; FAILED counts only together with
	 * EXECUTED, and a separator is inserted only when the list already has an entry.
	 */
	private void addToStats(Set<TestDataState> state, String number) {
		if (state.contains(TestDataState.EXECUTED)) {
			if (state.contains(TestDataState.FAILED)) {
				if (TS_notok_list.length() > 0) {
					TS_notok_list += ";";
				}
				TS_notok_list += number;
			} else {
				if (TS_ok_list.length() > 0) {
					TS_ok_list += ";";
				}
				TS_ok_list += number;
			}
		} else {
			if (!TS_notexec_list.isEmpty()) {
				TS_notexec_list += ";";
			}
			TS_notexec_list += number;
		}
	}
	
	/**
	 * Uses the same classification as addToStats but only counts test cases.
	 */
	private void putTestcaseResult(Set<TestDataState> state) {
		if (state.contains(TestDataState.EXECUTED)) {
			if (state.contains(TestDataState.FAILED)) {
				TC_failed_count++;
			} else {
				TC_passed_count++;
			}
		} else {
			TC_notexec_count++;
		}		
	}

	/**
	 * Writes the summary in a fixed order: info, comments, statistics, interface, properties with
	 * sources, attributes and requirements. The interface step blocks until the export thread
	 * ends, and the requirements step fills testCaseRequirements for the test case elements
	 * written later.
	 */
	private void writeSummary(TestObject testobject) throws Exception {
		ArrayList<String> attributes = new ArrayList<String>();
		
		writer.startElement("summary");

		// info
		writeInfo(testobject);

		// comments
		writeComments(testobject);
		
		createStats();
		
		// statistic
		attributes.add("total");
		// The total is the size of getTestItems, while the three counts come from getTestCaseList.
		attributes.add(Integer.toString(testobject.getTestItems().size()));
		
		attributes.add("ok");
		attributes.add(Integer.toString(TC_passed_count));
		attributes.add("ok_list");
		attributes.add(TS_ok_list);
		
		attributes.add("notok");
		attributes.add(Integer.toString(TC_failed_count));
		attributes.add("notok_list");
		attributes.add(TS_notok_list);
		
		attributes.add("notexecuted");
		attributes.add(Integer.toString(TC_notexec_count));
		attributes.add("notexecuted_list");
		attributes.add(TS_notexec_list);
		writer.writeElement("statistic", attributes.toArray(new String[0]));
		attributes.clear();
		
		// interface
		writeInterface();
		
		// properties
		attributes.add("directory");
		attributes.add(testobject.getWorkingFolder().getAbsolutePath());
		attributes.add("config");
		// Missing configuration file or project root paths are written as empty strings so the
		// attributes are always present.
		File config = testobject.getProject().getConfigurationXmlFile();
		if (config != null) {
			attributes.add(config.getAbsolutePath());
		}
		else {
			attributes.add("");
		}
		attributes.add("project_root");
		File projectroot = testobject.getProject().getProjectRoot();
		if (projectroot != null) {
			attributes.add(projectroot.getAbsolutePath());
		}
		else {
			attributes.add("");
		}
		attributes.add("environment");
		attributes.add(testobject.getModule().getEnvironment().getName());
		attributes.add("kind_of_test");
		attributes.add(testobject.getModule().getTestType().toString());
		// Linker options are added only when the attribute's text is non-empty.
		String text = testobject.getModule().getAttribute("Linker Options").toString();
		if (text != null && !text.isEmpty()) {
			attributes.add("linker_options");
			attributes.add(text);
		}
		
		// The properties element is opened with its attributes so the source and header elements
		// written next nest inside it.
		writer.startElement("properties", attributes.toArray(new String[0]));
		attributes.clear();
		writeSourcefiles(testobject);
		writer.endElement();
		
		// attributes
		writeAttributes(testobject);
		
		// requirements
		writeRequirementsForAll();

		writer.endElement();

	}
	
	/**
	 * Writes every visible attribute as a name/value element; the attributes element is opened
	 * whenever the list is non-empty, so it can end up empty if no attribute is visible.
	 */
	private void writeAttributes(TestObject testobject) throws IOException {
		if (testobject.getAttributeList().size() > 0) {
			writer.startElement("attributes");
			for (Attribute<?> attr : testobject.getAttributeList()) {
				if (attr.getFlag(Attribute.Flag.VISIBLE)) {
					String value = attr.toString();
					// A null attribute text is written as an empty value.
					writer.writeElement("attribute", new String[] { "name", attr.getName(), "value", value != null ? value : "" });
				}
			}
			writer.endElement();
		}		
	}

	/**
	 * Waits for the export thread and copies the interface file into the report without its first
	 * line; the file is deleted after copying. An interrupt is only printed, and the copy is
	 * attempted anyway.
	 */
	private void writeInterface() throws IOException {
		try {
			idb_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		appendFile(new File(interfaceFile), true);
	}
	
	/**
	 * Writes a prologs_epilogs element only when the item has a non-empty prolog or epilog, each
	 * as its own child element.
	 */
	private void writePrologEpilog(TestItem<?> testitem) throws IOException {

		TDBPrologEpilogProvider provider = TDBFactory.createPrologEpilogProvider(testitem, TDBProvider.Representation.DISPLAY);
		
		String prolog = provider.getProlog();
		String epilog = provider.getEpilog();

		boolean has_prolog = prolog != null && !prolog.isEmpty();
		boolean has_epilog = epilog != null && !epilog.isEmpty();
		
		if (has_prolog || has_epilog) {
			writer.startElement("prologs_epilogs");
			
			if (has_prolog) {
				writer.writeElement("prolog", new String[] { "type", "source", "text", prolog });
			}
			
			if (has_epilog) {
				writer.writeElement("epilog", new String[] { "type", "source", "text", epilog } );
			}
			
			writer.endElement();			
		}
	}

	/**
	 * Writes a stub with the function's name and declaration; the body is empty when no stub code
	 * exists or its body is null.
	 */
	private void writeStub(IDBFunction function, TDBStubCode stubcode) throws IOException {
		ArrayList<String> attributes = new ArrayList<String>();

		String body = stubcode != null ? stubcode.getBody() : null;
		
		attributes.add("name");
		attributes.add(function.getName());
		attributes.add("head");
		attributes.add(function.getDeclaration());
		attributes.add("body");
		attributes.add(body != null ? body : "");
		
		writer.writeElement("stub", attributes.toArray(new String[0]));
	}

	/**
	 * Writes a usercode element holding the test object's declarations, definitions and stubs, and
	 * writes nothing when all three are absent.
	 */
	private void writeUsercode(TestObject testobject) throws IOException {
		TDBDeclarationsDefinitionsProvider provider = TDBFactory.createDeclarationDefinitionsProvider(testobject, TDBProvider.Representation.DISPLAY);		
		String declarations = provider.getDeclarations();
		String definitions = provider.getDefinitions();

		boolean has_declarations = declarations != null && !declarations.isEmpty();
		boolean has_definitions = definitions != null && !definitions.isEmpty();
		
		TDBStubCodeProvider stubprovider = TDBFactory.createStubCodeProvider(testobject, TDBProvider.Representation.DISPLAY);
		List<IDBFunction> functionList = stubprovider.getFunctionList();
		
		boolean has_stubs = functionList.size() > 0;
		
		if (has_declarations || has_definitions || has_stubs) {
			writer.startElement("usercode");
			
			if (has_declarations) {
				writer.writeElement("declarations", new String[] { "body", declarations });
			}
			
			if (has_definitions) {
				writer.writeElement("definitions", new String[] { "body", definitions });
			}
			
			if (has_stubs) {
				// The TreeSet orders stub functions by name, so two functions with the same name
				// keep only one entry.
				TreeSet<IDBFunction> sortedFunctions = new TreeSet<IDBFunction>(new Comparator<IDBFunction>() {
					public int compare(IDBFunction f1, IDBFunction f2) {
						return f1.getName().compareTo(f2.getName());
					}
				});
				sortedFunctions.addAll(functionList);
				// Finds each function's stub code by matching function ids; a mismatch stores null
				// and a match overwrites it and stops, so a function keeps null only when no code
				// matches. With an empty code list nothing is stored and the map lookup also
				// yields null.
				Map<IDBFunction, TDBStubCode> stubMap = new HashMap<IDBFunction, TDBStubCode>();
				List<TDBStubCode> stubCodeList = Services.require(TessyTDBDocumentProviderService.class).createDocumentProvider(testobject, TDBProvider.Representation.DISPLAY).getStubCodeList();
				for (IDBFunction f : sortedFunctions) {
					for (TDBStubCode code : stubCodeList) {
						if (code.getFunction().getId() == f.getId()) {
							stubMap.put(f, code);
							break;
						}
						stubMap.put(f, null);
					}
				}
				
				writer.startElement("stubs");
				for (IDBFunction f : sortedFunctions) {
					writeStub(f, stubMap.get(f));
				}
				writer.endElement();
			}
			
			writer.endElement();
		}
	}
	
	/**
	 * Writes the stub code defined for one test item, sorted by function name; nothing is written
	 * when the item has none.
	 */
	private void writeStubcode(TestItem<?> testitem) throws IOException {
		TDBStubCodeProvider provider = TDBFactory.createStubCodeProvider(testitem, TDBProvider.Representation.DISPLAY);

		List<TDBStubCode> stubCodeList = provider.getStubFunctionList();
		if (stubCodeList.size() > 0) {
			TreeSet<TDBStubCode> sortedList = new TreeSet<TDBStubCode>(new Comparator<TDBStubCode>() {
				public int compare(TDBStubCode o1, TDBStubCode o2) {
					return o1.getFunction().getName().compareTo(o2.getFunction().getName());
				}
			});
			sortedList.addAll(stubCodeList);
			
			writer.startElement("stubs");
			for (TDBStubCode sc : sortedList) {
				writeStub(sc.getFunction(), sc);
			}
			writer.endElement();
		}
	}
	
	/**
	 * Writes one trace_entry per position, pairing the expected and actual entries in order and
	 * padding the shorter list with *none* and count 0. An entry is ok only when both sides exist
	 * with equal count and function id: expected [f x1, g x2] against actual [f x1] gives ok, then
	 * notok with actual *none*.
	 */
	private void writeCallTrace(List<TDBCalltraceEntry> exp_ct, List<TDBCalltraceEntry> act_ct, boolean executed, String success, long id) throws IOException {
		ArrayList<String> attributes = new ArrayList<String>();
		
		// write call trace
		writer.startElement("call_trace", new String[] { "teststep_id", Long.toString(id), "success", success });
		
		TDBCalltraceEntry act, exp;

		ListIterator<TDBCalltraceEntry> exp_i = exp_ct.listIterator();
		// When the step was not executed the actual list is ignored, so every entry shows actual
		// *none* and notexecuted.
		ListIterator<TDBCalltraceEntry> act_i = executed && act_ct != null ? act_ct.listIterator() : null;
		
		while (exp_i.hasNext() || (act_i != null && act_i.hasNext())) {
			if (exp_i.hasNext()) {
				exp = exp_i.next();
			} else {
				exp = null;
			}

			if (act_i != null && act_i.hasNext()) {
				act = act_i.next();
			} else {
				act = null;
			}

			attributes.add("actual");
			if (act == null) {
				attributes.add("*none*");
				attributes.add("actual_count");
				attributes.add("0");
			} else {
				// An actual entry without state is shown as *none* but keeps its own count.
				if (act.getState() == null) {
					attributes.add("*none*");
				} else {
					attributes.add(act.getFunctionName());
				}

				attributes.add("actual_count");
				attributes.add(Long.toString(act.getCount()));
			}
			
			attributes.add("expected");
			if (exp == null) {
				attributes.add("*none*");
				attributes.add("expected_count");
				attributes.add("0");
			} else {
				attributes.add(exp.getFunctionName());
				attributes.add("expected_count");
				attributes.add(Long.toString(exp.getCount()));
			}
			
			attributes.add("success");
			if (executed) {
				// The success parameter fills only the call_trace element; from here on the
				// variable holds each entry's own result.
				if (act == null || exp == null || exp.getCount() != act.getCount() || exp.getFunctionId() != act.getFunctionId()) {
					success = "notok";
				} else {
					success = "ok";
				}

			} else {
				success = "notexecuted";
			}
			attributes.add(success);

			writer.writeElement("trace_entry", attributes.toArray(new String[0]));
			attributes.clear();
		}
		
		writer.endElement();
	}

	/**
	 * Writes the step's call trace only when an expected trace exists; the overall result comes
	 * from the CALLTRACE_PASSED flag of an executed step, or notexecuted.
	 */
	private void writeCalltrace(TestStep teststep) throws IOException {
		
		TDBCalltraceProvider provider = TDBFactory.createCalltraceProvider(usercode_provider, teststep);
		
		List<TDBCalltraceEntry> exp_ct = provider.getExpectedCalltrace();
		List<TDBCalltraceEntry> act_ct = provider.getActualCalltrace();

		// write call trace
		if (exp_ct != null && exp_ct.size() > 0) {
			boolean executed;
			String success;
			if (teststep.getTestDataState().contains(TestDataState.EXECUTED)) {
				executed = true;
				success = teststep.getTestDataState().contains(TestDataState.CALLTRACE_PASSED) ? "ok" : "notok";
			} else {
				executed = false;
				success = "notexecuted";
			}

			writeCallTrace(exp_ct, act_ct, executed, success, teststep.getId());
		}
	}
	
	/**
	 * Writes one result element per evaluation macro, marked with evalmacro "1"; a null list
	 * writes nothing.
	 */
	private void writeEvalMacros(List<TDBEvaluationMacro> evalMacros) throws IOException {
		if (evalMacros != null) {
			ArrayList<String> attributes = new ArrayList<String>();
			for (TDBEvaluationMacro ev : evalMacros) {
				TDBEvaluationMode evMode = ev.getEvaluationMode();
				String expectedValue = ev.getExpectedValue();
				
				attributes.add("name");
				attributes.add(ev.getDescription());
				attributes.add("expected_value");
				// For any mode other than Equal the expected value is prefixed with the mode's
				// text and a space.
				if (TDBEvaluationMode.Equal != evMode) {
					expectedValue = evMode.toString() + " " + expectedValue;
				}
				attributes.add(expectedValue);
				
				// The actual value is added only when one exists, while success is always written.
				if (ev.getActualValue() != null) {
					attributes.add("actual_value");
					attributes.add(ev.getActualValue());
				}
				attributes.add("success");
				attributes.add(ev.isPassed() ? "ok" : "notok");
				
				attributes.add("evalmacro");
				attributes.add("1");
				
				writer.writeElement("result", attributes.toArray(new String[0]));
				attributes.clear();
			}
		}
	}

	/**
	 * Writes a pictures element for the given plots, with file names built from the test case
	 * number and step id. Without a test case every plot is written with case number 0; with one,
	 * each plot's own lists decide whether it appears.
	 */
	private void writePictures(List<Plot> plots, TestCase testCase, int teststepid) throws IOException {
		if (plots != null) {
			ArrayList<String> attributes = new ArrayList<String>();
			int testcaseid = testCase == null ? 0 : testCase.getTestCaseNumber();
			writer.startElement("pictures");
			for (Plot p : plots) {
				if (testCase != null) {
					long excludeList[] = p.getExcludeList();
					long includeList[] = p.getIncludeList();
					boolean doInclude = true;
					
					// An exclude list drops the plot for a listed test case id; an include list,
					// when present, admits only listed ids and overrides the exclusion, so exclude
					// [5] with include [5] still shows case 5.
					if (excludeList != null) {
						for (long tc : excludeList) {
							if (tc == testCase.getId()) {
								doInclude = false;
							}
						}
					}
					if (includeList != null) {
						doInclude = false;
						for (long tc : includeList) {
							if (tc == testCase.getId()) {
								doInclude = true;
							}
						}
					}
					if (!doInclude) {
						continue;
					}
				}
				
				attributes.add("type");
				attributes.add("result");
				attributes.add("name");
				String title = p.getTitle();
				// The placeholder title DEFAULT is replaced by the helper's generated title.
				if (title.equals("DEFAULT")) {
					title = PlotHelper.getDefaultTitle(p);
				}
				attributes.add(title);
				attributes.add("file");
				attributes.add(p.getFilename(testcaseid, teststepid));
				writer.writeElement("picture", attributes.toArray(new String[0]));
				attributes.clear();
			}
			writer.endElement();
		}
	}
	
	/**
	 * Opens a testcase element and leaves it open for the caller to close; requirement children
	 * are added from testCaseRequirements. Executed scenario test cases also get the evaluator's
	 * scenario description.
	 */
	private void startTestcase(TestItem<?>testcase) throws IOException {
		ArrayList<String> attributes = new ArrayList<String>();
		boolean executed = testcase.getTestDataState().contains(TestDataState.EXECUTED);
		
		String text;
		if (testcase instanceof TestCase) {
			text = Long.toString(((TestCase)testcase).getTestCaseNumber());
		}
		else if (testcase instanceof ScenarioTestCase) {
			text = Long.toString(((ScenarioTestCase)testcase).getTestCaseNumber());
			if (executed) {
				attributes.add("scenario");
				attributes.add(SCEEvaluator.getDescription());
			}
		}
		else {
			text = "";
		}
		attributes.add("id");
		attributes.add(text);
		attributes.add("dbid");
		attributes.add(Long.toString(testcase.getId()));
		if (testcase.getName().length() != 0) {
			attributes.add("name");
			attributes.add(testcase.getName());
		}
		text = testcase.getDescription();
		if (text != null && text.length() != 0) {
			attributes.add("description");
			attributes.add(text);
		}
		text = testcase.getSpecification();
		if (text != null && text.length() != 0) {
			attributes.add("specification");
			attributes.add(text);
		}
		text = testcase.getComment();
		if (text != null && text.length() != 0) {
			attributes.add("comment");
			attributes.add(text);
		}
		
		attributes.add("success");
		// Overall success follows FAILED, and each detail result (test data, call trace,
		// evaluation macros) is written only when that check was part of the run.
		if (executed) {
			Set<TestDataState> dataState = testcase.getTestDataState();
			if (dataState.contains(TestDataState.FAILED)) {
				attributes.add("notok");
			}
			else {
				attributes.add("ok");
			}
			if (dataState.contains(TestDataState.TESTDATA)) {
				attributes.add("testdata_success");
				if (dataState.contains(TestDataState.TESTDATA_FAILED)) {
					attributes.add("notok");
				}
				else {
					attributes.add("ok");
				}
			}
			if (dataState.contains(TestDataState.CALLTRACE)) {
				attributes.add("calltrace_success");
				if (dataState.contains(TestDataState.CALLTRACE_FAILED)) {
					attributes.add("notok");
				}
				else {
					attributes.add("ok");
				}
			}
			if (dataState.contains(TestDataState.EVALMACROS)) {
				attributes.add("evalmacro_success");
				if (dataState.contains(TestDataState.EVALMACROS_FAILED)) {
					attributes.add("notok");
				}
				else {
					attributes.add("ok");
				}
			}
		}
		else {
			attributes.add("notexecuted");
		}
		writer.startElement("testcase", attributes.toArray(new String[0]));
		// A null or empty requirement linking produces no requirements element.
		RequirementLinking links = testCaseRequirements.get(testcase);
		if ((links != null)) {
			List<Requirement> requirements = links.getLinkedRequirements();
			if (!requirements.isEmpty()) {
				writer.startElement("requirements");
				for (Requirement r : requirements) {
					writer.writeElement("requirement", new String[] {
							"doc_alias", r.getDocument().getAlias(),
							"id", String.format("%d", r.getRequirementId()), 
							"version", String.format("%d", r.getRequirementIssue()), 
							"short", r.getShortDescription(),
							"text", r.getText(),
							"order_no", String.format("%d", r.getPositionInDocument()) });
				}
				writer.endElement();
			}
		}
	}
	
	/**
	 * Copies a text file line by line into the writer's appender, ending each line with a newline,
	 * and deletes the file after a full read. On a read error the reader is closed, the file kept
	 * and the error rethrown.
	 */
	private void appendFile(File file, boolean skipfirstline) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			if (skipfirstline) {
			    reader.readLine();
			}
			
			while ((line = reader.readLine()) != null) {
			    writer.getAppender().append(line.subSequence(0, line.length()));
			    writer.getAppender().append('\n');
			}

			reader.close();
			file.delete();
		} catch (IOException iox) {
			if (reader != null) {
			    try {
					reader.close();
				} catch (IOException e) {
				}
			}
			throw iox;
		}
	}

	/**
	 * Writes the full report, pictures included, and marks the test object as evaluated.
	 */
	public void createReport() {
		createReport(false);
	}
	
	/**
	 * Writes the complete report into the evaluation result file; with testDataOnly set, plot
	 * pictures are left out and the test object is not marked as evaluated.
	 */
	public void createReport(boolean testDataOnly) {
		TestObject testobject = tdbtestobject.getTestObject();
		FileOutputStream outfile = null;
		ArrayList<String> attributes = new ArrayList<String>();
		try {
			// create output stream
			Boolean passed;
			String success;
			
			TestResult result = testobject.getTestResult();
			// A test object without a result is reported as notexecuted on both the report and
			// testobject elements.
			passed = (result == null) ? null : result.isPassed();
			
			outfile = new FileOutputStream(testobject.getEvaluationResultFile());
			writer = new XmlOutputStreamWriter(outfile);

			// REPORT
			attributes.add("xml_version");
			attributes.add(Integer.toString(VERSION));
			attributes.add("tessy_version");
			attributes.add(FileUtilities.getTessyVersion());
			attributes.add("testobject_name");
			attributes.add(testobject.getName());
			attributes.add("success");
			success = passed == null ? "notexecuted" : (passed ? "ok" : "notok");
			attributes.add(success);
			// The report element stays open until the closing calls after the test case loop.
			writer.startElement("report", attributes.toArray(new String[0]));
			attributes.clear();
				
				// SUMMARY
			writeSummary(testobject);

			// MODULE
			writer.startElement("module");
			// requirements
			writeRequirementsForModule();
			
			writer.endElement();
			
			// USERCODE
			writeUsercode(testobject);
			
			// TESTOBJECT
			attributes.add("success");
			success = passed == null ? "notexecuted" : (passed ? "ok" : "notok");
			attributes.add(success);
			writer.startElement("testobject", attributes.toArray(new String[0]));
			attributes.clear();

			// requirements
			writeRequirementsForTestObject();

			// Test object level stub code and prolog/epilog come before any test case.
			writeStubcode((TestItem<?>) testobject);
			writePrologEpilog((TestItem<?>) testobject);

			if (!testDataOnly) {
				writePictures(tc_plots, null, 0);
			}
			
			// TESTCASE
			for (TestItem<?> testitem : testobject.getTestCaseList()) {
				if (testitem instanceof TestCase) {
					TestCase testcase = (TestCase) testitem;
					
					startTestcase(testcase);
					
					writeStubcode(testcase);
					writePrologEpilog(testcase);
					
					if (!testDataOnly) {
						writePictures(ts_plots, testcase, 0);
					}
					
					// TESTSTEP
					for (TestItem<?> ts : testcase.getTestItems()) {
						// Every child of a test case is cast to TestStep.
						TestStep teststep = (TestStep) ts;					
						// An executed step is copied from the fragment written earlier by
						// createTeststep; if that file is missing, appendFile throws and the
						// report is abandoned.
						if (teststep.getTestDataState().contains(TestDataState.EXECUTED)) {
							File file = new File(reportdirectory + "\\" + teststep.getId() + ".xml");
							appendFile(file, false);
							executionService.progress(testobject);
						} else {
							// Steps that were not executed are written directly, without
							// evaluation against actual values.
							writeTeststep(teststep, testDataOnly, null);
						}
					}

					writer.endElement();
				}
				else if (testitem instanceof ScenarioTestCase) {
					ScenarioTestCase testcase = (ScenarioTestCase) testitem;
					if (testcase.getTestDataState().contains(TestDataState.EXECUTED)) {
						File file = new File(reportdirectory + "\\" + testcase.getId() + ".xml");
						appendFile(file, false);
					}
					else {
						startTestcase(testcase);
						writer.endElement();
					}
				}
				
			}

			// Closes the testobject element and then the report root.
			writer.endElement();
			
			writer.endElement();
			
			// report end
			writer.close();
		} catch (Throwable x) {
			String message = x.getLocalizedMessage();
			FileUtilities.trace(String.format("XMLReport: Error creating XML result file. %s\n", message != null ? message : ""));
			x.printStackTrace();
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable e) {
				}
				writer = null;
			}
			try {
				outfile.close();
			} catch (Throwable e) {
			}
			return;
		}
		writer = null;
		if (!testDataOnly) {
			testobject.setEvaluated();
		}
	}

	/**
	 * Writes the union of module, test object and test case requirements once; a HashSet removes
	 * duplicates, so the output order follows the set rather than any source order. It also
	 * records each test case's linking for startTestcase by matching reference item external ids
	 * to test case ids.
	 */
	private void writeRequirementsForAll()
			throws IOException {
		
		TestDefinition td = (TestDefinition) testobject.getModule()
				.getIteProxy().getDelegate();
		Procedure p = (Procedure) testobject.getIteProxy().getDelegate();
		RequirementLinking rqmtModuleLinking = td.getRequirementLinking();
		RequirementLinking rqmtTestObjectLinking = p.getRequirementLinking();
		List<? extends ReferenceItem> referenceItems = p.getReferenceItems();
		// Test cases are indexed by database id so reference items can be matched without a nested
		// loop; items whose external id matches no test case are skipped.
		HashMap<Long, TestItem<?>> tcMap = new HashMap<Long, TestItem<?>>();
		for (TestItem<?> tc : testobject.getTestCaseList()) {
			tcMap.put(tc.getId(), tc);
		}
		for (ReferenceItem refItem : referenceItems) {
			TestItem<?> testItem = tcMap.get(refItem.getExternalId());
			if (testItem != null) {
				testCaseRequirements.put(testItem,
						refItem.getRequirementLinking());
			}
		}

		Set<Requirement> requirements = new HashSet<Requirement>();
		requirements.addAll(rqmtModuleLinking.getLinkedRequirements());
		requirements.addAll(rqmtTestObjectLinking.getLinkedRequirements());
		for (RequirementLinking links : testCaseRequirements.values()) {
			requirements.addAll(links.getLinkedRequirements());
		}
		if (requirements.isEmpty()) {
			return;
		}

		writeRequirementList(requirements);
	}

	/**
	 * Writes the module's linked requirements, or nothing when there are none.
	 */
	private void writeRequirementsForModule()
			throws IOException {
		TestDefinition td = (TestDefinition) testobject.getModule()
				.getIteProxy().getDelegate();
		RequirementLinking rqmtModuleLinking = td.getRequirementLinking();

		Set<Requirement> requirements = new HashSet<Requirement>();
		requirements.addAll(rqmtModuleLinking.getLinkedRequirements());
		if (!requirements.isEmpty()) {
			writeRequirementList(requirements);
		}
	}

	/**
	 * Writes the test object's linked requirements, or nothing when there are none.
	 */
	private void writeRequirementsForTestObject()
			throws IOException {
		Procedure p = (Procedure) testobject.getIteProxy().getDelegate();
		RequirementLinking rqmtTestObjectLinking = p.getRequirementLinking();

		Set<Requirement> requirements = new HashSet<Requirement>();
		requirements.addAll(rqmtTestObjectLinking.getLinkedRequirements());
		if (!requirements.isEmpty()) {
			writeRequirementList(requirements);
		}
	}

	/**
	 * Writes one requirement element per entry, splitting its version into major and minor
	 * numbers.
	 */
	private void writeRequirementList(Set<Requirement> requirements)
			throws IOException {
		writer.startElement("requirements");
		for (Requirement r : requirements) {
			VersionNumber version = r.getVersionNumber();
			writer.writeElement(
					"requirement",
					new String[] { 
							"doc_name", r.getDocument().getTitle(),
							"doc_alias", r.getDocument().getAlias(),
							"id", String.format("%d", r.getRequirementId()), 
							"version", String.format("%d", version.getMajorNumber()),
							"minor_version", String.format("%d", version.getMinorNumber()),
							"short", r.getShortDescription(),
							"text", r.getText(),
							"order_no", String.format("%d", r.getPositionInDocument()) });
		}
		writer.endElement();
	}
	
	/**
	 * Writes a teststep element with inputs and results for an ordinary step or a scenario time
	 * step. Ordinary steps evaluate their own macros and ignore the passed list, while time steps
	 * use the list given. It sets the visitor state first, so visit reports values for this step
	 * only.
	 */
	private void writeTeststep(TestStep teststep, boolean testDataOnly, List<TDBEvaluationMacro> evalMacros) throws IOException {
		String tsnumber;
		ArrayList<String> attributes = new ArrayList<String>();
		TimeStep timestep;
		
		if (teststep instanceof TimeStep) {
			timestep = (TimeStep)teststep;
		}
		else {
			timestep = null;
			TDBEvaluationMacroProvider provider = TDBFactory.createEvalutionMacroProvider(teststep);
			provider.evaluate();
			evalMacros = provider.getEvalutionMacros();
		}
		currentTestStep = teststep;
		
		// Time steps are numbered by their own number; other steps by case and step number, such
		// as "2.4".
		if (timestep != null) {
			tsnumber = Integer.toString(timestep.getNumber());
		}
		else {
			tsnumber = teststep.getTestCaseNumber() + "." + teststep.getTestStepNumber();
		}
		
		// write start of teststep
		attributes.add("id");
		attributes.add(tsnumber);
		attributes.add("dbid");
		attributes.add(Long.toString(teststep.getId()));
		String text = teststep.getName();
		if (teststep.getName().length() != 0) {
			attributes.add("name");
			attributes.add(text);
		}
		text = teststep.getDescription();
		if (text != null && text.length() != 0) {
			attributes.add("description");
			attributes.add(text);
		}
		text = teststep.getSpecification();
		if (text != null && text.length() != 0) {
			attributes.add("specification");
			attributes.add(text);
		}
		text = teststep.getComment();
		if (text != null && text.length() != 0) {
			attributes.add("comment");
			attributes.add(text);
		}

		// Time steps always count as executed; only ordinary steps that were not executed clear
		// the flag.
		teststepExecuted = true;
		if (timestep != null) {
			attributes.add("success");
			// A time step is ok only when its evaluation result is PASSED, and it carries no
			// detail results or repeat count.
			if (((TimeStep)teststep).getPassed() == Evaluable.Result.PASSED) {
				attributes.add("ok");
			}
			else {
				attributes.add("notok");
			}
		}
		else {
			attributes.add("success");
			Set<TestDataState> dataState = teststep.getTestDataState();
			if (dataState.contains(TestDataState.EXECUTED)) {
				if (dataState.contains(TestDataState.FAILED)) {
					attributes.add("notok");
				}
				else {
					attributes.add("ok");
				}
				if (dataState.contains(TestDataState.TESTDATA)) {
					attributes.add("testdata_success");
					if (dataState.contains(TestDataState.TESTDATA_FAILED)) {
						attributes.add("notok");
					}
					else {
						attributes.add("ok");
					}
				}
				if (dataState.contains(TestDataState.CALLTRACE)) {
					attributes.add("calltrace_success");
					if (dataState.contains(TestDataState.CALLTRACE_FAILED)) {
						attributes.add("notok");
					}
					else {
						attributes.add("ok");
					}
				}
				if (dataState.contains(TestDataState.EVALMACROS)) {
					attributes.add("evalmacro_success");
					if (dataState.contains(TestDataState.EVALMACROS_FAILED)) {
						attributes.add("notok");
					}
					else {
						attributes.add("ok");
					}
				}
			}
			else {
				teststepExecuted = false;
				attributes.add("notexecuted");
			}
			attributes.add("repeat_count");
			attributes.add(Integer.toString(teststep.getRepeatCount()));
		}
		
		writer.startElement("teststep", attributes.toArray(new String[0]));
		attributes.clear();
		
		if (!testDataOnly) {
			// Array plots are picked by the step's test case and named by its step number.
			writePictures(array_plots, teststep.getTestCase(), teststep.getTestStepNumber());
		}
		
		List<TDBInterfaceObject> teststep_interface = null;
		try {
			// The test step must be selected before its interface is read; the list is copied so
			// the optional sort does not touch the provider's list.
			tdbtestobject.setTestStep(teststep);
			teststep_interface = new LinkedList<TDBInterfaceObject>(tdbtestobject.getTestStepInterface());
			// Sorting by qualified name happens only when the interface.sort preference is set.
			if (Services.require(PreferenceService.class).getBoolean("interface.sort")) {
				Collections.sort(teststep_interface, new Comparator<TDBInterfaceObject>() {
					public int compare(TDBInterfaceObject o1, TDBInterfaceObject o2) {
						return o1.getQualifiedName().compareTo(o2.getQualifiedName());
					}
				});				
			}
		}
		catch (Exception x) {
			String message = x.getLocalizedMessage();
			FileUtilities.trace(String.format("XMLReport: Error opening TDB for Teststep %s(%d).\n%s\n", tsnumber, teststep.getId(), message != null ? message : ""));
			x.printStackTrace();
			teststep.removeTestDataState(TestDataState.getExecutionStates());
		}

		try {
			writePrologEpilog(teststep);
			writeStubcode(teststep);
			
			// The call trace is written only when call trace checking applies to this step.
			if (teststep.getTestDataState().contains(TestDataState.CALLTRACE)) {
				writeCalltrace(teststep);
			}
			
			// write all inputs for the teststep
			writer.startElement("inputs");
			// Only Input objects are visited here, and only Expected objects in the results
			// section below.
			currentPassing = IFPass.IN;
			if (teststep_interface != null) {
				for (TDBInterfaceObject i : teststep_interface) {
					if (DataType.Input == i.getDataType()) {
						i.accept(this);
					}
				}
			}
			writer.endElement();

				// write all results for the teststep
			writer.startElement("results");
			currentPassing = IFPass.OUT;
			if (teststep_interface != null) {
				for (TDBInterfaceObject i : teststep_interface) {
					if (DataType.Expected == i.getDataType()) {
						i.accept(this);
					}
				}
			}
			if (evalMacros != null) {
				writeEvalMacros(evalMacros);
			}
			writer.endElement();
			
				// end of teststep
			writer.endElement();
		} catch(Throwable t){
			String message = t.getLocalizedMessage();
			FileUtilities.trace(String.format("XMLReport: Error writing file for Test Step %s(%d). %s\n", tsnumber, teststep.getId(), message != null ? message : ""));
			t.printStackTrace();
		}
	}
	
	/**
	 * Writes one step's fragment file named after its database id, which createReport later copies
	 * and deletes. Errors are traced and the stream is always closed.
	 */
	public void createTeststep(TestStep teststep) {
		FileOutputStream outfile = null;
		try {
			String filename = reportdirectory + "\\" + teststep.getId() + ".xml";

			// create output stream
			outfile = new FileOutputStream(new File(filename));
			writer = new XmlOutputStreamWriter(outfile);

			writeTeststep(teststep, false, null);
			
			// close file handle
			writer.close();
		} catch (Throwable iox) {
			String message = iox.getLocalizedMessage();
			FileUtilities.trace(String.format("XMLReport: Error creating XML result file for teststep %d.%d. %s\n", teststep.getTestCaseNumber(),
					teststep.getTestStepNumber(), message != null ? message : ""));
			iox.printStackTrace();
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (outfile != null) {
				try {
					outfile.close();
				} catch (Throwable e) {
				}
			}
		}
		writer = null;
	}
	
	/**
	 * Groups evaluation macros by time step number: macros a and b at step 1 and c at step 3 give
	 * {1: [a, b], 3: [c]}.
	 */
	Map<Integer, List<TDBEvaluationMacro>> createSCEEvalmacromap(List<TDBEvaluationMacro> evalMacros) {
		Map<Integer, List<TDBEvaluationMacro>>result = new HashMap<Integer, List<TDBEvaluationMacro>>();
		
		for (TDBEvaluationMacro macro : evalMacros) {
			Integer ts = macro.getTimeStep();
			List<TDBEvaluationMacro> list = result.get(ts);
			if (list == null) {
				list = new ArrayList<TDBEvaluationMacro>();
				result.put(ts, list);
			}
			
			list.add(macro);
		}
		
		return result;
	}
	
	/**
	 * Evaluates a scenario test case and writes its fragment file: the testcase element, the call
	 * trace, an empty results element, then the time steps. It needs the scenario evaluator, so it
	 * applies only to component tests.
	 */
	public void createScenario(ScenarioTestCase testcase) {
		List<TDBEvaluationMacro> evalMacros = TDBFactory.getEvalutionMacros(testcase);
		SCEEvaluator.evaluate(testcase, evalMacros);
		
		FileOutputStream outfile = null;
		try {
			// create output stream
			String filename = reportdirectory + "\\" + testcase.getId() + ".xml";
			outfile = new FileOutputStream(new File(filename));
			writer = new XmlOutputStreamWriter(outfile);
			
			startTestcase(testcase);
			
			List<TDBCalltraceEntry> expected = SCEEvaluator.getExpectedCalltrace();
			List<TDBCalltraceEntry> actual = SCEEvaluator.getActualCalltrace();
			// A call trace is written when either list has entries; the entries are treated as
			// executed and the overall result follows CALLTRACE_FAILED.
			if ((expected != null && !expected.isEmpty()) || (actual != null && !actual.isEmpty())) {
				writeCallTrace(expected, actual, true, !testcase.getTestDataState().contains(TestDataState.CALLTRACE_FAILED) ? "ok" : "notok", testcase.getId());
			}

			writer.startElement("results");
			Map<Integer, List<TDBEvaluationMacro>> evalMacroMap = createSCEEvalmacromap(evalMacros);
			writer.endElement();
			
			// Time steps with no data and no evaluation macros are left out.
			for (TimeStep ts : SCEEvaluator.getTimeSteps()) {
				List<TDBEvaluationMacro> list = evalMacroMap.get(new Integer(ts.getNumber()));
				if (!ts.hasData() && list == null) {
					continue;
				}
				writeTeststep(ts, false, list);
			}

			// Closes the testcase element opened by startTestcase.
			writer.endElement();
			
			writer.close();
		} catch (Throwable iox) {
			String message = iox.getLocalizedMessage();
			FileUtilities.trace(String.format("XMLREport: Error creating XML result file for Scenario %d %s. %s\n", testcase.getTestCaseNumber(), testcase.getName(), message != null ? message : ""));
			iox.printStackTrace();
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (outfile != null) {
				try {
					outfile.close();
				} catch (Throwable e) {
				}
			}
		}
		writer = null;
	}
	
	/**
	 * Scenario reports follow the same path as the normal full report.
	 */
	public void createScenarioReport() {
		createReport();
	}
	
	/**
	 * Climbs the chain of array elements to the outermost enclosing array; for an element of b
	 * where b is itself an element of a, it returns a. It returns null when the object is not an
	 * array element.
	 */
	TDBArray getOutermostArray(TDBInterfaceObject tdb_object) {
		TDBArrayElement arrayElementObject = tdb_object.getArrayElementObject();
		TDBArray tdb_result = null;
		while (arrayElementObject != null) {
			tdb_result = arrayElementObject.getArrayObject();
			arrayElementObject = tdb_result.getArrayElementObject();
		} 
		
		return tdb_result;
	}
	
	/**
	 * Dynamic objects lose their first dotted segment, so "x.y.z" becomes "y.z"; a name without a
	 * dot stays whole because indexOf gives -1.
	 */
	private String getObjectName(TDBInterfaceObject iobject) {
		String name = iobject.getQualifiedName();
		
		if (iobject.isDynamicObject()) {
			name = name.substring(name.indexOf('.') + 1);
		}
		
		return name;
	}
	
	/**
	 * Only the exact text "0" maps to false; "1", "2" or any other text maps to true.
	 */
	private String convertBoolean(String value) {
		if (value.equals("0")) {
			return "false";
		}
		else {
			return "true";
		}
	}
	
	/**
	 * Writes one input or result element per interface object with data and a passing in the
	 * current direction. Unions visit only their selected component here and return false, while
	 * array elements and dynamic objects return true without writing anything.
	 */
	public boolean visit(TDBObject object) {
		if (object instanceof TDBInterfaceObject) {
			TDBInterfaceObject iobject = (TDBInterfaceObject) object;
			IFObject ifobject = iobject.getInterfaceObject();
			boolean has_passing = ifobject.getPassing().hasPassing(currentPassing);
			
			if (iobject instanceof TDBUnion) {
				TDBUnion union = (TDBUnion) iobject;
				TDBObject component = union.getSelectedComponent();
				if (component != null) {
					component.accept(this);
				}
				return false;
			}
			else if (iobject instanceof TDBArrayElement) {
				return true;
			}
			else if (iobject instanceof TDBDynamic) {
				return true;
			}
			else {
				// An expected array without data is reported as a failed "no values" result,
				// unless its outermost array holds data or it is a dynamic object not among the
				// step's output dynamic objects.
				if (iobject instanceof TDBArray) {
					// an expected array without data is reported as a failed result
					if (	(IFPass.OUT == currentPassing) &&
							has_passing &&
							!iobject.hasData()) {
						
						// skip if the outermost array holds data
						TDBArray outermost_array = getOutermostArray(iobject);
						if ((outermost_array != null) && outermost_array.hasData()) {
							return false;
						}
						
						if (iobject.isDynamicObject()) {
							if (!tdbtestobject.getTestStep(currentTestStep).getDynamicObjects(IFPass.OUT).contains(iobject.getDynamicObject())) {
								return false;
							}
						}
						
						ArrayList<String> attributes = new ArrayList<String>();
						
						attributes.add("name");
						attributes.add(getObjectName(iobject));
						attributes.add("id");
						attributes.add(Long.toString(iobject.getTypeId()));
						attributes.add("expected_value");
						attributes.add("no values");
						attributes.add("actual_value");
						attributes.add("no values");
						attributes.add("success");
						attributes.add("notok");
						
						try {
							writer.writeElement("result", attributes.toArray(new String[0]));
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						return false;
					}
					return true;
				}
				
				// Objects with no passing in the current direction are skipped, and so are their
				// children.
				if (!has_passing) {
					return false;
				}
				
				if (iobject.hasData()) {
					TDBValue tdbvalue = iobject.getValue();
					
					if (tdbvalue != null) {
						try {
							ArrayList<String> attributes = new ArrayList<String>();
							IFType type = ifobject.getType();
							String unit = "";
							ASAPInfo asapInfo = ifobject.getASAPInfo();
							if (asapInfo != null) {
								// The unit is wrapped in brackets, so a unit rpm is written as
								// "[rpm]"; without ASAP info it is empty.
								unit = String.format("[%s]", asapInfo.getUnit());
							}
							
							attributes.add("name");
							attributes.add(getObjectName(iobject));
							attributes.add("unit");
							attributes.add(unit);
							attributes.add("id");
							attributes.add(Long.toString(iobject.getTypeId()));							
							// The name and id come from the dynamic wrapper, while values are read
							// from the object it wraps.
							if (iobject instanceof TDBDynamic) {
								iobject = ((TDBDynamic)iobject).getTDBObject();
							}
							String tagname;
							if (currentPassing == IFPass.IN) {
								tagname = "input";
								String value = tdbvalue.getInputValue(iobject, tdbtestobject.getConverter());
								// A missing input or expected value is shown as "-"; boolean
								// values are normalised and other values get their ASAP bounds
								// expanded.
								if (value == null) {
									value = "-";
								}
								else {
									// convert boolean values
									if (type == IFType.BOOLEAN) {
										value = convertBoolean(value);
									}
									else {
										value = expandASAPMinMax(iobject, value);
									}
								}
								attributes.add("value");
								attributes.add(value);
							}
							else {
								tagname = "result";
								String expvalue = tdbvalue.getExpectedValue(iobject, tdbtestobject.getConverter());
								if (expvalue == null) {
									expvalue = "-";
								}
								else {
									// convert boolean values
									if (type == IFType.BOOLEAN) {
										expvalue = convertBoolean(expvalue);
									}
									else {
										expvalue = expandASAPMinMax(iobject, expvalue);
									}
								}

								
								attributes.add("expected_value");
								attributes.add(expvalue);
								
								// Actual values appear only for executed steps; a missing actual
								// value is shown as "-" and counted as notok.
								if (teststepExecuted) {
									String value = tdbvalue.getActualValue(iobject, tdbtestobject.getConverter());
									if (value != null) {

										// convert boolean values
										if (type == IFType.BOOLEAN) {
											value = convertBoolean(value);
										}
										
										attributes.add("actual_value");
										attributes.add(value);
										attributes.add("success");
										attributes.add(tdbvalue.getResult() == TDBValue.Result.Passed ? "ok" : "notok");
									}
									else {
										attributes.add("actual_value");
										attributes.add("-");
										attributes.add("success");
										attributes.add("notok");
									}
								}
							}
							attributes.add("use");
							boolean useinreport = ifobject.useInReport();
							// Objects hidden from the report are still marked for use when they
							// are outputs whose value did not pass.
							if (!useinreport && currentPassing.isOUT() && tdbvalue.getResult() != TDBValue.Result.Passed) {
								useinreport = true;
							}
							if (useinreport) {
								attributes.add("1");
							}
							else {
								attributes.add("0");
							}							
							
							writer.writeElement(tagname, attributes.toArray(new String[0]));
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Appends the ASAP minimum or maximum after the literal placeholders, so "*min*" with a
	 * minimum of -40 becomes "*min* (-40)"; the \Q...\E quoting makes the asterisks match
	 * literally. Values are unchanged when no ASAP info or bound exists.
	 */
	private String expandASAPMinMax(TDBInterfaceObject iobject, String value) {
		ASAPInfo asapInfo = iobject.getInterfaceObject().getASAPInfo();
		if (asapInfo != null) {
			if (value.contains("*min*")) {
				String minValue = asapInfo.getMinValue();
				if (minValue != null) {
					value = value.replaceAll(String.format("\\Q%s\\E", "*min*"), String.format("%s (%s)", "*min*", minValue));
				}
			}
			if (value.contains("*max*")) {
				String maxValue = asapInfo.getMaxValue();
				if (maxValue != null) {
					value = value.replaceAll(String.format("\\Q%s\\E", "*max*"), String.format("%s (%s)", "*max*", maxValue));
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Connection handling is left entirely to the TDB test object.
	 */
	public ITestDatabase connect() {
		return tdbtestobject.connect();
	}

	public void disconnect() {
		tdbtestobject.disconnect();		
	}

	/**
	 * Nothing needs to be released here.
	 */
	public void shutdown() {
	}
}
