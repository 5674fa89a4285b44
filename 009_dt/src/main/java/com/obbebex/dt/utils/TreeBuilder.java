/*
 * Turns the pdb, project, module and testobject document built by SaxDocCreator into a DtTree for
 * the results view, and reads single test objects, test cases or test steps from a pair of report
 * files. buildTree walks the document depth first, and at each testobject element it reads the
 * reference report (path1) and the comparison report (path2) with a TCParse handler, then hangs
 * test case and test step nodes below that element's node. The walk shares BuildThreadSemaphore
 * with other threads: it stops once running is false and raises actValue as it goes. Every report
 * read parses the reference file first in state 0, then the comparison file in state 1, into one
 * Testobject.
 */
package com.obbebex.dt.utils;

import com.obbebex.dt.gui.DtTree;
import com.obbebex.dt.gui.DtTreeNode;
import com.obbebex.dt.pdbobjects.Testcase;
import com.obbebex.dt.pdbobjects.Testobject;
import com.obbebex.dt.pdbobjects.Teststep;
import com.obbebex.dt.pdbobjects.TsElement;

import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class TreeBuilder {
	/**
	 * Document whose root holds the pdb elements; it is only read here.
	 */
	private Document doc;
	
	public TreeBuilder(final Document doc) {
		this.doc = doc;
	}

	/**
	 * Builds the tree for the results view. The tree objects contain either in their state
	 * the state of the testobject or the state of the testcase or the state of the teststep.
	 * @return DtTree the tree containing all the treenodes
	 */
	public DtTree buildTree() {
		// The root node holds the level-0 nodes made from the root element's children.
		DtTreeNode root = new DtTreeNode();
		
		// Starting at level 0 gives each pdb element's node level 0, its projects level 1, and so
		// on one level per depth.
		recurseDocument(doc.getRootElement().getChildren(), root, 0);
		return new DtTree(root);
	}
	
	/**
	 * recurses the testdata tree
	 * @param children list of the children of this node
	 * @param treeNode the tree node
	 * @param level level 0 = pdb, 1 = project, 2 = module, 3 = testobject
	 */
	private void recurseDocument(final List children, DtTreeNode treeNode, int level) {
		Element e = null;
		DtTreeNode dtChild = null;
		
		for (final Iterator it = children.iterator(); it!=null && it.hasNext();) {
			// Checked before every element, so clearing running from another thread ends the walk
			// at every depth and leaves the nodes built so far in the tree.
			if (!BuildThreadSemaphore.running)
				return;
			
			// Testobject elements are not counted here because buildObjectNode adds one to
			// actValue for each report file it parses, e.g. 2 when both paths are set.
			if (level != DtTreeNode.TESTOBJECT)
				BuildThreadSemaphore.actValue++;
			
			e = (Element)it.next();
			// The node's label is the element's name attribute and its level is the current depth.
			dtChild = new DtTreeNode(e.getAttributeValue("name"), level);
			treeNode.add(dtChild);
			
			// SaxDocCreator writes these attributes as "path" plus its version number; a missing
			// attribute arrives as null and marks that side as blank.
			if (level == DtTreeNode.TESTOBJECT)
				buildObjectNode(e.getAttributeValue("path1"), e.getAttributeValue("path2"), dtChild);
			
			((DtTreeNode)dtChild.getParent()).notifyChildChanged(dtChild);
			
			// Below a testobject element written by SaxDocCreator there are no child elements, so
			// this call adds nothing there.
			recurseDocument(e.getChildren(), dtChild, level+1);
			// Sorting after each added child keeps the children ordered even when the walk is
			// stopped part way.
			treeNode.sortChildrenVector();
		}
	}
	
	/**
	 * Turns off loading of external entities for the given reader.
	 * @param xr
	 */
	private static void disableExternalEntities(final XMLReader xr) {
		// If the first setFeature throws, the second is not tried; either failure is ignored and
		// the reader keeps its own entity settings.
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(SAXException e) {
			// the reader does not support these features
		}
	}
	
	/**
	 * get the teststep for the given paths and ids
	 * 
	 * @param sRefPath
	 * @param sCompPath
	 * @param sTcId
	 * @param sTsId
	 * @return
	 */
	public Teststep getTeststep(final String sRefPath, final String sCompPath, final String sTcId, final String sTsId) {
		TCParse tcparse;
		XMLReader xr;
		Teststep ts;
		
		try {
			// A fresh handler per call, so nothing carries over from an earlier lookup.
			tcparse = new TCParse();
			// One reader parses both files in turn, and its handler keeps the data between the two
			// parses.
			xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(tcparse);
			xr.setErrorHandler(tcparse);
			disableExternalEntities(xr);
	
			// State 0 sends every value read into the reference side of the Testobject.
			tcparse.setState(0);
			// Blank flags must be set before parsing, since new test cases and test steps copy
			// them when they are created.
			if (sRefPath == null)
				tcparse.setRefBlank();
			if (sCompPath == null)
				tcparse.setCompBlank();
			
			if (sRefPath != null)
				xr.parse(new InputSource(new FileReader(new File(sRefPath))));
			// Switching to state 1 routes the comparison file's values to the comp side, and test
			// cases and steps whose ids were already seen are merged into the existing objects.
			tcparse.setState(1);
	
			if (sCompPath != null)
				xr.parse(new InputSource(new FileReader(new File(sCompPath))));
	
			// The lookup runs after both files are read, so a test case found in either file is
			// returned.
			final Testcase tc = tcparse.getTestobject().getTetcase(sTcId);
			if (tc == null) {
				return null;
			}
			ts = tc.getTetstep(sTsId);
			ts.finalizeData();
			return ts;
		} catch(Exception e) {
			// Any exception from opening, parsing or looking up is printed here and the method
			// returns null.
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Same two-pass read as getTeststep, but returns the test case itself; null means the id was
	 * in neither file or a file failed to open or parse.
	 */
	public Testcase getTestcase(final String sRefPath, final String sCompPath, final String sTcId) {
		TCParse tcparse;
		XMLReader xr;
		Testobject to;
		
		try {
			tcparse = new TCParse();
			xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(tcparse);
			xr.setErrorHandler(tcparse);
			disableExternalEntities(xr);
	
			tcparse.setState(0);
			if (sRefPath == null)
				tcparse.setRefBlank();
			if (sCompPath == null)
				tcparse.setCompBlank();
			
			if (sRefPath != null)
				xr.parse(new InputSource(new FileReader(new File(sRefPath))));
			tcparse.setState(1);
	
			if (sCompPath != null)
				xr.parse(new InputSource(new FileReader(new File(sCompPath))));
	
			to = tcparse.getTestobject();
			final Testcase tc = to.getTetcase(sTcId);
			// finalizeData runs only on a found test case; a missing id returns null without an
			// error.
			if (tc != null)
				tc.finalizeData();
			return tc;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the whole merged test object; with both paths null nothing is parsed and a
	 * Testobject with no read data, flagged blank on both sides, is returned.
	 */
	public Testobject getTestobject(final String sRefPath, final String sCompPath)
	{
		TCParse tcparse;
		XMLReader xr;
		Testobject to;
		
		try {
			tcparse = new TCParse();
			xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(tcparse);
			xr.setErrorHandler(tcparse);
			disableExternalEntities(xr);
	
			tcparse.setState(0);
			if (sRefPath == null)
				tcparse.setRefBlank();
			if (sCompPath == null)
				tcparse.setCompBlank();
			
			if (sRefPath != null)
				xr.parse(new InputSource(new FileReader(new File(sRefPath))));
			tcparse.setState(1);
	
			if (sCompPath != null)
				xr.parse(new InputSource(new FileReader(new File(sCompPath))));
	
			to = tcparse.getTestobject();
			to.finalizeData();
			return to;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * recurse the testobject where the state of all nodes ist in its state
	 * @param sRefPath
	 * @param sCompPath
	 * @param treeNode
	 */
	private void buildObjectNode(final String sRefPath, final String sCompPath, DtTreeNode treeNode) {
		// Fills one testobject tree node from its two reports: the node's own state, then one
		// child per test case and one grandchild per test step.
		TCParse tcparse;
		XMLReader xr;
		Testcase tc;
		Teststep ts;
		Testobject to;
		DtTreeNode tcNode, tsNode;
		int iState;
		
		try {
		
			tcparse = new TCParse();
			xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(tcparse);
			xr.setErrorHandler(tcparse);
			disableExternalEntities(xr);
	
			tcparse.setState(0);
			if (sRefPath == null)
				tcparse.setRefBlank();
			if (sCompPath == null)
				tcparse.setCompBlank();
			// actValue is raised before each parse, so a report that fails to parse still counts
			// as processed.
			if (sRefPath != null) {
				BuildThreadSemaphore.actValue++;
				xr.parse(new InputSource(new FileReader(new File(sRefPath))));
			}
			tcparse.setState(1);
	
			if (sCompPath != null) {
				BuildThreadSemaphore.actValue++;
				xr.parse(new InputSource(new FileReader(new File(sCompPath))));
			}
	
			// The state comes from evaluating the merged object, and hasDiff is true for any state
			// other than STATE_OK.
			to = tcparse.getTestobject();
			iState = to.evaluateState();
			treeNode.setState(iState);
			// 23 is the state of a match
			treeNode.setHasDiff(iState != TsElement.STATE_OK);
			treeNode.setIsEmpty(to.isEmpty());
			for (final Iterator it = to.getTestcases().iterator(); it != null && it.hasNext();) {
				tc = (Testcase)it.next();
				// Test case nodes take the test case id as label and the TESTCASE level.
				tcNode = new DtTreeNode(tc.getId(), DtTreeNode.TESTCASE);
				tcNode.setIsEmpty(tc.isEmpty());
				tcNode.setHasDiff(tc.evaluateState() != TsElement.STATE_OK);
				
				tcNode.setState(tc.evaluateState());
				treeNode.add(tcNode);
				
				
				for (final Iterator ittc = tc.getTeststeps().iterator(); ittc != null && ittc.hasNext();) {
					ts = (Teststep)ittc.next();
					tsNode = new DtTreeNode(ts.getId(), DtTreeNode.TESTSTEP);

					// With one report missing, every step gets that side's miss state and is
					// flagged as different without being evaluated; a step's own evaluation is
					// used only when both paths were given.
					if (sRefPath == null) {
						tsNode.setState(TsElement.STATE_REF_MISS);
						tsNode.setHasDiff(true);
					} else
					if (sCompPath == null) {
						tsNode.setState(TsElement.STATE_COMP_MISS);
						tsNode.setHasDiff(true);
					} else {
						tsNode.setState(ts.evaluateState());
						tsNode.setHasDiff(tsNode.getState()!=TsElement.STATE_OK);
					}
					
					tsNode.setIsEmpty(ts.isEmpty());
					
					tcNode.add(tsNode);
					((DtTreeNode)tsNode.getParent()).notifyChildChanged(tsNode);
				}
				// Steps are sorted within their test case once all are added; the test cases are
				// sorted after the loop.
				tcNode.sortChildrenVector();
			}
			treeNode.sortChildrenVector();
		}catch(Exception e) {
			// A failure leaves the node with whatever state and children were set before it, and
			// the tree walk goes on with the next element.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * SAX handler that gathers one or two report files into a single Testobject; state 0 sends
	 * values to the reference side and any other value to the comparison side, while the boolean
	 * flags record which of testobject, testcase, teststep and properties are open.
	 */
	class TCParse extends DefaultHandler {
		private int state;
		private Testobject to;
		private Testcase tc;
		private Teststep ts;
		private boolean bTestobject, bTeststep, bTestcase, bProperties, bRefBlank, bCompBlank;
		/**
		 * Index of the next trace_entry within the current teststep; reset at each teststep start,
		 * so a step's reference and comparison entries are both numbered from 0.
		 */
		private int iCallTraceCount;
		
		public TCParse() {
			state = 0;
			// The one Testobject shared by both parses.
			to = new Testobject();
			bTestobject = false;
			bTeststep = false;
			bTestcase = false;
			bProperties = false;
			bRefBlank = false;
			bCompBlank = false;
			iCallTraceCount = 0;
		}
		
		/**
		 * Marks the reference side as absent, both on the object and in the flag passed to new
		 * test cases and steps.
		 */
		public void setRefBlank() {
			to.setRefBlank(true);
			bRefBlank = true;
		}
		
		public void setCompBlank() {
			to.setCompBlank(true);
			bCompBlank = true;
		}
		
		public void setState(int state) {
			this.state = state;
		}
		
		public Testobject getTestobject() {
			return to;
		}
		
		/**
		 * Copies the handler's blank flags onto the test object at every document start, so both
		 * parses use the same settings.
		 */
		public void startDocument() {
			to.setRefBlank(bRefBlank);
			to.setCompBlank(bCompBlank);
		}
		
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			String sValue;
			
			// The name is set on every parse, so when both files are read the comparison file's
			// testobject_name replaces the reference one, even with null if the attribute is
			// absent.
			if (localName.equals("info")) {
				to.setName(attributes.getValue("testobject_name"));
				
				// Comments are stored only when present, whereas the properties values below are
				// stored even when their attribute is missing.
				sValue = attributes.getValue("project_comment");
				if (sValue != null) 
					if (state == 0)
						to.addRefProp("Project Comment",sValue);
					else
						to.addCompProp("Project Comment",sValue);
					
				sValue = attributes.getValue("module_comment");
				if (sValue != null) 
					if (state == 0)
						to.addRefProp("Module Comment",sValue);
					else
						to.addCompProp("Module Comment",sValue);
				
			} else if (localName.equals("properties")) {
				//properties
				bProperties = true;
				
				if (state == 0) {
					to.addRefProp("Environment", attributes.getValue("environment"));
					to.addRefProp("Kind of Test",attributes.getValue("kind_of_test"));
					to.addRefProp("Linker Options",attributes.getValue("linker_options"));
				} else {
					to.addCompProp("Environment", attributes.getValue("environment"));
					to.addCompProp("Kind of Test",attributes.getValue("kind_of_test"));
					to.addCompProp("Linker Options",attributes.getValue("linker_options"));
				}
			} else if (bProperties && localName.equals("source")) {
				// Sources count only inside properties and are added without a side; the closing
				// properties tag then calls the finalizer for the side being parsed.
				to.addSource(attributes.getValue("file"), attributes.getValue("compiler_options"));
			} else if (localName.equals("attribute")) {
				//attributes
				if (state == 0) {
					to.addRefAttr(attributes.getValue("name"), attributes.getValue("value"));
				} else {
					to.addCompAttr(attributes.getValue("name"), attributes.getValue("value"));
				}   
			} else if (localName.equals("testobject")) {
				bTestobject = true;
			} else if (localName.equals("testcase")) {
				//testcase
				bTestcase = true;
				// Looked up by id first, so the comparison pass adds to the test case the
				// reference pass created instead of adding a duplicate.
				tc = to.getTetcase(attributes.getValue("id"));
				if (tc == null) {
					tc = new Testcase(attributes.getValue("id"), attributes.getValue("specification"), bRefBlank, bCompBlank);
					to.addTestcase(tc);
				}
			} else if (localName.equals("teststep")) {
				//teststep
				bTeststep = true;
				iCallTraceCount = 0;
				// tc is the test case opened last, so a teststep is expected inside a testcase,
				// and its id is looked up there in the same way as test cases.
				ts = tc.getTetstep(attributes.getValue("id"));
				if (ts == null) {
					ts = new Teststep(attributes.getValue("id"), bRefBlank, bCompBlank);
					tc.addTeststep(ts);
				}
				
				if (state == 0) {
					ts.setRepeatCountRef(attributes.getValue("repeat_count"));
				} else {
					ts.setRepeatCountComp(attributes.getValue("repeat_count"));
				}
			} else if (localName.equals("input")) {
				//input
				if (state == 0) {
					// input, result and stub elements are not checked against the open flags;
					// inputs and results go to the teststep opened last.
					ts.addRefInput(attributes.getValue("name"), attributes.getValue("value"));
				} else {
					ts.addCompInput(attributes.getValue("name"), attributes.getValue("value"));
				}
			} else if (localName.equals("result")) {
				//result
				if (state == 0) {
					ts.addRefResult(attributes.getValue("name"),attributes.getValue("expected_value"), attributes.getValue("actual_value"), attributes.getValue("evaluation_mode"));
				} else {
					ts.addCompResult(attributes.getValue("name"),attributes.getValue("expected_value"), attributes.getValue("actual_value"), attributes.getValue("evaluation_mode"));
				}
			} else if (localName.equals("prolog")) {
				// A prolog goes to the innermost open scope, teststep before testcase before
				// testobject, and is dropped outside all three; the last argument is 1 for the
				// reference side and 2 for the comparison side.
				if (bTeststep)	{
					if (state == 0)	{
						ts.addProlog(attributes.getValue("type"), attributes.getValue("text"), 1);
					} else {
						ts.addProlog(attributes.getValue("type"), attributes.getValue("text"), 2);
					}
				} else if (bTestcase) {
					if (state == 0) {
						tc.addProlog(attributes.getValue("type"), attributes.getValue("text"), 1);
					} else {
						tc.addProlog(attributes.getValue("type"), attributes.getValue("text"), 2);
					}
				} else if (bTestobject) {
					if (state == 0) {
						to.addProlog(attributes.getValue("type"), attributes.getValue("text"), 1);
					} else {
						to.addProlog(attributes.getValue("type"), attributes.getValue("text"), 2);
					}
				}
				
			} 
			else if (localName.equals("epilog")) {
				// Epilogs use the same scope order and side numbers as prologs.
				if (bTeststep)	{
					if (state == 0)	{
						ts.addEpilog(attributes.getValue("type"), attributes.getValue("text"), 1);
					} else {
						ts.addEpilog(attributes.getValue("type"), attributes.getValue("text"), 2);
					}
				} else if (bTestcase) {
					if (state == 0) {
						tc.addEpilog(attributes.getValue("type"), attributes.getValue("text"), 1);
					} else {
						tc.addEpilog(attributes.getValue("type"), attributes.getValue("text"), 2);
					}
				} else if (bTestobject) {
					if (state == 0) {
						to.addEpilog(attributes.getValue("type"), attributes.getValue("text"), 1);
					} else {
						to.addEpilog(attributes.getValue("type"), attributes.getValue("text"), 2);
					}
				}
				
			} else if (bTeststep && localName.equals("trace_entry")) {
				// Example: a teststep with three trace_entry elements stores them at indices 0, 1
				// and 2 on the side being parsed, after which the counter reads 3 until the next
				// teststep.
				if (state == 0)
					ts.addCallTraceRef(iCallTraceCount, attributes.getValue("actual"), attributes.getValue("actual_count"), attributes.getValue("expected"), attributes.getValue("expected_count"));
				else
					ts.addCallTraceComp(iCallTraceCount, attributes.getValue("actual"), attributes.getValue("actual_count"), attributes.getValue("expected"), attributes.getValue("expected_count"));
				iCallTraceCount++;
			} else if (localName.equals("stub")) {
				if (state == 0) {
					// Stubs belong to the test object, not to a test step.
					to.addStubRef(attributes.getValue("name"), attributes.getValue("head"), attributes.getValue("body"));
				} else {
					to.addStubComp(attributes.getValue("name"), attributes.getValue("head"), attributes.getValue("body"));
				}
			}
		}
		

		public void endElement(String uri, String localName, String qName)
		{
			// Closing tags clear the matching scope flag, so later prolog and epilog elements go
			// to the enclosing scope.
			if (localName.equals("teststep")) {
				//teststep
				bTeststep = false;
			} else if (localName.equals("properties")) {
				//properties
				bProperties = false;
				if (state == 0) {
					to.finalizeRefSource();
				} else {
					to.finalizeCompSource();
				}
			} else if (localName.equals("testobject")) {
				bTestobject = false;
			} else if (localName.equals("testcase")) {
				bTestcase = false;
			} 
		}
	}
}
