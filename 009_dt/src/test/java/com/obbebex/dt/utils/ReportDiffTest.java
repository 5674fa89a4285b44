/*
 * Checks the diff viewer end to end on small XML reports written to a temporary folder.
 * SaxDocCreator loads the reports into one JDOM document, either as side 1, the reference, or as
 * side 2, the comparison. TreeBuilder then yields test steps and the tree, whose states and marked
 * table cells are asserted. Separate tests cover a value missing on one side, the character diff
 * offsets and the error for a report file that does not exist.
 */
package com.obbebex.dt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obbebex.dt.gui.DtTreeNode;
import com.obbebex.dt.models.DtTableModel;
import com.obbebex.dt.models.TableEntry;
import com.obbebex.dt.pdbobjects.Teststep;
import com.obbebex.dt.pdbobjects.TsElement;
import com.obbebex.dt.utils.compare.CharComparator;
import com.obbebex.dt.utils.compare.RangeDifference;
import com.obbebex.dt.utils.compare.RangeDifferencer;

public class ReportDiffTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A details report as 018's TestReport writes it: its properties name the project root, not a pdb file. */
    private File report(String name, String b) throws IOException {
        return report(name, "add", b);
    }

    /**
     * Every report has test case 1 with step 1 (inputs a=2 and b, expected return 5) and step 2
     * (a=0), so two reports differ only in b of step 1 and in the test object name.
     */
    private File report(String name, String testobject, String b) throws IOException {
        File f = tmp.newFile(name);
        String xml = "<report><info project_name=\"Demo\" module_name=\"Calc\" testobject_name=\"" + testobject + "\"/>"
                + "<properties project_root=\"/work/demo\" environment=\"GNU GCC\"/>"
                + "<testobject><testcase id=\"1\" specification=\"adds\">"
                + "<teststep id=\"1\"><input name=\"a\" value=\"2\"/><input name=\"b\" value=\"" + b + "\"/>"
                + "<result name=\"return\" expected_value=\"5\"/></teststep>"
                + "<teststep id=\"2\"><input name=\"a\" value=\"0\"/></teststep>"
                + "</testcase></testobject></report>";
        Files.write(f.toPath(), xml.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void oneDifferingInputIsFoundAndMarked() throws Exception {
        File ref = report("ref.xml", "3");
        File comp = report("comp.xml", "4");

        Document doc = new Document();
        SaxDocCreator sdc = new SaxDocCreator();
        sdc.buildDocument(doc, ref, 1);
        sdc.buildDocument(doc, comp, 2);
        // The expected path joins demo, the last folder of project_root, with the project, module
        // and test object names.
        Element to = DocUtils.getElementByPath(doc, "demo\\Demo\\Calc\\add");
        assertEquals(ref.getAbsolutePath(), to.getAttributeValue("path1"));
        assertEquals(comp.getAbsolutePath(), to.getAttributeValue("path2"));

        TreeBuilder builder = new TreeBuilder(doc);
        // The arguments are the two report paths, the test case id and the test step id.
        Teststep differing = builder.getTeststep(ref.getPath(), comp.getPath(), "1", "1");
        assertEquals(TsElement.STATE_DIFFERENCES, differing.evaluateState());
        DtTableModel table = new DtTableModel(new String[] { "Name", "Ref - Input", "Ref - Expected", "Comp - Input", "Comp - Expected" });
        table.setContent(differing.getInputResults());
        assertEquals(TsElement.STATE_DIFFERENCES, table.getState());
        int marked = 0;
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int col = 0; col < table.getColumnCount(); col++) {
                if (((TableEntry) table.getValueAt(row, col)).isDiff()) {
                    marked++;
                    assertEquals("b", table.getValueAt(row, 0).toString());
                }
            }
        }
        // Two marks: the reference input 3 and the comparison input 4 of b; input a and the
        // expected return match on both sides.
        assertEquals(2, marked);

        // Step 2 holds a=0 on both sides, so it has no difference.
        Teststep same = builder.getTeststep(ref.getPath(), comp.getPath(), "1", "2");
        assertEquals(TsElement.STATE_OK, same.evaluateState());
        table.setContent(same.getInputResults());
        assertEquals(TsElement.STATE_OK, table.getState());
        table.clearContent();
        assertEquals(TsElement.STATE_EMPTY, table.getState());
    }

    @Test
    public void testobjectMissingInComparisonMarksItsModule() throws Exception {
        Document doc = new Document();
        SaxDocCreator sdc = new SaxDocCreator();
        // add exists only in the reference, while sub is loaded from two files, once per side.
        sdc.buildDocument(doc, report("add.xml", "add", "3"), 1);
        sdc.buildDocument(doc, report("sub.xml", "sub", "3"), 1);
        sdc.buildDocument(doc, report("sub2.xml", "sub", "3"), 2);
        BuildThreadSemaphore.running = true;
        DtTreeNode module = (DtTreeNode) new TreeBuilder(doc).buildTree().getModel().getRoot();
        // Three first-child steps go from the root through demo and Demo to the Calc module.
        for (int level = 0; level < 3; level++) {
            module = (DtTreeNode) module.getChildAt(0);
        }
        DtTreeNode add = (DtTreeNode) module.getChildAt(0);
        assertEquals("add", add.toString());
        assertTrue(((DtTreeNode) add.getChildAt(0)).getHasDiff());
        // A single test object without comparison data gives the whole module the
        // comparison-missing state.
        assertEquals(TsElement.STATE_COMP_MISS, module.getState());
    }

    @Test
    public void valueMissingOnOneSideDiffers() {
        TableEntry ref = new TableEntry("7");
        TableEntry comp = new TableEntry(null);
        com.obbebex.dt.models.PrologEpilogDataSet row = new com.obbebex.dt.models.PrologEpilogDataSet();
        row.addElement(new TableEntry("x"));
        row.addElement(ref);
        row.addElement(comp);
        // 1 is DiffDataSet.STATE_EQUAL, and 7 against a missing value must not count as equal.
        assertFalse(row.evaluateState() == 1);
        // A null value becomes "-", which counts as missing and, once compared, is marked as
        // differing.
        assertTrue(comp.isMissing() && comp.isDiff());
    }

    @Test
    public void characterDiffFindsTheChangedRange() {
        // Both texts share "value = " at offsets 0 to 7. The 3 at left offset 8 becomes 42 at
        // right offsets 8 and 9, and range ends are exclusive.
        RangeDifference[] d = RangeDifferencer.findDifferences(new CharComparator("value = 3;"), new CharComparator("value = 42;"));
        assertEquals(1, d.length);
        assertEquals(8, d[0].leftStart());
        assertEquals(9, d[0].leftEnd());
        assertEquals(8, d[0].rightStart());
        assertEquals(10, d[0].rightEnd());
    }

    @Test
    public void missingReportIsReportedByName() {
        File missing = new File(tmp.getRoot(), "missing.xml");
        try {
            // The file does not exist, so buildDocument must throw an IOException whose message is
            // the absolute path.
            new SaxDocCreator().buildDocument(new Document(), missing, 1);
            fail();
        } catch (IOException e) {
            assertEquals(missing.getAbsolutePath(), e.getMessage());
        }
    }
}
