/*
 * Hands out increasing timestep ids and keeps one generator per test object in a static map, so
 * every caller asking for the same object shares one counter. The first getInstance call for an
 * object builds the generator and seeds its counter from the object's custom XML data. Later calls
 * return the cached instance without reading that data again.
 */
package com.obbebex.tessy.model.common;

import com.obbebex.tessy.model.common.api.TestObject;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Generator for ids of timesteps, one instance per test object.
 * 
 */
public class ScenarioIdGenerator {

    /**
     * Starts at 1 unless init finds a stored next_timestep_id. Each getNextTimestepID call returns
     * the current value and then increments it.
     */
    private long fNextTimestepID = 1;
    private static HashMap<TestObject, ScenarioIdGenerator> instances = new HashMap<TestObject, ScenarioIdGenerator>();

    /**
     * Gets the next id for a timestep.
     * 
     * @return long the next id to be used for the next timestep.
     */
    public long getNextTimestepID() {
	return fNextTimestepID++;
    }

    private ScenarioIdGenerator(TestObject to) {
	init(to);
    }

    /**
     * The map is keyed by the object's equals and hashCode. A null object is cached too, under the
     * null key, with a counter of 1.
     */
    public static ScenarioIdGenerator getInstance(TestObject to) {
	ScenarioIdGenerator scenarioIdGenerator = instances.get(to);
	if (scenarioIdGenerator == null) {
	    scenarioIdGenerator = new ScenarioIdGenerator(to);
	    instances.put(to, scenarioIdGenerator);
	}
	return scenarioIdGenerator;
    }

    private void init(TestObject to) {
	if (to == null) {
	    return;
	}
	String xmldata = to.getCustomData();

	Document doc = null;
	Element root = null;

	if ((xmldata != null) && !("".equals(xmldata))) {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
		// do not resolve external entities or DTDs from the custom data
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.parse(new InputSource(new StringReader(xmldata)));
		root = doc.getDocumentElement();

		// getAttribute yields an empty string when the attribute is absent, which keeps the
		// default. For example, a root carrying next_timestep_id="42" makes the first id 42 and
		// the next 43.
		String attribute = root.getAttribute("next_timestep_id");
		if (!("".equals(attribute))) {
		    fNextTimestepID = Long.parseLong(attribute);
		}

	    } catch (Exception e) {
		// A parse or number-format failure leaves the counter at its earlier value and is reported
		// only on standard error.
		System.err.println("error in initalizing timestep ids");
	    }
	}
    }

}
