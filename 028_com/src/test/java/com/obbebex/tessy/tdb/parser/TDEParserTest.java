/*
 * Parses test data text with TDEParser and checks the tree. An import row led by tc becomes a test
 * step node with one child per value: an evaluation operator with operand nodes, or a vector node.
 * Errors throw TDEParserException carrying a column and leave getAST() null. The one parser field
 * serves every parse in a test, and the error test runs six inputs through it in turn.
 */
package com.obbebex.tessy.tdb.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode.TDEASTNodeType;
import com.obbebex.tessy.tdb.parser.TDEParser.TDEParserMode;

import java.util.List;

import org.junit.Test;

/**
 * The test data parser: value expressions and import rows as TDBFactoryImpl reads their trees,
 * and the errors it reports with their column.
 */
public class TDEParserTest {

    private final TDEParser parser = new TDEParser();

    /**
     * Lists a node's children, not the node itself, as TYPE=text pairs joined by blanks. An
     * implicit equal before -7 gives "EVAL_EQUAL=== INT_VALUE=-7".
     */
    private static String types(TDEASTAbstractNode node) {
        StringBuilder sb = new StringBuilder();
        for (TDEASTAbstractNode child : node.getChildren()) {
            sb.append(sb.length() == 0 ? "" : " ").append(child.getType().name()).append('=').append(child.getText());
        }
        return sb.toString();
    }

    @Test
    public void importRowHoldsOneExpressionPerValue() throws Exception {
        // "tc 3.2" yields test case 3 and step 2, and eight values follow. A value without an
        // operator gets EVAL_EQUAL with text ==, while != stays as written.
        parser.parse(TDEParserMode.IMPORT_DATA_MODE, "tc 3.2 -7 != 0x1F 5 \u00b1 +0.5 % [1:10;2, 15] *unused* 'A' s.a[2] {1, 2}");
        TDEASTNodeTestStep step = (TDEASTNodeTestStep) parser.getAST().getChildren().get(0);
        assertEquals(3, step.getTestCaseNumber());
        assertEquals(2, step.getTestStepNumber());
        List<TDEASTAbstractNode> values = step.getChildren();
        assertEquals(8, values.size());
        assertEquals("EVAL_EQUAL=== INT_VALUE=-7", types(values.get(0)));
        assertEquals("EVAL_NOT_EQUAL=!= HEX_VALUE=0x1F", types(values.get(1)));
        // A tolerance: the value, then ± with its deviation, then a percent node, all under one
        // value.
        assertEquals("EVAL_EQUAL=== INT_VALUE=5 DEVIATION_PLUSMINUS=\u00b1 FLOAT_VALUE=+0.5 DEVIATION_PERCENT=%", types(values.get(2)));
        // Child 1 follows the operator; its text is the whole bracket, while its children split
        // into a range and a single value.
        TDEASTAbstractNode range = values.get(3).getChildren().get(1);
        assertEquals("[1:10;2, 15]", range.getText());
        assertEquals("RANGE_VALUE=1:10;2 INT_VALUE=15", types(range));
        assertEquals("EVAL_EQUAL=== UNUSED=*unused*", types(values.get(4)));
        assertEquals("EVAL_EQUAL=== CHARACTER_VALUE=A", types(values.get(5)));
        assertEquals("EVAL_EQUAL=== VARIABLE_NAME=s.a[2]", types(values.get(6)));
        // A vector has no operator; its elements sit one level further down.
        assertEquals("VECTOR={", types(values.get(7)));
        assertEquals("INT_VALUE=1 INT_VALUE=2", types(values.get(7).getChildren().get(0)));
    }

    @Test
    public void rowWithoutTestStepNumberHasNone() throws Exception {
        // Without a leading tc the test case number stays -1 and both numbers become values.
        parser.parse(TDEParserMode.IMPORT_DATA_MODE, "1 2");
        TDEASTNodeTestStep step = (TDEASTNodeTestStep) parser.getAST().getChildren().get(0);
        assertEquals(-1, step.getTestCaseNumber());
        assertEquals(2, step.getChildren().size());
    }

    @Test
    public void errorsNameTheirColumnAndLeaveNoTree() {
        // Each pair is an input and the expected 1-based column, so in "5 7" the surplus 7 is at
        // column 3. Only the tc row is parsed in import mode; the others use outputs mode.
        String[][] cases = { { "[1:5", "5" }, { "5 7", "3" }, { "'ab'", "1" }, { "0x", "3" }, { "*nothing*", "1" }, { "tc 3 1", "4" } };
        for (String[] c : cases) {
            try {
                parser.parse(c[0].startsWith("tc") ? TDEParserMode.IMPORT_DATA_MODE : TDEParserMode.OUTPUTS_MODE, c[0]);
                fail("accepted: " + c[0]);
            } catch (TDEParserException e) {
                assertEquals(c[0], Integer.parseInt(c[1]), e.getColumn());
                // A failed parse leaves no tree behind.
                assertNull(parser.getAST());
            }
        }
    }
}
