/*
 * Checks the Declarative Services wiring of the model bundle without starting a framework. It
 * finds the bundle's manifest on the test class path and reads the component file the manifest
 * names. For every component it loads the implementation class by reflection and checks its
 * constructor, its provided interfaces, its bind and unbind methods and its activate method. A
 * renamed class, interface or bind method therefore fails this test instead of failing at runtime.
 */
package com.obbebex.ite.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The services are created by Declarative Services from OSGI-INF/components.xml: each component
 * names a class that provides its interfaces and has its bind methods.
 */
public class ComponentsTest {

	@Test
	public void componentsMatchTheirClasses() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		String serviceComponent = null;
		// Every jar on the class path may carry a manifest, so all of them are read. If more than
		// one matches, the last one read wins.
		for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
			try (InputStream in = url.openStream()) {
				Attributes attributes = new Manifest(in).getMainAttributes();
				// String.valueOf turns a missing header into the text null, so manifests without a
				// symbolic name are skipped instead of throwing. The semicolon in the prefix means
				// the name must be followed by a directive.
				if (String.valueOf(attributes.getValue("Bundle-SymbolicName")).startsWith("com.obbebex.ite.model;")) {
					serviceComponent = attributes.getValue("Service-Component");
				}
			}
		}
		assertEquals("OSGI-INF/components.xml", serviceComponent);
		Document document;
		try (InputStream in = loader.getResourceAsStream("OSGI-INF/components.xml")) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getElementsByTagNameNS below would not match the
			// component elements of the SCR namespace.
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		}
		NodeList components = document.getElementsByTagNameNS("http://www.osgi.org/xmlns/scr/v1.1.0", "component");
		// This count must change whenever a component is added to or removed from components.xml.
		assertEquals(8, components.getLength());
		for (int i = 0; i < components.getLength(); i++) {
			Element component = (Element) components.item(i);
			Class<?> type = Class.forName(((Element) component.getElementsByTagName("implementation").item(0)).getAttribute("class"));
			// Declarative Services creates components through a public no-argument constructor.
			// getConstructor throws when there is none, which fails the test.
			type.getConstructor();
			NodeList provides = component.getElementsByTagName("provide");
			for (int j = 0; j < provides.getLength(); j++) {
				// Each provided interface must be a supertype of the implementation class, or the
				// service could not be registered under it.
				assertTrue(type + " provides", Class.forName(((Element) provides.item(j)).getAttribute("interface")).isAssignableFrom(type));
			}
			NodeList references = component.getElementsByTagName("reference");
			for (int j = 0; j < references.getLength(); j++) {
				Element reference = (Element) references.item(j);
				Class<?> service = Class.forName(reference.getAttribute("interface"));
				// An absent bind or unbind attribute reads as an empty string and is skipped. A
				// present one must name a public method whose single parameter is exactly the
				// referenced interface, because getMethod matches the parameter type exactly.
				for (String bind : new String[] { reference.getAttribute("bind"), reference.getAttribute("unbind") }) {
					if (!bind.isEmpty()) {
						Method method = type.getMethod(bind, service);
						assertTrue(method.getName(), method.getParameterCount() == 1);
					}
				}
			}
			if (component.hasAttribute("activate")) {
				// The activate method must be public and take no parameters. getMethod throws
				// NoSuchMethodException otherwise.
				type.getMethod(component.getAttribute("activate"));
			}
		}
	}
}
