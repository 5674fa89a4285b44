/*
 * Builds an in-memory tree describing a batch test run and writes it to a file as indented XML.
 * The constructor does all the model reading: it creates the report root with statistic, info,
 * optional settings and selected-object sections, then hangs one node per test object under a
 * chain of module, folder and document nodes that ends at the project node. After the tree is
 * built, aggregation passes fill in test case counts, coverage and pass/fail results from the
 * leaves upward and cache them in the nodes. writeXML only turns the cached tree into a DOM
 * document, each node adding its own attributes before its children, and hands it to a
 * Transformer.
 */
package com.obbebex.tessy.execution.impl.xml;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.execution.api.ExecutionInstrumentation;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.CoverageData;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCaseStatistics;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestResult;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the execution settings and project once, at construction; later changes to the model are
 * not reflected in the written XML.
 */
public class BatchReportXMLWriter {

      /**
       * Fully built and aggregated by the constructor, so writeXML only serializes it and does not
       * change node state, which means repeated calls produce the same content.
       */
      private final BatchReportTreeNode root;

      private final Project project;

      public BatchReportXMLWriter(ExecutionSettings executionSettings, Project project) {
            super();
            // Must be assigned before createRootNode runs, because that method reads the project
            // field to seed the hierarchy.
            this.project = project;
            this.root = createRootNode(executionSettings);
      }

      /**
       * Creates a fresh DOM document, fills it from the tree and streams it to resultFile,
       * overwriting the target through StreamResult.
       */
      public void writeXML(File resultFile) {
            DocumentBuilderFactory factory;
            try {
                  factory = DocumentBuilderFactory.newInstance();
                  DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                  Document document = documentBuilder.newDocument();
                  // The report node becomes the single document element; its toXMLElement
                  // recursively builds the whole subtree.
                  document.appendChild(root.toXMLElement(document));

                  TransformerFactory transformerFactory = TransformerFactory.newInstance();
                  Transformer transformer = transformerFactory.newTransformer();
                  transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                  // The Apache-specific indent-amount output property sets four spaces per nesting
                  // level; INDENT alone does not fix the width.
                  transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

                  Result result = new StreamResult(resultFile);
                  Source source = new DOMSource(document);
                  transformer.transform(source, result);
            } catch (Exception exception) {
                  // Any parser, transformer or I/O failure is rethrown unchecked with the original
                  // as cause, so callers see no checked exception.
                  throw new RuntimeException(exception);
            }
      }

      /**
       * Children are added in the order statistic, info, settings (when tests execute), selected
       * objects, project, and toXMLElement writes them in that order. The aggregation calls at the
       * end must run after every test object is attached.
       */
      private ReportNode createRootNode(ExecutionSettings executionSettings) {
            ReportNode root = new ReportNode();

            StatisticNode statisticNode = new StatisticNode();
            root.addChild(statisticNode);

            InfoNode infoNode = new InfoNode();
            root.addChild(infoNode);

            // Settings and actions are only reported when test execution is requested; otherwise
            // the element is left out entirely.
            if (executionSettings.getExecuteTest()) {
                  ExecutionInstrumentation instrumentation = executionSettings.getInstrumentation();
                  SettingsNode settingsNode = new SettingsNode(instrumentation);
                  root.addChild(settingsNode);

                  ActionsNode actionsNode = new ActionsNode(executionSettings);
                  settingsNode.addChild(actionsNode);
            }

            // Lists what the user selected, independent of the project hierarchy built below.
            SelectedObjectsNode selectedObjectsNode = new SelectedObjectsNode(executionSettings);
            root.addChild(selectedObjectsNode);

            // Maps each model object to its single report node, so test objects sharing a module,
            // folder or document end up under one shared node instead of duplicates.
            Map<TessyObject<?>, TessyObjectNode<?>> parents = new HashMap<>();

            ProjectNode projectNode = new ProjectNode(project);
            root.addChild(projectNode);
            // Seeding the project lets every upward walk stop at projectNode once it reaches the
            // project.
            parents.put(project, projectNode);

            List<TestObject> testObjects = executionSettings.getTestObjects();

            // Numbers are 1-based and follow the order of getTestObjects, e.g. the third test
            // object gets number 3.
            int number = 0;
            for (TestObject testObject : testObjects) {
                  number++;
                  TestObjectNode testObjectNode = new TestObjectNode(testObject, number);
                  // The statistic node keeps its own flat list of leaves, separate from the tree,
                  // so it can count test objects without walking the hierarchy.
                  statisticNode.addTestObjectNode(testObjectNode);
                  TessyObjectNode<?> lastTessyObjectNode = testObjectNode;
                  // The walk starts at the module, not the test object; the test object node
                  // itself is never put in the parents map.
                  TessyObject<?> current = testObject.getModule();
                  do {
                        // Once an ancestor already has a node, the chain built so far is attached
                        // there and the walk stops. Example: two test objects in module M under
                        // folder F; the first creates M and F nodes and attaches F to the project,
                        // the second finds M in the map and attaches directly.
                        TessyObjectNode<?> parentNode = parents.get(current);
                        if (parentNode != null) {
                              parentNode.addChild(lastTessyObjectNode);
                              break;
                        }

                        // Only modules, folders and documents can appear between a test object and
                        // the project; any other type, including an unknown intermediate
                        // container, aborts report creation with an IllegalStateException.
                        if (current instanceof Module) {
                              parentNode = new ModuleNode((Module) current);
                        } else if (current instanceof Folder) {
                              parentNode = new FolderNode((Folder) current);
                        } else if (current instanceof com.obbebex.tessy.model.common.api.Document) {
                              parentNode = new DocumentNode((com.obbebex.tessy.model.common.api.Document) current);
                        } else {
                              throw new IllegalStateException("Invalid parent class: " + current.getClass().getName());
                        }
                        // Registered before moving up, so later test objects reuse this node.
                        parents.put(current, parentNode);
                        parentNode.addChild(lastTessyObjectNode);
                        // The new node becomes the child to attach at the next level, building the
                        // chain bottom-up.
                        lastTessyObjectNode = parentNode;
                        current = (TessyObject<?>) current.getParent();
                  } while (current != null);
            }

            // Counts pass/fail per test object; it calls getResult on each leaf, which caches the
            // leaf result used later by root.initResult.
            statisticNode.initStatistic();
            // Test case statistics and coverage accumulate into the nodes without reset, so each
            // of these passes must run once per tree.
            projectNode.initTestCaseStatistics();
            projectNode.initCoverage();
            // Computes and caches result on every ResultNode in the project subtree;
            // writeXMLAttributes reads only these cached fields.
            root.initResult();
            return root;
      }

      /**
       * Base of every report element: holds ordered children with a back-reference to the parent,
       * and turns itself into a DOM element whose tag comes from getTagName.
       */
      private static abstract class BatchReportTreeNode {

            private final List<BatchReportTreeNode> children;
            private BatchReportTreeNode parent;

            public BatchReportTreeNode() {
                  super();
                  this.children = new ArrayList<BatchReportTreeNode>();
            }

            public void addChild(BatchReportTreeNode child) {
                  children.add(child);
                  // The parent link is what getLevel walks; a node added to two parents would keep
                  // only the last one.
                  child.parent = this;
            }

            public List<BatchReportTreeNode> getChildren() {
                  // A read-only view, so subclasses iterate children but can only change them
                  // through addChild.
                  return Collections.unmodifiableList(children);
            }

            /**
             * Attributes are written before children are appended, so any elements a subclass
             * appends in writeXMLAttributes come before the child node elements.
             */
            public Element toXMLElement(Document document) {
                  Element element = document.createElement(getTagName().toString());
                  writeXMLAttributes(element);
                  for (BatchReportTreeNode child : children) {
                        Element childElement = child.toXMLElement(document);
                        // A child may return null to omit itself; CoverageNode does this when it
                        // has no coverage.
                        if (childElement != null) {
                              element.appendChild(childElement);
                        }
                  }
                  return element;
            }

            /**
             * Hook for subclasses; overrides call super first so attributes from every level of
             * the hierarchy are written.
             */
            protected void writeXMLAttributes(Element element) {

            }

            protected void writeAttribute(Element element, BatchReportXMLNames name, String value) {
                  element.setAttribute(name.toString(), value);
            }

            abstract protected BatchReportXMLNames getTagName();

            protected BatchReportTreeNode getParent() {
                  return parent;
            }

      }

      /**
       * Adds a tri-state success result: null for not executed, true for passed, false for failed,
       * combined from child ResultNodes.
       */
      private static abstract class ResultNode extends BatchReportTreeNode {

            /**
             * Cached by getResult and read directly by writeXMLAttributes, so it stays null in the
             * output unless getResult ran first.
             */
            protected Boolean result;

            private ResultNode() {
                  super();
            }

            /**
             * Ignores non-result children and null results; the first non-null child result is
             * taken, true results keep it, and any false overrides it. Example: children null,
             * true, false give null skipped, true taken, then false. With only null children the
             * result stays null and is written as not executed.
             */
            protected Boolean getResult() {
                  for (BatchReportTreeNode child : getChildren()) {
                        if (!(child instanceof ResultNode)) {
                              continue;
                        }

                        ResultNode resultNode = (ResultNode) child;
                        Boolean childResult = resultNode.getResult();
                        if (childResult == null) {
                              continue;
                        }
                        // The first executed child decides the initial value, so a node with one
                        // passing child and no others becomes true.
                        if (result == null) {
                              result = childResult;
                              continue;
                        }
                        if (childResult) {
                              continue;
                        }
                        // Only reached for a false child, so a single failure anywhere below marks
                        // this node failed.
                        result = childResult;
                  }
                  return result;
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  BatchReportXMLNames resultName;

                  // No executed descendants means the element is marked as not executed rather
                  // than passed.
                  if (result == null) {
                        resultName = BatchReportXMLNames.NOTEXECUTED;
                  } else {
                        resultName = result ? BatchReportXMLNames.OK : BatchReportXMLNames.NOTOK;
                  }
                  writeAttribute(element, BatchReportXMLNames.SUCCESS, resultName.toString());

                  super.writeXMLAttributes(element);
            }

      }

      /**
       * Document element of the report; its result comes only from the project node, since its
       * other children are not ResultNodes.
       */
      private static class ReportNode extends ResultNode {

            private ReportNode() {
                  super();
            }

            /**
             * Triggers the recursive result aggregation over the whole project subtree; the return
             * value is not needed because it is cached.
             */
            public void initResult() {
                  getResult();
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);

                  // The tool version is written alongside the overall success attribute.
                  writeAttribute(element, BatchReportXMLNames.TESSY_VERSION, FileUtilities.getTessyVersion());
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.REPORT;
            }

      }

      /**
       * Report element for one model object. Every instance starts with a statistics child and a
       * coverage child, and aggregates both from its child TessyObjectNodes.
       */
      private static abstract class TessyObjectNode<T extends TessyObject<?>> extends ResultNode {

            private final T tessyObject;

            protected final TestCaseStatisticsNode testCaseStatisticsNode;

            protected final CoverageNode coverageNode;

            public TessyObjectNode(T tessyObject) {
                  super();
                  this.tessyObject = tessyObject;
                  // Added in the constructor, so the statistics and coverage elements always
                  // precede nested object elements in the XML.
                  testCaseStatisticsNode = new TestCaseStatisticsNode();
                  addChild(testCaseStatisticsNode);
                  coverageNode = new CoverageNode();
                  addChild(coverageNode);
            }

            /**
             * Recursively sums child coverage into this node's own CoverageNode and returns it;
             * leaves override this to load from the model. The node is returned, not a copy, so
             * parents add the child's live values.
             */
            protected CoverageNode getCoverage() {
                  for (BatchReportTreeNode child : getChildren()) {
                        if (!(child instanceof TessyObjectNode<?>)) {
                              continue;
                        }

                        TessyObjectNode<?> tessyObjectNode = (TessyObjectNode<?>) child;
                        coverageNode.add(tessyObjectNode.getCoverage());
                  }
                  return coverageNode;
            }

            /**
             * Recursively sums child test case counts into this node's own statistics node; as
             * with coverage, nothing is reset before adding.
             */
            protected TestCaseStatisticsNode getTestCaseStatistics() {
                  for (BatchReportTreeNode child : getChildren()) {
                        if (!(child instanceof TessyObjectNode<?>)) {
                              continue;
                        }

                        TessyObjectNode<?> tessyObjectNode = (TessyObjectNode<?>) child;
                        testCaseStatisticsNode.add(tessyObjectNode.getTestCaseStatistics());
                  }
                  return testCaseStatisticsNode;
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  writeAttribute(element, BatchReportXMLNames.TYPE, getTypeName().toString());
                  writeAttribute(element, BatchReportXMLNames.NAME, tessyObject.getName());

                  // Level counts enclosing object nodes, giving the depth within the project
                  // hierarchy.
                  writeAttribute(element, BatchReportXMLNames.LEVEL, "" + getLevel());
                  super.writeXMLAttributes(element);
            }

            protected T getTessyObject() {
                  return tessyObject;
            }

            abstract protected BatchReportXMLNames getTypeName();

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.TESSYOBJECT;
            }

            /**
             * Counts ancestors that are object nodes, stopping at the report root. Example:
             * project is 0, a folder under it 1, a module in that folder 2, a test object in the
             * module 3.
             */
            private int getLevel() {
                  int result = 0;
                  BatchReportTreeNode parent = getParent();
                  while (parent instanceof TessyObjectNode<?>) {
                        result++;
                        parent = parent.getParent();
                  }
                  return result;
            }
      }

      private static class ProjectNode extends TessyObjectNode<Project> {

            public ProjectNode(Project project) {
                  super(project);
            }

            /**
             * Entry point for the statistics aggregation; the returned node is already attached as
             * a child, so the value is discarded.
             */
            public void initTestCaseStatistics() {
                  getTestCaseStatistics();
            }

            public void initCoverage() {
                  getCoverage();
            }

            @Override
            protected BatchReportXMLNames getTypeName() {
                  return BatchReportXMLNames.PROJECT;
            }

      }

      private static class DocumentNode extends TessyObjectNode<com.obbebex.tessy.model.common.api.Document> {
            public DocumentNode(com.obbebex.tessy.model.common.api.Document document) {
                  super(document);
            }

            @Override
            protected BatchReportXMLNames getTypeName() {
                  return BatchReportXMLNames.TEST_COLLECTION;
            }
      }

      private static class FolderNode extends TessyObjectNode<Folder> {

            public FolderNode(Folder folder) {
                  super(folder);
            }

            @Override
            protected BatchReportXMLNames getTypeName() {
                  return BatchReportXMLNames.FOLDER;

            }
      }

      private static class ModuleNode extends TessyObjectNode<Module> {

            public ModuleNode(Module module) {
                  super(module);
            }

            @Override
            protected BatchReportXMLNames getTypeName() {
                  return BatchReportXMLNames.MODULE;
            }
      }

      /**
       * Leaf of the hierarchy: instead of aggregating children it reads its result, statistics and
       * coverage from the test object, each once, guarded by a flag.
       */
      private static class TestObjectNode extends TessyObjectNode<TestObject> {

            /**
             * Set after the first load so a repeated getTestCaseStatistics does not reload or
             * double the values.
             */
            private boolean testCaseStatisticsInitialized;

            private boolean resultInitialized;

            private boolean coverageInitialized;

            /**
             * Position of this test object in the settings list, written as an attribute.
             */
            private final int number;

            public TestObjectNode(TestObject testObject, int number) {
                  super(testObject);
                  this.number = number;
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);
                  writeAttribute(element, BatchReportXMLNames.NUMBER, number + "");
                  // Needs a module with a working folder; the absolute path of that folder is
                  // written as the module path attribute.
                  writeAttribute(element, BatchReportXMLNames.MODULEPATH, getTessyObject().getModule().getWorkingFolder().getAbsolutePath());
            }

            @Override
            protected BatchReportXMLNames getTypeName() {
                  return BatchReportXMLNames.TESTOBJECT;
            }

            /**
             * Loads coverage from the test result on the first call only; later calls return the
             * same cached node.
             */
            @Override
            protected CoverageNode getCoverage() {
                  if (!coverageInitialized) {
                        coverageNode.load(getTessyObject());
                        coverageInitialized = true;
                  }
                  return coverageNode;
            }

            @Override
            protected TestCaseStatisticsNode getTestCaseStatistics() {
                  if (!testCaseStatisticsInitialized) {
                        testCaseStatisticsNode.load(getTessyObject());
                        testCaseStatisticsInitialized = true;
                  }
                  return testCaseStatisticsNode;
            }

            @Override
            protected Boolean getResult() {
                  // With no test result, result stays null and the test object counts as not
                  // executed; the flag is still set, so the model is read only once.
                  if (!resultInitialized) {
                        TestResult testResult = getTessyObject().getTestResult();
                        if (testResult != null) {
                              result = testResult.isPassed();
                        }
                        resultInitialized = true;
                  }
                  return result;
            }
      }

      /**
       * Holds branch (C1), MC/DC and MCC coverage counts for one object, either loaded from a test
       * result or summed from children, and writes them as attributes.
       */
      private static class CoverageNode extends BatchReportTreeNode {

            /**
             * A coverage type is only enabled with a positive total, which keeps the percentage
             * divisions below from dividing by zero.
             */
            private boolean c1Enabled;

            private long c1Total;

            private long c1Reached;

            private long c1NotReached;

            /**
             * Percentage in hundredths of a percent, e.g. 7777 means 77.77 percent.
             */
            private int c1Coverage;

            /**
             * -1 means no minimum is known; add never sets it, so aggregated nodes keep -1 and
             * omit the minimum attribute.
             */
            private int c1MinCoverage;

            private boolean mcdcEnabled;

            private long mcdcTotal;

            private long mcdcReached;

            private long mcdcNotReached;

            private int mcdcCoverage;

            private int mcdcMinCoverage;

            private boolean mccEnabled;

            private long mccTotal;

            private long mccReached;

            private long mccNotReached;

            private int mccCoverage;

            private int mccMinCoverage;

            public CoverageNode() {
                  super();
                  clear();
            }

            /**
             * Sums the other node's counts per type and recomputes the percentage from the new
             * totals instead of averaging percentages. Example: 7 of 9 plus 3 of 11 gives 10 of
             * 20, so 10000*10/20 = 5000, written as 50.00.
             */
            public void add(CoverageNode other) {
                  if (other.c1Enabled) {
                        c1Enabled = true;
                        c1Total += other.c1Total;
                        c1Reached += other.c1Reached;
                        c1NotReached += other.c1NotReached;
                        // The total is positive here, because it includes the other node's total,
                        // which is positive whenever other is enabled.
                        c1Coverage = (int) (10_000L * c1Reached / c1Total);
                  }
                  if (other.mcdcEnabled) {
                        mcdcEnabled = true;
                        mcdcTotal += other.mcdcTotal;
                        mcdcReached += other.mcdcReached;
                        mcdcNotReached += other.mcdcNotReached;
                        mcdcCoverage = (int) (10_000L * mcdcReached / mcdcTotal);
                  }
                  if (other.mccEnabled) {
                        mccEnabled = true;
                        mccTotal += other.mccTotal;
                        mccReached += other.mccReached;
                        mccNotReached += other.mccNotReached;
                        mccCoverage = (int) (10_000L * mccReached / mccTotal);
                  }
            }

            /**
             * Clears first so a node with no result or no coverage reports all types disabled, and
             * its element is then omitted.
             */
            public void load(TestObject testObject) {
                  clear();
                  TestResult testResult = testObject.getTestResult();
                  if (testResult == null) {
                        return;
                  }
                  Coverage coverage = testResult.getCoverage();
                  if (coverage == null) {
                        return;
                  }
                  CoverageData c1 = coverage.getCoverageData(CoverageType.BRANCH);
                  // The type is enabled only when data exists, is switched on and has a positive
                  // total; otherwise its fields keep their cleared values.
                  c1Enabled = c1 != null && c1.isEnabled() && c1.getTotal() > 0;
                  if (c1Enabled) {
                        c1Total = c1.getTotal();
                        c1Reached = c1.getReached();
                        c1NotReached = c1.getUnreached();
                        // Long arithmetic with 10000 keeps two decimals under integer division,
                        // e.g. 2 of 3 reached gives 20000/3 = 6666, written as 66.66.
                        c1Coverage = (int) (10_000L * c1Reached / c1Total);
                        c1MinCoverage = c1.getMinimumCoverage();
                  }
                  CoverageData mcdc = coverage.getCoverageData(CoverageType.MCDC);
                  mcdcEnabled = mcdc != null && mcdc.isEnabled() && mcdc.getTotal() > 0;
                  if (mcdcEnabled) {
                        mcdcTotal = mcdc.getTotal();
                        mcdcReached = mcdc.getReached();
                        mcdcNotReached = mcdc.getUnreached();
                        mcdcCoverage = (int) (10_000L * mcdcReached / mcdcTotal);
                        mcdcMinCoverage = mcdc.getMinimumCoverage();
                  }
                  CoverageData mcc = coverage.getCoverageData(CoverageType.MCC);
                  mccEnabled = mcc != null && mcc.isEnabled() && mcc.getTotal() > 0;
                  if (mccEnabled) {
                        mccTotal = mcc.getTotal();
                        mccReached = mcc.getReached();
                        mccNotReached = mcc.getUnreached();
                        mccCoverage = (int) (10_000L * mccReached / mccTotal);
                        mccMinCoverage = mcc.getMinimumCoverage();
                  }
            }

            /**
             * Returns null when no coverage type is enabled, and the parent's toXMLElement then
             * leaves the element out.
             */
            @Override
            public Element toXMLElement(Document document) {
                  return hasCoverage() ? super.toXMLElement(document) : null;
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);

                  // coverage values are held in hundredths of a percent
                  if (c1Enabled) {
                        writeAttribute(element, BatchReportXMLNames.C1_TOTAL, "" + c1Total);
                        writeAttribute(element, BatchReportXMLNames.C1_REACHED, "" + c1Reached);
                        writeAttribute(element, BatchReportXMLNames.C1_NOTREACHED, "" + c1NotReached);
                        // Splits hundredths into whole and fractional parts, zero-padding the
                        // fraction, e.g. 5005 becomes 50.05.
                        writeAttribute(element, BatchReportXMLNames.C1_COVERAGE, String.format("%d.%02d", c1Coverage / 100, c1Coverage % 100));
                        // The minimum is only written when a value was loaded, not the -1 default.
                        if (c1MinCoverage != -1) {
                              writeAttribute(element, BatchReportXMLNames.C1_MINIMUM_COVERAGE, "" + c1MinCoverage);
                        }
                  }
                  if (mcdcEnabled) {
                        writeAttribute(element, BatchReportXMLNames.MCDC_TOTAL, "" + mcdcTotal);
                        writeAttribute(element, BatchReportXMLNames.MCDC_REACHED, "" + mcdcReached);
                        writeAttribute(element, BatchReportXMLNames.MCDC_NOTREACHED, "" + mcdcNotReached);
                        writeAttribute(element, BatchReportXMLNames.MCDC_COVERAGE, String.format("%d.%02d", mcdcCoverage / 100, mcdcCoverage % 100));
                        if (mcdcMinCoverage != -1) {
                              writeAttribute(element, BatchReportXMLNames.MCDC_MINIMUM_COVERAGE, "" + mcdcMinCoverage);
                        }
                  }
                  if (mccEnabled) {
                        writeAttribute(element, BatchReportXMLNames.MCC_TOTAL, "" + mccTotal);
                        writeAttribute(element, BatchReportXMLNames.MCC_REACHED, "" + mccReached);
                        writeAttribute(element, BatchReportXMLNames.MCC_NOTREACHED, "" + mccNotReached);
                        writeAttribute(element, BatchReportXMLNames.MCC_COVERAGE, String.format("%d.%02d", mccCoverage / 100, mccCoverage % 100));
                        if (mccMinCoverage != -1) {
                              writeAttribute(element, BatchReportXMLNames.MCC_MINIMUM_COVERAGE, "" + mccMinCoverage);
                        }
                  }
            }

            private boolean hasCoverage() {
                  if (!c1Enabled && !mcdcEnabled && !mccEnabled) {
                        return false;
                  }
                  return true;
            }

            /**
             * Resets every type to disabled with zero counts and the -1 minimum marker; used by
             * the constructor and before each load.
             */
            private void clear() {
                  c1Enabled = false;
                  c1Total = 0;
                  c1Reached = 0;
                  c1NotReached = 0;
                  c1Coverage = 0;
                  c1MinCoverage = -1;
                  mcdcEnabled = false;
                  mcdcTotal = 0;
                  mcdcReached = 0;
                  mcdcNotReached = 0;
                  mcdcCoverage = 0;
                  mcdcMinCoverage = -1;
                  mccEnabled = false;
                  mccTotal = 0;
                  mccReached = 0;
                  mccNotReached = 0;
                  mccCoverage = 0;
                  mccMinCoverage = -1;
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.COVERAGE;
            }

      }

      /**
       * Test case counts of one object: total, passed, failed and not executed, loaded for test
       * objects and summed for containers.
       */
      private static class TestCaseStatisticsNode extends BatchReportTreeNode {

            private int total;

            private int ok;

            private int notok;

            private int notexecuted;

            private TestCaseStatisticsNode() {
                  super();
            }

            /**
             * Plain field-wise sum; containers call it once per child object node during
             * aggregation.
             */
            protected void add(TestCaseStatisticsNode other) {
                  total += other.total;
                  ok += other.ok;
                  notok += other.notok;
                  notexecuted += other.notexecuted;
            }

            /**
             * Defaults to treating every test case in the list as not executed, then replaces all
             * four values with the result statistics when they exist. Example: 5 test cases and no
             * result give total 5, ok 0, notok 0, notexecuted 5.
             */
            protected void load(TestObject testObject) {
                  total = testObject.getTestCaseList().size();
                  ok = 0;
                  notok = 0;
                  notexecuted = total;
                  TestResult testResult = testObject.getTestResult();
                  if (testResult == null) {
                        return;
                  }
                  TestCaseStatistics testCaseStatistics = testResult.getTestCaseStatistics();
                  if (testCaseStatistics == null) {
                        return;
                  }
                  // When statistics exist the total comes from them, not from the test case list
                  // size.
                  total = testCaseStatistics.getTotal();
                  ok = testCaseStatistics.getPassed();
                  notok = testCaseStatistics.getFailed();
                  notexecuted = testCaseStatistics.getNotExecuted();
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);

                  writeAttribute(element, BatchReportXMLNames.TOTAL, total + "");
                  writeAttribute(element, BatchReportXMLNames.OK, ok + "");
                  writeAttribute(element, BatchReportXMLNames.NOTOK, notok + "");
                  writeAttribute(element, BatchReportXMLNames.NOTEXECUTED, notexecuted + "");
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.TESTCASE_STATISTICS;
            }

      }

      /**
       * Summary over test objects rather than test cases: each test object counts once as ok, not
       * ok or not executed according to its result.
       */
      private static class StatisticNode extends BatchReportTreeNode {

            private StatisticNode() {
                  super();
            }

            /**
             * Filled by createRootNode in test object order; these nodes are also in the project
             * tree, so their results are shared.
             */
            private final List<TestObjectNode> testObjectNodes = new ArrayList<>();

            private int total;

            private int ok;

            private int notok;

            private int notexecuted;

            /**
             * Resets all counts before counting, so repeated calls give the same numbers. Example:
             * results true, null, false give total 3, ok 1, notexecuted 1, notok 1.
             */
            public void initStatistic() {
                  total = 0;
                  ok = 0;
                  notok = 0;
                  notexecuted = 0;

                  for (TestObjectNode testObjectNode : testObjectNodes) {
                        total++;
                        Boolean result = testObjectNode.getResult();
                        if (result == null) {
                              notexecuted++;
                        } else {
                              if (result) {
                                    ok++;
                              } else {
                                    notok++;
                              }
                        }
                  }
            }

            public void addTestObjectNode(TestObjectNode node) {
                  testObjectNodes.add(node);
            }

            /**
             * Besides attributes it appends one category element per outcome with name and count;
             * this node has no tree children, so these are its only child elements.
             */
            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);

                  Element categoryElement;
                  // Elements must be created by the document that will own them, so it is taken
                  // from the element being filled.
                  Document document = element.getOwnerDocument();

                  writeAttribute(element, BatchReportXMLNames.TOTAL, total + "");

                  writeAttribute(element, BatchReportXMLNames.OK, ok + "");
                  categoryElement = document.createElement(BatchReportXMLNames.CATEGORY.toString());
                  categoryElement.setAttribute(BatchReportXMLNames.NAME.toString(), BatchReportXMLNames.OK.toString());
                  categoryElement.setAttribute(BatchReportXMLNames.COUNT.toString(), ok + "");
                  element.appendChild(categoryElement);

                  writeAttribute(element, BatchReportXMLNames.NOTOK, notok + "");
                  categoryElement = document.createElement(BatchReportXMLNames.CATEGORY.toString());
                  categoryElement.setAttribute(BatchReportXMLNames.NAME.toString(), BatchReportXMLNames.NOTOK.toString());
                  categoryElement.setAttribute(BatchReportXMLNames.COUNT.toString(), notok + "");
                  element.appendChild(categoryElement);

                  writeAttribute(element, BatchReportXMLNames.NOTEXECUTED, notexecuted + "");
                  categoryElement = document.createElement(BatchReportXMLNames.CATEGORY.toString());
                  categoryElement.setAttribute(BatchReportXMLNames.NAME.toString(), BatchReportXMLNames.NOTEXECUTED.toString());
                  categoryElement.setAttribute(BatchReportXMLNames.COUNT.toString(), notexecuted + "");
                  element.appendChild(categoryElement);
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.STATISTIC;
            }

      }

      /**
       * Records when the report tree was built, not when the XML is written.
       */
      private static class InfoNode extends BatchReportTreeNode {

            private InfoNode() {
                  super();
            }

            /**
             * Captured at construction, so writeXML called later still shows the construction
             * time.
             */
            private final Date date = new Date();

            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);

                  // Date and time use the default locale's default formats, so the text varies
                  // with the running locale.
                  writeAttribute(element, BatchReportXMLNames.DATE, DateFormat.getDateInstance().format(date));
                  writeAttribute(element, BatchReportXMLNames.TIME, DateFormat.getTimeInstance().format(date));
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.INFO;
            }

      }

      /**
       * Present only when tests are executed; writes the instrumentation mode as its text form.
       */
      private static class SettingsNode extends BatchReportTreeNode {

            private final ExecutionInstrumentation instrumentation;

            public SettingsNode(ExecutionInstrumentation instrumentation) {
                  super();
                  this.instrumentation = instrumentation;
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);

                  writeAttribute(element, BatchReportXMLNames.INSTRUMENTATION, instrumentation.toString());
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.SETTINGS;
            }

      }

      /**
       * Child of the settings element, recording which execution steps the settings requested.
       */
      private static class ActionsNode extends BatchReportTreeNode {

            private final ExecutionSettings settings;

            public ActionsNode(ExecutionSettings settings) {
                  super();
                  this.settings = settings;
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);

                  writeAttribute(element, BatchReportXMLNames.CHECK_INTERFACE, settings.getCheckInterface() + "");
                  writeAttribute(element, BatchReportXMLNames.GENERATE_DRIVER, settings.getGenerateDriver() + "");
                  // The execute test attribute takes its value from getRun, not from
                  // getExecuteTest that decides whether this element exists.
                  writeAttribute(element, BatchReportXMLNames.EXECUTE_TEST, settings.getRun() + "");
                  writeAttribute(element, BatchReportXMLNames.CREATE_NEW_TESTRUN, settings.getCreateNewTestRun() + "");
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.ACTIONS;
            }

      }

      /**
       * One child per selected element that is a model object; other tree items are skipped and do
       * not appear.
       */
      private static class SelectedObjectsNode extends BatchReportTreeNode {

            public SelectedObjectsNode(ExecutionSettings settings) {
                  super();
                  for (TessyTreeItem element : settings.getElements()) {
                        if (element instanceof TessyObject<?>) {
                              addChild(new SelectedObjectNode((TessyObject<?>) element));
                        }
                  }
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.SELECTED_OBJECTS;
            }

      }

      /**
       * Describes a selected object by its kind and its path within the project.
       */
      private static class SelectedObjectNode extends BatchReportTreeNode {

            private final TessyObject<?> tessyObject;

            public SelectedObjectNode(TessyObject<?> tessyObject) {
                  super();
                  this.tessyObject = tessyObject;
            }

            @Override
            protected void writeXMLAttributes(Element element) {
                  super.writeXMLAttributes(element);
                  writeAttribute(element, BatchReportXMLNames.TYPE, getType());
                  writeAttribute(element, BatchReportXMLNames.NAME, getPath());
            }

            @Override
            protected BatchReportXMLNames getTagName() {
                  return BatchReportXMLNames.SELECTED_OBJECT;
            }

            /**
             * Collects names from the object upward, stopping before the project or at a missing
             * parent, then reverses and joins with slashes. Example: test object T in module M in
             * folder F under project P gives T, M, F, reversed to F/M/T.
             */
            private String getPath() {
                  List<String> elements = new ArrayList<>();

                  elements.add(tessyObject.getName());
                  TessyTreeItem parent = tessyObject.getParent();
                  while (true) {
                        // A selected project has no parent, so its path is just its own name.
                        if (parent == null) {
                              break;
                        }
                        if (parent instanceof Project) {
                              break;
                        }
                        elements.add(parent.getName());
                        parent = parent.getParent();
                  }

                  Collections.reverse(elements);
                  StringBuilder resultBuilder = new StringBuilder();
                  // Joins all but the last name with a trailing slash; the list always holds at
                  // least the object's own name, so the last element exists.
                  for (int index = 0; index < elements.size() - 1; index++) {
                        resultBuilder.append(elements.get(index));
                        resultBuilder.append("/");
                  }
                  resultBuilder.append(elements.get(elements.size() - 1));
                  return resultBuilder.toString();
            }

            /**
             * Checks the known kinds in turn and returns the same type names that object nodes
             * use, so selections can be matched against the hierarchy.
             */
            private String getType() {
                  if (tessyObject instanceof Project) {
                        return BatchReportXMLNames.PROJECT.toString();
                  }

                  if (tessyObject instanceof com.obbebex.tessy.model.common.api.Document) {
                        return BatchReportXMLNames.TEST_COLLECTION.toString();
                  }

                  if (tessyObject instanceof Folder) {
                        return BatchReportXMLNames.FOLDER.toString();
                  }

                  if (tessyObject instanceof Module) {
                        return BatchReportXMLNames.MODULE.toString();
                  }

                  if (tessyObject instanceof TestObject) {
                        return BatchReportXMLNames.TESTOBJECT.toString();
                  }
                  // Fallback for any other object kind.
                  return "tessy_object";
            }

      }
}
