/*
 * Serializes an ExecutionSettings object, plus the tree items it selects within a Project, into an
 * indented XML batch-test file. writeXML builds a DOM whose "batchtest" root holds two children.
 * The first is "operations", with one "operation" for each enabled settings flag. The second is
 * "elements", which rebuilds the project tree around the selected items. Settings values become
 * key/value attributes, and report directories are passed through project.collapse before they are
 * written. Both fields are fixed at construction, and each writeXML call builds a fresh document
 * from the current settings.
 */
package com.obbebex.tessy.execution.impl.xml;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExecutionSettingsXMLWriter {
	private final ExecutionSettings settings;
	private final Project project;
	
	public ExecutionSettingsXMLWriter(ExecutionSettings settings, Project project) {
		this.settings = settings;
		this.project = project;
	}
	
	/**
	 * Builds the whole DOM in memory and only then serializes it to the file. DOM, parser and
	 * transformer failures, including the factory configuration Error, are all rethrown wrapped in
	 * an unchecked RuntimeException, so callers see no checked exceptions.
	 */
	public void writeXML(File file) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
  
            // root elements
            Document doc = docBuilder.newDocument();
            // The root must be built and appended before the transform, because the transformer
            // writes only what is attached to the document at that moment.
            Element rootElement = createBatchTest(doc);
            doc.appendChild(rootElement);
  
            // write the content into xml file
            StreamResult result = new StreamResult(file);
            DOMSource source = new DOMSource(doc);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // OutputKeys.INDENT only turns indentation on; this processor-specific key is what
            // sets each nesting level to four spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.transform(source, result);
        } catch (DOMException e) {
            throw new RuntimeException(e);
        } catch (TransformerConfigurationException e) {
        	throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
        	throw new RuntimeException(e);
		} catch (TransformerFactoryConfigurationError e) {
        	throw new RuntimeException(e);
		} catch (TransformerException e) {
        	throw new RuntimeException(e);
		}
        
	}
	
	private Element createBatchTest(Document doc) {
		Element batchTest = doc.createElement("batchtest");
		batchTest.appendChild(createOperations(doc));
		batchTest.appendChild(createElements(doc));
		return batchTest;
	}

	/**
	 * Each flag is checked independently, and operations always appear in this fixed order:
	 * executeTest, batch report, test report, execution coverage, planning coverage. If no flag is
	 * set, an empty "operations" element is still returned.
	 */
	private Element createOperations(Document doc) {
		Element operations = doc.createElement("operations");
		if (settings.getExecuteTest()) {
			Element operation = createOperation(doc, "executeTest");
			operation.appendChild(this.createTestExecutionOptions(doc));
			operations.appendChild(operation);
		}
		if (settings.getGenerateBatchReport()) {
			Element operation = createOperation(doc, "generateBatchReport");
			operation.appendChild(this.createBatchReportOptions(doc));
			operation.appendChild(this.createBatchReportArguments(doc));
			operations.appendChild(operation);
		}
		if (settings.getGenerateTestReport()) {
			Element operation = createOperation(doc, "generateTestReport");
			operation.appendChild(this.createTestReportOptions(doc));
			operation.appendChild(this.createTestReportArguments(doc));
			operations.appendChild(operation);
		}
		if (settings.getGenerateExecutionCoverageReport()) {
			Element operation = createOperation(doc, "generateExecutionCoverageReport");
			operation.appendChild(this.createExecutionCoverageReportOptions(doc));
			operation.appendChild(this.createExecutionCoverageReportArguments(doc));
			// Only the two coverage operations carry requirement and test-mean lists, after their
			// options and arguments.
			operation.appendChild(this.createExecutionCoverageRequirements(doc));
			operation.appendChild(this.createExecutionCoverageTestMeans(doc));
			operations.appendChild(operation);
		}
		if (settings.getGeneratePlanningCoverageReport()) {
			Element operation = createOperation(doc, "generatePlanningCoverageReport");
			operation.appendChild(this.createPlanningCoverageReportOptions(doc));
			operation.appendChild(this.createPlanningCoverageReportArguments(doc));
			operation.appendChild(this.createPlanningCoverageRequirements(doc));
			operation.appendChild(this.createPlanningCoverageTestMeans(doc));
			operations.appendChild(operation);
		}
		return operations;
	}

	private Element createOperation(Document doc, String key) {
		Element operation = doc.createElement("operation");
		operation.setAttribute("key", key);
		return operation;
	}
	
	/**
	 * A LinkedHashMap keeps insertion order, so the options are written in exactly this order. The
	 * boolean settings are rendered later by toString as "true" or "false". The instrumentation
	 * enum is written by its name() rather than by any display text.
	 */
	private Element createTestExecutionOptions(Document doc) {
		Map<String, Object> options = new LinkedHashMap<String, Object>();
		options.put("checkInterface", settings.getCheckInterface());
		options.put("generateDriver", settings.getGenerateDriver());
		options.put("run", settings.getRun());
		options.put("createNewTestRun", settings.getCreateNewTestRun());
		options.put("instrumentation", settings.getInstrumentation().name());
		return createOptions(doc, options);
	}
	
	private Element createBatchReportOptions(Document doc) {
		Map<String, Object> options = new LinkedHashMap<String, Object>();
		// The batch report directory is passed through project.collapse, and the result becomes
		// the option value. The same pattern is used for the other three report kinds.
		options.put("reportOutputDirectory", project.collapse(settings.getBatchReportDirectory()));
		return createOptions(doc, options);
	}
	
	private Element createBatchReportArguments(Document doc) {
		return this.createArguments(doc, settings.getBatchReportOptions());
	}

	
	private Element createTestReportOptions(Document doc) {
		Map<String, Object> options = new LinkedHashMap<String, Object>();
		options.put("reportOutputDirectory", project.collapse(settings.getTestReportDirectory()));
		return createOptions(doc, options);
	}
	
	private Element createTestReportArguments(Document doc) {
		return this.createArguments(doc, settings.getTestReportOptions());
	}
	
	private Element createExecutionCoverageReportOptions(Document doc) {
		Map<String, Object> options = new LinkedHashMap<String, Object>();
		options.put("reportOutputDirectory", project.collapse(settings.getExecutionCoverageReportDirectory()));
		return createOptions(doc, options);
	}
	
	private Element createExecutionCoverageReportArguments(Document doc) {
		return this.createArguments(doc, settings.getExecutionCoverageReportOptions());
	}
	
	private Element createExecutionCoverageRequirements(Document doc) {
		return this.createRequirements(doc, settings.getExecutionCoverageReportRequirements());
	}
	
	private Element createExecutionCoverageTestMeans(Document doc) {
		return this.createTestMeans(doc, settings.getExecutionCoverageReportTestMeans());
	}
	
	private Element createPlanningCoverageReportOptions(Document doc) {
		Map<String, Object> options = new LinkedHashMap<String, Object>();
		options.put("reportOutputDirectory", project.collapse(settings.getPlanningCoverageReportDirectory()));
		return createOptions(doc, options);
	}
	
	private Element createPlanningCoverageReportArguments(Document doc) {
		return this.createArguments(doc, settings.getPlanningCoverageReportOptions());
	}
	
	private Element createPlanningCoverageRequirements(Document doc) {
		return this.createRequirements(doc, settings.getPlanningCoverageReportRequirements());
	}
	
	private Element createPlanningCoverageTestMeans(Document doc) {
		return this.createTestMeans(doc, settings.getPlanningCoverageReportTestMeans());
	}
	
	/**
	 * Writes one "option" element per map entry, with "key" and "value" attributes, following the
	 * map's iteration order. Every value must be non-null, because toString is called on it
	 * directly and a null value throws NullPointerException.
	 */
	private Element createOptions(Document doc, Map<String, ? extends Object> options) {
		Element optionsElement = doc.createElement("options");
		for (Entry<String, ? extends Object> entry : options.entrySet()) {
			Element option = doc.createElement("option");
			option.setAttribute("key", entry.getKey());
			option.setAttribute("value", entry.getValue().toString());
			optionsElement.appendChild(option);
		}
		return optionsElement;
	}
	
	/**
	 * Unlike createOptions, this uses a "name" attribute and String.valueOf, so a null report
	 * option value is written as the text "null" instead of failing. Arguments follow the
	 * collection's iteration order, and an empty collection yields an empty "arguments" element.
	 */
	private Element createArguments(Document doc, Collection<? extends ReportOption> options) {
		Element argumentsElement = doc.createElement("arguments");
		for (ReportOption option : options) {
			Element argument = doc.createElement("argument");
			argument.setAttribute("name", option.getKey());
			argument.setAttribute("value", String.valueOf(option.getValue()));
			argumentsElement.appendChild(argument);
		}
		return argumentsElement;
	}
	
	/**
	 * Only each requirement document's name is recorded, so requirements are identified by name
	 * alone in the output.
	 */
	private Element createRequirements(Document doc, Collection<? extends RequirementDocument> requirements) {
		Element requirementsElement = doc.createElement("requirements");
		for (RequirementDocument requirement : requirements) {
			Element requirementElement = doc.createElement("requirement");
			requirementElement.setAttribute("name", requirement.getName());
			requirementsElement.appendChild(requirementElement);
		}
		return requirementsElement;
	}
	
	/**
	 * Mirrors createRequirements, but uses "testmeans" and "testmean" element names and records
	 * only each test mean's name.
	 */
	private Element createTestMeans(Document doc, Collection<? extends TestMean> testMeans) {
		Element requirementsElement = doc.createElement("testmeans");
		for (TestMean testMean : testMeans) {
			Element requirementElement = doc.createElement("testmean");
			requirementElement.setAttribute("name", testMean.getName());
			requirementsElement.appendChild(requirementElement);
		}
		return requirementsElement;
	}

	/**
	 * Rebuilds only the part of the project tree needed to hold the selected items. elementsMap
	 * links each model item to its XML element. The project maps to the "elements" node, which is
	 * what ends every upward walk.
	 */
	private Element createElements(Document doc) {
		Element elements = doc.createElement("elements");
		Map<TessyTreeItem, Element> elementsMap = new HashMap<TessyTreeItem, Element>();
		// the project is the root; its children are appended directly to <elements>
		((Map) elementsMap).put(project, elements);
		// The first pass creates XML for every selected item. Items whose type createElement does
		// not handle get no map entry, and the second pass skips them.
		List<TessyTreeItem> testElements = settings.getElements();
		for (TessyTreeItem element : testElements) {
			Element xmlElement = createElement(doc, element);
			if (xmlElement != null) {
				elementsMap.put(element, xmlElement);
			}
		}
		// attach each element to its nearest known ancestor, creating missing ancestors on the way
		for (TessyTreeItem element : testElements) {
			if (!elementsMap.containsKey(element)) {
				continue;
			}
			TessyTreeItem node = element;
			TessyTreeItem parent = element.getParent();
			while (parent != null) {
				if (elementsMap.containsKey(parent)) {
					Element parentElement = elementsMap.get(parent);
					// Items for which createElement returned null were skipped above, so the
					// value here is never null.
					Element childElement = elementsMap.get(node);
					// When a selected item's ancestor is also selected, the item is nested under
					// the ancestor's element. A repeated item is appended again, which in DOM only
					// moves the existing node to the end.
					parentElement.appendChild(childElement);
					break;
				}
				Element parentElement = createElement(doc, parent);
				Element childElement = elementsMap.get(node);
				parentElement.appendChild(childElement);
				// Mapping the newly created ancestor before moving upward ensures that later items
				// sharing this ancestor attach to the same XML node instead of creating a
				// duplicate.
				elementsMap.put(parent, parentElement);
				node = parent;
				parent = parent.getParent();
			} 
		}
		return elements;	
	}
	
	/**
	 * The checks run in a fixed order, so an item matching more than one type gets the first
	 * match. The model's Document type is written fully qualified because org.w3c.dom.Document is
	 * imported under the same simple name. Unsupported types return null and get no name
	 * attribute.
	 */
	private Element createElement(Document doc, TessyTreeItem element) {
		Element xmlElement = null;
		if (element instanceof com.obbebex.tessy.model.common.api.Document) {
			xmlElement = doc.createElement("testcollection");
		} else if (element instanceof Folder) {
			xmlElement = doc.createElement("folder");
		} else if (element instanceof Module) {
			xmlElement = doc.createElement("module");
		} else if (element instanceof TestObject) {
			xmlElement = doc.createElement("testobject");
		}
		if (xmlElement != null) {
			xmlElement.setAttribute("name", element.getName());
		}
		return xmlElement;
	}
}
