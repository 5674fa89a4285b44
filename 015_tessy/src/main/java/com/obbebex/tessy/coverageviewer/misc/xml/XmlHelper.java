/*
 * Reads the coverage viewer's XML files into JDOM documents and answers lookups on them: root
 * attributes, listed source files, function and scenario elements, and the if/loop condition
 * elements inside a function's flow. Every file read goes through createDocumentFromFile, which
 * keeps each document in a static map by filename, so later lookups reuse it. Condition lookups
 * take functions from the flow file named by DataFilenameManager, and the C1 totals come from its
 * coverage file; both keep their last results in static fields. reset empties all of this shared
 * state.
 */
package com.obbebex.tessy.coverageviewer.misc.xml;

import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlHelper {

	/**
	 * The function and condition found by the last getCondition call; a repeated request for the
	 * same pair is answered from here without walking the document.
	 */
	private static Element lastFunction = null;
	private static Element lastCondition = null;

	/**
	 * Totals from the coverage file's c1_data element, filled lazily by getC1HeaderData and
	 * cleared only by reset.
	 */
	private static String c1TotalCoverage = null;
	private static String c1TotalBranches = null;
	private static String c1ReachedBranches = null;
	/**
	 * Keyed by the exact filename string, so two different spellings of one path are parsed and
	 * cached separately.
	 */
	private static HashMap<String, Document> cachedDocuments = new HashMap<String, Document>();


	public static String getTessyVersion(String filename) {
		Document d = createDocumentFromFile(filename);
		return d.getRootElement().getAttributeValue("tessy_version");
	}

	public static String getTessyPatchVersion(String filename) {
		Document d = createDocumentFromFile(filename);
		return d.getRootElement().getAttributeValue("tessy_patch_version");
	}

	/**
	 * Collects the name attribute of each file child under the root's files element; without a
	 * files element the list is empty.
	 */
	public static List<String> getSourceFiles(String filename) {
		Document d = createDocumentFromFile(filename);
		Element rootElement = d.getRootElement();
		List<String> files = new ArrayList<String>();

		Element filesElement = rootElement.getChild(XmlNames.ELEM_FILES);
		if (filesElement != null) {
			List<Element> fileNames = filesElement
					.getChildren(XmlNames.ELEM_FILE);
			if (fileNames != null)
				for (Element e : fileNames) {
					files.add(e.getAttributeValue(XmlNames.ATTR_NAME));
				}
			else
				return files;
		} else
			return files;
		return files;
	}

	public static String getInstrumentationMode(String filename) {
		Document d = createDocumentFromFile(filename);
		return d.getRootElement().getAttributeValue(XmlNames.ATTR_INSTRUMENTATION_MODE);
	}

	public static List<Element> getFunctionElements(String filename) {
		Document d = XmlHelper.createDocumentFromFile(filename);
		return d.getRootElement().getChildren(XmlNames.ELEM_FUNCTION);
	}

	public static List<Element> getScenarioElements(String filename) {
		Document d = XmlHelper.createDocumentFromFile(filename);
		return d.getRootElement().getChildren(XmlNames.ELEM_SCENARIO);
	}

	/**
	 * The resolver answers every external entity, such as a DTD reference, with empty input, so
	 * those entities are not read during parsing.
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder b = new SAXBuilder();
		b.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return b;
	}

	/**
	 * Parses without caching; any error is printed and null is returned.
	 */
	public static Document createDocumentFromReader(Reader r) {
		SAXBuilder b = createBuilder();
		Document d = null;
		try {
			d = b.build(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Creates a JDOM-Document from a given filename. Documents are cached per
	 * filename. If the file cannot be read or a parsing error occurs, it shows
	 * a message dialog and returns null, or throws a RuntimeException if
	 * message dialogs are disabled.
	 * 
	 * @param filename
	 *            on XML file
	 * @return The JDOM-Document from the contents of the XML file
	 */
	public static Document createDocumentFromFile(String filename) {

		Document d = cachedDocuments.get(filename);
		if (d != null)
			return d;

		SAXBuilder b = createBuilder();
		File f = new File(filename);
		
		try {
			d = b.build(f);
		} catch (IOException e) {
			if (SysWrap.showMessageDialogs)
				MessageDialog.openInformation(Display.getDefault().getActiveShell(),
						"File Error", "IOException while trying to open "
								+ filename);
			else 
				throw new RuntimeException("Parse Error, "+e.getMessage());
		} catch (JDOMException e) {
			if (SysWrap.showMessageDialogs) {
				MessageDialog.openInformation(Display.getDefault().getActiveShell(),
						"Parse Error", "Invalid XML-Data in file: " + filename);
				e.printStackTrace();
			} else 
				throw new RuntimeException("Parse Error, "+e.getMessage());
		}
		// With dialogs enabled a failed parse stores null here, and because get then returns null
		// the next call tries the file again.
		cachedDocuments.put(filename, d);
		return d;
	}

	/**
	 * Returns the function element of the flow file with the given ID. If the
	 * element was not found, it returns null.
	 * 
	 * @param id
	 *            the id to look for
	 * @return The JDOM-Element with the given id.
	 */
	public static Element getFunction(String id) {

		// Scans the function children of the flow file's root in order for a matching id; each
		// function element is expected to carry an id, since equals is called on it.
		List<Element> l = getFunctionElements(DataFilenameManager.getInstance().getFlowFilename());
		Iterator<Element> i = l.iterator();
		while (i.hasNext()) {
			Element e = i.next();
			if (e.getAttributeValue(XmlNames.ATTR_ID).equals(id)) {
				return e;
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////
	// helper Methods
	// ////////////////////////////////////////////////////////////////

	public static int getIFPosition(String functionID, String conditionID) {
		return getIfThenPositions(functionID, conditionID)[0];
	}

	public static int getTHENPosition(String functionID, String conditionID) {
		return getIfThenPositions(functionID, conditionID)[1];
	}

	/**
	 * Index 0, read by getIFPosition, is where the then side starts and index 1, read by
	 * getTHENPosition, where the else side starts. Any exception on the way, such as an unknown
	 * condition or a condition without an else child, yields {-1, -1}.
	 */
	public static int[] getIfThenPositions(String functionID, String conditionID) {
		int[] ret = new int[2];
		try {
			Element condition = getCondition(functionID, conditionID);
			List<Element> branch = null;

			try{
				branch =condition.getChild(XmlNames.ELEM_THEN)
				.getChildren();
			} catch (Exception e){
				if (SysWrap.showMessageDialogs){
					MessageDialog.openInformation(SysWrap.DISPLAY.getActiveShell(),"Problem",condition.getName()+ " has no child 'then'");
				}
			}


			// Example: condition from 10 and first then statement from 12 gives 11; a missing or
			// empty then falls back to the condition's own from line.
			if (branch != null && branch.size() > 0) {
				ret[0] = getLineNumberFromTokenString(branch.get(0).getAttributeValue(XmlNames.ATTR_FROM));
				int conditionFrom = getLineNumberFromTokenString(condition.getAttributeValue(XmlNames.ATTR_FROM));
				if (ret[0] > conditionFrom)
					ret[0]--;
			} else {
				ret[0] = getLineNumberFromTokenString(condition.getAttributeValue(XmlNames.ATTR_FROM));
			}

			// Same rule on the else side: first else child at 20 with the else element at 18 gives
			// 19; an else without children falls back to the condition's to value.
			List<Element> elseChildren = condition.getChild(XmlNames.ELEM_ELSE).getChildren();
			if (elseChildren != null && elseChildren.size() > 0) {
				ret[1] = getLineNumberFromTokenString(elseChildren.get(0).getAttributeValue(XmlNames.ATTR_FROM));
				int elseBodyLineNumber = getLineNumberFromTokenString(condition.getChild(XmlNames.ELEM_ELSE).getAttributeValue(XmlNames.ATTR_FROM));
				if (ret[1] > elseBodyLineNumber)
					ret[1]--;
			} else {
				ret[1] = getLineNumberFromTokenString(condition
						.getAttributeValue(XmlNames.ATTR_TO));
			}
		} catch (Exception e) {
			return new int[] { -1, -1 };
		}
		return ret;
	}

	/**
	 * Only the first comma-separated number is used, so "12,3" yields 12; a non-numeric first part
	 * throws NumberFormatException.
	 */
	private static int getLineNumberFromTokenString(String tokens){
		return Integer.parseInt(tokens.split(",")[0]);
	}
	
	public static Element getCondition(String functionID, String conditionID) {

		// The shortcut needs both cached elements and both ids to match; after a failed search
		// lastCondition is null, so the next call searches again.
		if (lastFunction != null
				&& lastCondition != null
				&& functionID.equals(lastFunction
						.getAttributeValue(XmlNames.ATTR_ID))
				&& conditionID.equals(lastCondition
						.getAttributeValue(XmlNames.ATTR_CONDITION_ID))) {
			return lastCondition;
		}

		Element e = null;
		if (lastFunction == null
				|| !functionID.equals(lastFunction
						.getAttributeValue(XmlNames.ATTR_ID)))
			e = getFunction(functionID);
		else
			e = lastFunction;

		// Kept even if the condition search below fails, so the next call for the same function ID
		// skips rescanning the flow file; a null function leads to a rescan.
		lastFunction = e;

		if (e != null) {
			Element res = findConditionElement(null, e.getChild(
					XmlNames.ELEM_FLOW).getChildren(), conditionID);
			lastCondition = res;
			return res;
		}

		return null;
	}

	/**
	 * Depth-first search through the elements and their descendants for an if or loop element
	 * whose condition_id equals id; a non-null ret makes each recursive call return at once.
	 */
	private static Element findConditionElement(Element ret, List<Element> children,
			String id) {

		if (ret != null)
			return ret;

		if (children == null)
			return ret;

		for (Element element : children) {

			if (element.getName().equals(XmlNames.ELEM_IF)
					|| element.getName().equals(XmlNames.ELEM_LOOP)) {
				if (element.getAttributeValue(XmlNames.ATTR_CONDITION_ID)
						.equals(id)) {
					ret = element;
					break;
				}
			}

			// Descends into the children of an element that did not match, carrying any result
			// back through ret.
			ret = findConditionElement(ret, element.getChildren(), id);
		}

		return ret;

	}

	/**
	 * Returns null, not an empty list, when the function or its conditions element is missing.
	 */
	public static List<Element> getConditionsForFunction(String functionID) {

		Element e = getFunction(functionID);
		Element conditionElement = null;
		if (e != null) {
			conditionElement = e.getChild(XmlNames.ELEM_CONDITIONS);
			if (conditionElement != null)
				return conditionElement.getChildren();
		}
		return null;

	}

	public static boolean isPostcheckCondition(String functionID,
			String conditionID) {
		Element e = getCondition(functionID, conditionID);
		if (e != null) {
			String postcheck = e.getAttributeValue(XmlNames.ATTR_POSTCHECK);
			// Only the exact value "true" counts; a missing attribute or any other spelling gives
			// false.
			if (postcheck != null && postcheck.equals("true"))
				return true;
		}
		return false;
	}

	public static String getTotalC1Coverage() {
		getC1HeaderData();

		return c1TotalCoverage;
	}

	public static String getTotalBranches() {
		getC1HeaderData();

		return c1TotalBranches;
	}

	public static String getReachedBranches() {
		getC1HeaderData();

		return c1ReachedBranches;
	}

	private static void getC1HeaderData() {
		// Reloads while any value is still null, so if c1_data or one of its attributes is
		// missing, each getter rereads the cached document and returns null.
		if (c1TotalCoverage == null || c1TotalBranches == null || c1ReachedBranches == null) {
			Element c1Element = XmlHelper
					.createDocumentFromFile(DataFilenameManager.getInstance().getCoverageFilename())
					.getRootElement().getChild(XmlNames.ELEM_C1_DATA);
			if (c1Element != null) {
				c1TotalCoverage = c1Element
						.getAttributeValue(XmlNames.ATTR_COVERAGE);
				c1TotalBranches = c1Element
						.getAttributeValue(XmlNames.ATTR_NUM_BRANCHES);
				c1ReachedBranches = c1Element
						.getAttributeValue(XmlNames.ATTR_REACHED_BRANCHES);
			}
		}
	}

	/**
	 * The C1 totals and last lookups are not keyed by filename, so without this call they keep
	 * answering from previously read files.
	 */
	public static void reset() {
		lastCondition = null;
		lastFunction = null;
		c1TotalCoverage = null;
		c1TotalBranches = null;
		c1ReachedBranches = null;
		cachedDocuments.clear();
	}

}
