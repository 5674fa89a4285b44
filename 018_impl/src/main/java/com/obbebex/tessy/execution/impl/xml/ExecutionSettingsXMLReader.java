/*
 * Loads a batch test XML file into an existing ExecutionSettings object for the given project.
 * readXML parses with DOCTYPE declarations refused, checks the root tag and switches all five
 * operations off. Each operation element then switches its own on and sets its options, report
 * directory and report arguments, and, for coverage reports, its requirement documents and test
 * means. Last, it walks the nested element tags down the project tree by type and name and stores
 * the leaves found as the selected elements.
 */
package com.obbebex.tessy.execution.impl.xml;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.ite.testmeans.api.TestMeanService;
import com.obbebex.tessy.execution.api.ExecutionInstrumentation;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the batch test file that {@link ExecutionSettingsXMLWriter} writes back into execution
 * settings: the operations with their options, report arguments, requirements and test means,
 * and the selected elements of the project tree, found by their names.
 */
public class ExecutionSettingsXMLReader implements ExecutionSettingsXMLNames {
	/**
	 * Changed in place by readXML; nothing is returned.
	 */
	private final ExecutionSettings settings;
	/**
	 * Root of the element lookup, expander of report directories, and source of the ITE project
	 * for requirement and test mean lookups.
	 */
	private final com.obbebex.tessy.model.common.api.Project project;

	public ExecutionSettingsXMLReader(ExecutionSettings settings, com.obbebex.tessy.model.common.api.Project project) {
		this.settings = settings;
		this.project = project;
	}

	/**
	 * Parse or read failures are rethrown unchecked, as the writer does.
	 */
	public void readXML(File file) {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A file with a DOCTYPE declaration fails to parse here and surfaces as the
			// RuntimeException below.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Element root = doc.getDocumentElement();
		// Nothing in the settings has changed yet when a wrong root tag is reported.
		if (!TAG_BATCHTEST.equals(root.getTagName())) {
			throw new RuntimeException(String.format("`%s` is no batch test file.", file.getName()));
		}
		// Only the five flags are reset: an operation missing from the file ends up off, but its
		// directory and options keep whatever the settings held before.
		settings.setExecuteTest(false);
		settings.setGenerateBatchReport(false);
		settings.setGenerateTestReport(false);
		settings.setGenerateExecutionCoverageReport(false);
		settings.setGeneratePlanningCoverageReport(false);
		// Operations are read in document order, so a key given twice leaves the settings of its
		// last element.
		for (Element operations : children(root, TAG_OPERATIONS)) {
			for (Element operation : children(operations, TAG_OPERATION)) {
				readOperation(operation);
			}
		}
		// The selection is replaced, not merged; a file without elements tags leaves it empty.
		List<TessyTreeItem> elements = new ArrayList<TessyTreeItem>();
		for (Element elementsElement : children(root, TAG_ELEMENTS)) {
			readElements(elementsElement, project, elements);
		}
		settings.setElements(elements);
	}

	private void readOperation(Element operation) {
		// A missing key attribute reads as an empty string and matches no branch below, so the
		// operation is ignored.
		String key = operation.getAttribute(ATTR_KEY);
		Map<String, String> options = readOptions(operation);
		List<ReportOption> arguments = readArguments(operation);
		// Expanded through the project; an absent option stays null and is passed on as null.
		String directory = options.get(KEY_REPORT_OUTPUT_DIRECTORY);
		if (directory != null) {
			directory = project.expand(directory);
		}
		if (KEY_EXECUTE_TEST.equals(key)) {
			settings.setExecuteTest(true);
			// Boolean.parseBoolean gives true only for "true" in any case, so an absent option
			// turns that setting off.
			settings.setCheckInterface(Boolean.parseBoolean(options.get(KEY_CHECK_INTERFACE)));
			settings.setGenerateDriver(Boolean.parseBoolean(options.get(KEY_GENERATE_DRIVER)));
			settings.setRun(Boolean.parseBoolean(options.get(KEY_RUN)));
			settings.setCreateNewTestRun(Boolean.parseBoolean(options.get(KEY_CREATE_NEW_TESTRUN)));
			String instrumentation = options.get(KEY_INSTRUMENTATION);
			if (instrumentation != null) {
				// valueOf throws IllegalArgumentException for a name that is no
				// ExecutionInstrumentation constant; it is not caught here.
				settings.setInstrumentation(ExecutionInstrumentation.valueOf(instrumentation));
			}
		} else if (KEY_GENERATE_BATCH_REPORT.equals(key)) {
			settings.setGenerateBatchReport(true);
			settings.setBatchReportDirectory(directory);
			settings.setBatchReportOptions(arguments);
		} else if (KEY_GENERATE_TEST_REPORT.equals(key)) {
			settings.setGenerateTestReport(true);
			settings.setTestReportDirectory(directory);
			settings.setTestReportOptions(arguments);
		} else if (KEY_GENERATE_EXECUTION_COVERAGE_REPORT.equals(key)) {
			settings.setGenerateExecutionCoverageReport(true);
			settings.setExecutionCoverageReportDirectory(directory);
			settings.setExecutionCoverageReportOptions(arguments);
			settings.setExecutionCoverageReportRequirements(readRequirements(operation));
			settings.setExecutionCoverageReportTestMeans(readTestMeans(operation));
		} else if (KEY_GENERATE_PLANNING_COVERAGE_REPORT.equals(key)) {
			settings.setGeneratePlanningCoverageReport(true);
			settings.setPlanningCoverageReportDirectory(directory);
			settings.setPlanningCoverageReportOptions(arguments);
			settings.setPlanningCoverageReportRequirements(readRequirements(operation));
			settings.setPlanningCoverageReportTestMeans(readTestMeans(operation));
		}
	}

	/**
	 * A key repeated within an operation keeps the value of its last option element.
	 */
	private static Map<String, String> readOptions(Element operation) {
		Map<String, String> result = new HashMap<String, String>();
		for (Element options : children(operation, TAG_OPTIONS)) {
			for (Element option : children(options, TAG_OPTION)) {
				result.put(option.getAttribute(ATTR_KEY), option.getAttribute(ATTR_VALUE));
			}
		}
		return result;
	}

	private static List<ReportOption> readArguments(Element operation) {
		List<ReportOption> result = new ArrayList<ReportOption>();
		for (Element arguments : children(operation, TAG_ARGUMENTS)) {
			for (Element argument : children(arguments, TAG_ARGUMENT)) {
				String name = argument.getAttribute(ATTR_NAME);
				// Each argument becomes a boolean report option named by its name attribute;
				// anything but "true" reads as false.
				ReportOption option = new ReportOption(name, name, false);
				option.setValue(Boolean.parseBoolean(argument.getAttribute(ATTR_VALUE)));
				result.add(option);
			}
		}
		return result;
	}

	/**
	 * Requirement documents are found by name among those of the project; unknown names are
	 * dropped.
	 */
	private List<RequirementDocument> readRequirements(Element operation) {
		List<String> names = readNames(operation, TAG_REQUIREMENTS, TAG_REQUIREMENT);
		List<RequirementDocument> result = new ArrayList<RequirementDocument>();
		// The service is asked only when names are given; the result follows the service's order,
		// and a name listed twice adds nothing extra.
		if (!names.isEmpty()) {
			for (RequirementDocument document : Services.require(RequirementDocumentService.class)
					.getRequirementDocuments(getITEProject())) {
				if (names.contains(document.getName())) {
					result.add(document);
				}
			}
		}
		return result;
	}

	private List<TestMean> readTestMeans(Element operation) {
		List<String> names = readNames(operation, TAG_TESTMEANS, TAG_TESTMEAN);
		List<TestMean> result = new ArrayList<TestMean>();
		if (!names.isEmpty()) {
			for (TestMean testMean : Services.require(TestMeanService.class).getAllTestMeans(getITEProject())) {
				if (names.contains(testMean.getName())) {
					result.add(testMean);
				}
			}
		}
		return result;
	}

	private Project getITEProject() {
		// Requires the project's ITE proxy to be a ProjectProxy, whose delegate is passed to the
		// requirement and test mean services.
		return ((ProjectProxy) project.getIteProxy()).getDelegate();
	}

	private static List<String> readNames(Element operation, String listTag, String tag) {
		List<String> result = new ArrayList<String>();
		for (Element list : children(operation, listTag)) {
			for (Element element : children(list, tag)) {
				// A missing name attribute is read as an empty string.
				result.add(element.getAttribute(ATTR_NAME));
			}
		}
		return result;
	}

	/**
	 * The writer writes each selected element with the path of its ancestors, so an element
	 * without child elements is a selected one. Names that no longer exist are skipped.
	 */
	private static void readElements(Element xmlElement, TessyTreeItem parent, List<TessyTreeItem> result) {
		// A null tag takes every child element. For folder A holding module m holding testobject
		// t, the walk finds A, then m, then adds t; if A is not found, its whole subtree is
		// skipped.
		for (Element child : children(xmlElement, null)) {
			TessyTreeItem item = findChild(parent, child);
			if (item == null) {
				continue;
			}
			if (children(child, null).isEmpty()) {
				result.add(item);
			} else {
				readElements(child, item, result);
			}
		}
	}

	private static TessyTreeItem findChild(TessyTreeItem parent, Element xmlElement) {
		String tag = xmlElement.getTagName();
		String name = xmlElement.getAttribute(ATTR_NAME);
		for (TessyTreeItem child : parent.getChilds()) {
			// The tag decides which item type may match, and an unknown tag matches nothing. The
			// first child of that type with the same name wins.
			boolean type = TAG_TESTCOLLECTION.equals(tag) && child instanceof com.obbebex.tessy.model.common.api.Document
					|| TAG_FOLDER.equals(tag) && child instanceof Folder
					|| TAG_MODULE.equals(tag) && child instanceof Module
					|| TAG_TESTOBJECT.equals(tag) && child instanceof TestObject;
			if (type && name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		// Only element nodes count, so whitespace text and comments between tags are skipped;
		// document order is kept.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
