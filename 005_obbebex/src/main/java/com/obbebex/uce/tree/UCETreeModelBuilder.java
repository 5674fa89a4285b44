/*
 * Builds the Swing tree shown by the usercode editor from a module and one test object. The root
 * gets a stub section with sorted stub nodes when stubs exist, a declarations and definitions
 * section, and the test object's subtree. That subtree nests test cases and test steps, each
 * framed by a prolog node first and an epilog node last when matching code exists, with a
 * call-trace node inside steps when enabled. All nodes are built in the constructors; getModel
 * only wraps the finished root.
 */
package com.obbebex.uce.tree;

import com.obbebex.uce.Main;
import com.obbebex.uce.model.Module;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.Stubfunction;
import com.obbebex.uce.model.TestCase;
import com.obbebex.uce.model.TestObject;
import com.obbebex.uce.model.TestStep;
import com.obbebex.uce.model.UsercodeDocument;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Creates the tree model from TESSY module model
 */
public class UCETreeModelBuilder {
    /**
     * Set once by createTree during construction; each getModel call wraps this same root, so
     * models returned by separate calls share their nodes.
     */
    DefaultMutableTreeNode fRoot;
    /**
     * Each mask ORs the keys for any code with the prolog or epilog flag across both values of the
     * third key flag, so one hasCode call tells whether any prolog, or any epilog, code exists.
     */
    private static int ANY_PROLOG_MASK = PrologEpilogObject.getKey(PrologEpilogObject.ANY_CODE, false, false)
            | PrologEpilogObject.getKey(PrologEpilogObject.ANY_CODE, false, true);
    private static int ANY_EPILOG_MASK = PrologEpilogObject.getKey(PrologEpilogObject.ANY_CODE, true, false)
            | PrologEpilogObject.getKey(PrologEpilogObject.ANY_CODE, true, true);
    /**
     * Shared by all builders; it fixes the order of the stub nodes under the stub section.
     */
    private static StubNameComparator comparator = new StubNameComparator();

    /**
     * Create new instance displaying given test object
     *
     * @param document UsercodeDocument
     * @param id2display Identifier of test object to show
     */
    public UCETreeModelBuilder(UsercodeDocument document, String id2display) {
        Module module = document.getModule();
        // The test object must exist, because createTree calls toString and hasCode on it without
        // a null check.
        TestObject testobject2display = module.getTestObject(id2display);
        createTree(module, testobject2display);
    }

    /**
     * Create new instance displaying first available test object
     *
     * @param document UsercodeDocument
     */
    public UCETreeModelBuilder(UsercodeDocument document) {
        Module module = document.getModule();
        TestObject testobject2display = module.getFirstTestObject();
        createTree(module, testobject2display);
    }

    /**
     * Returns JTree model for the usercode edit tree.
     * The model is computed on construction time.
     *
     * @return The model
     */
    public TreeModel getModel() {
        return new DefaultTreeModel(fRoot);
    }

    /**
     * Creates entries of tree.
     *
     * @param module TESSY module model
     * @param testobject2display test object to show
     */
    private void createTree(Module module, TestObject testobject2display) {
        DefaultMutableTreeNode tmp;
        // Children are added in a fixed order: stubs, then declarations and definitions, then the
        // test object subtree.
        fRoot = new DefaultMutableTreeNode("Root");
        // stubs
        if (null != (tmp = createStubfunctions(module))) {
            fRoot.add(tmp);
        }

        // declarations, definitions
        if (null != (tmp = createDeclarations(module, testobject2display.toString()))) {
            // createDeclarations never returns null, so this section is added even when it has no
            // children.
            fRoot.add(tmp);
        }

        // prolog, epilog
        if (null != (tmp = createProlog(testobject2display))) {
            fRoot.add(tmp);
        }
    }

    private DefaultMutableTreeNode createStubfunctions(Module module) {
        DefaultMutableTreeNode sectionNode = new DefaultSectionNode(1);
        List l = module.getStubfunctionNames();
        // Sorts the list returned by the module in place.
        Collections.sort(l, comparator);
        Iterator it = l.iterator();
        while (it.hasNext()) {
            // Looked up with a null test object name, unlike the renderer, which passes the
            // current test object's name.
            Stubfunction stf = module.getStubfunction(it.next().toString(), null);
            sectionNode.add(new StubfunctionNode(stf));
        }
        // Returning null leaves the stub section out of the root when the module has no stubs.
        if (sectionNode.getChildCount() > 0) {
            return sectionNode;
        }
        return null;
    }


    private DefaultMutableTreeNode createDeclarations(Module module, String id2display) {
        // The section gets at most one DeclarationNode and at most one DefinitionNode; each is
        // added when any of the test-object, global or local texts is non-empty, and the section
        // is returned even when empty.
        DefaultMutableTreeNode sectionNode = new DefaultSectionNode(2);
        // add declarations if available
        if (module.getDeclarations(id2display).length() > 0) {
            // current testobject has declarations
            sectionNode.add(new DeclarationNode());
        } else if (module.getDeclarations(true).length() > 0) {
            // global declarations available
            sectionNode.add(new DeclarationNode());
        } else if (module.getDeclarations(false).length() > 0) {
            // local declarations available
            sectionNode.add(new DeclarationNode());
        }


        // add definitions if available
        if (module.getDefinitions(id2display).length() > 0) {
            // current testobject has definitions
            sectionNode.add(new DefinitionNode());
        } else if (module.getDefinitions(true).length() > 0) {
            // global definitions available
            sectionNode.add(new DefinitionNode());
        } else if (module.getDefinitions(false).length() > 0) {
            // local definitions available
            sectionNode.add(new DefinitionNode());
        }

        return sectionNode;
    }


    private DefaultMutableTreeNode createProlog(TestObject testobject) {
        DefaultMutableTreeNode rootNode = new TestObjectNode(testobject);
        // A prolog node comes first and an epilog node last, with the test cases in model order
        // between them; the same framing repeats for every test case and test step below.
        if (testobject.hasCode(ANY_PROLOG_MASK)) {
            rootNode.add(new PrologNode());
        }

        for (Iterator it = testobject.getTestCases().iterator(); it.hasNext();) {
            TestCase tc = (TestCase) it.next();
            rootNode.add(createTestCase(tc));
        }

        if (testobject.hasCode(ANY_EPILOG_MASK)) {
            rootNode.add(new EpilogNode());
        }

        return rootNode;
    }

    /**
     * @param tc TestCase
     */
    private DefaultMutableTreeNode createTestCase(TestCase tc) {

        DefaultMutableTreeNode rootNode = new TestCaseNode(tc);

        if (tc.hasCode(ANY_PROLOG_MASK)) {
            rootNode.add(new PrologNode());
        }

        for (Iterator it = tc.getTestSteps().iterator(); it.hasNext();) {
            TestStep ts = (TestStep) it.next();
            rootNode.add(createTestStep(ts));
        }

        if (tc.hasCode(ANY_EPILOG_MASK)) {
            rootNode.add(new EpilogNode());
        }

        return rootNode;
    }

    /**
     * @param ts TestStep
     */
    private DefaultMutableTreeNode createTestStep(TestStep ts) {

        DefaultMutableTreeNode rootNode = new TestStepNode(ts);

        if (ts.hasCode(ANY_PROLOG_MASK)) {
            rootNode.add(new PrologNode());
        }

        // add calltrace node if available
        if (ts.getIsCallTraceMonitored() && Main.isTraceFeatureEnabled()) {
            // Call-trace nodes appear only when the step is monitored and the trace feature is on;
            // the renderer reads this node's user object as a TestStep.
            rootNode.add(new CallTraceNode(ts));
        }

        if (ts.hasCode(ANY_EPILOG_MASK)) {
            rootNode.add(new EpilogNode());
        }

        return rootNode;
    }

}
