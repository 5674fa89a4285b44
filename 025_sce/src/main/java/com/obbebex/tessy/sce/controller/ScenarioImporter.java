package com.obbebex.tessy.sce.controller;

import com.obbebex.tessy.idb.api.IdMap;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.sce.impl.XMLNames;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports the scenario file of a component test object (scenario.xml, a project element holding
 * its scenarios as ScenarioProjectImpl writes them): the project settings and work tasks become
 * the test object's custom data, each scenario the data of the scenario test case of its id (old
 * or current; created when missing). With an id map (old to new interface ids of a converted module) the
 * variable ids of the set and check elements are mapped.
 */
public class ScenarioImporter {

    private ScenarioImporter() {
    }

    public static void doImport(TestObject testObject, File scenariofile, IdMap idmap) throws Exception {
        // External general and parameter entities and external DTDs are turned off, so parsing
        // reads only the given file.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(scenariofile);
        Element project = document.getDocumentElement();
        // Any other root element is rejected before anything is changed.
        if (!XMLNames.ELEM_PROJECT.equals(project.getTagName())) {
            throw new IllegalArgumentException(String.format("%s holds no scenario project", scenariofile));
        }
        // Ids are mapped in the DOM before the scenarios are serialised, so the stored scenario
        // data carries the new ids, and ids missing from the map stay as they are.
        if (idmap != null) {
            for (String tag : new String[] { XMLNames.ELEM_SETVARIABLE, XMLNames.ELEM_CHECKVARIABLE }) {
                NodeList variables = project.getElementsByTagName(tag);
                for (int i = 0; i < variables.getLength(); i++) {
                    Element variable = (Element) variables.item(i);
                    // An element without a numeric id attribute aborts the import with a
                    // NumberFormatException.
                    Integer id = idmap.get(Integer.valueOf(variable.getAttribute(XMLNames.ATTR_ID)));
                    if (id != null) {
                        variable.setAttribute(XMLNames.ATTR_ID, id.toString());
                    }
                }
            }
        }

        // The existing test cases are read once, and the ones created below are not added to this
        // list.
        List<ScenarioTestCase> testCases = ScenarioFactory.getInstance(testObject).getScenarioTestCases(testObject);
        NodeList scenarios = project.getElementsByTagName(XMLNames.ELEM_SCENARIO);
        List<Node> imported = new ArrayList<Node>();
        for (int i = 0; i < scenarios.getLength(); i++) {
            Element scenario = (Element) scenarios.item(i);
            String id = scenario.getAttribute(XMLNames.ATTR_ID);
            ScenarioTestCase testCase = null;
            for (ScenarioTestCase candidate : testCases) {
                // imported test cases keep the id of the old database as their foreign id
                if (id.equals(Long.toString(candidate.getForeignId())) || id.equals(Long.toString(candidate.getId()))) {
                    testCase = candidate;
                }
            }
            if (testCase == null) {
                testCase = testObject.createScenarioTestCase("Scenario " + id);
                // A new test case gets the scenario under its own id, replacing the id from the
                // file.
                scenario.setAttribute(XMLNames.ATTR_ID, Long.toString(testCase.getId()));
            }
            testCase.setScenario(toString(scenario));
            imported.add(scenario);
        }
        // Removal waits until after the loop because getElementsByTagName returns a live list
        // whose indexes would shift.
        for (Node scenario : imported) {
            scenario.getParentNode().removeChild(scenario);
        }
        NodeList lists = project.getElementsByTagName(XMLNames.ELEM_SCENARIOLIST);
        // The live list shrinks with each removal, so item(0) is removed until it is empty.
        while (lists.getLength() > 0) {
            lists.item(0).getParentNode().removeChild(lists.item(0));
        }
        // After the scenarios and scenario lists are removed, what is left of the project element
        // is stored.
        testObject.setCustomData(toString(project));
        ScenarioFactory.getInstance(testObject).clear();
    }

    private static String toString(Element element) throws Exception {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without the XML declaration, the stored strings hold just the element.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }
}
