/*
 * Draws each row of the usercode tree. Icons come from the node itself when it is a UCETreeNode,
 * section rows are bold, and rows with failed macros, or call-trace rows whose trace mismatches or
 * has invalid functions, get red text unless selected. For prolog/epilog and stub rows that carry
 * macros, getTreeCellRendererComponent builds an HTML tooltip through appendMacroStatesAsHTML,
 * which writes one table row per macro and, for stubs, a header per test step. The red colouring
 * and the tooltip are both read from the same macro states, and the fonts are cached in static
 * fields shared by every renderer instance.
 */
package com.obbebex.uce.tree;

import com.obbebex.uce.gui.UCEFrame;
import com.obbebex.uce.model.CodeObject;
import com.obbebex.uce.model.EvalMacro;
import com.obbebex.uce.model.PrologEpilogObject;
import com.obbebex.uce.model.Stubfunction;
import com.obbebex.uce.model.TestStep;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer for UCE-Tree
 */
public class UCETreeCellRenderer
        extends DefaultTreeCellRenderer {
    /**
     * Captured from the first rendered component that reports a font; the bold and italic variants
     * are derived from it once, so every later row, in any tree using this renderer class, reuses
     * the same faces.
     */
    private static Font fNormalFont = null;
    private static Font fBoldFont = null;
    private static Font fItalicFont = null;
    /**
     * Absolute folder of the tick and cross images referenced by the tooltip HTML; it is built
     * from the "pictures.dir" system property once, when the class loads.
     */
    private static final String iconFolder = new File(System.getProperty("pictures.dir") + "/report/tessy/pictures").getAbsolutePath();
    /**
     * Colour pairs for tooltip body rows: the light pair is used at odd positions within a group
     * and the dark pair at even ones, and the NotOk variants switch the text to red for failing
     * macros.
     */
    private static final String lightOkBgColor = "white";
    private static final String lightOkColor = "black";
    private static final String darkOkBgColor = "#dcdcdc";
    private static final String darkOkColor = "black";
    private static final String lightNotOkBgColor = "white";
    private static final String lightNotOkColor = "#FF0000";
    private static final String darkNotOkBgColor = "#dcdcdc";
    private static final String darkNotOkColor = "#FF0000";

    /**
     * Create new configured renderer
     */
    public UCETreeCellRenderer() {
        // enable tooltips
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * The superclass hands back the same component for every row, which is why foreground,
     * background, font and tooltip are all set on each call rather than only when they differ from
     * the defaults.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {

        // use node specific icons
        if (value instanceof UCETreeNode) {
            // Icons are set before the super call because the superclass picks between leaf, open
            // and closed icons while it configures the label.
            setLeafIcon(((UCETreeNode) value).getLeafIcon());
            setOpenIcon(((UCETreeNode) value).getOpenIcon());
            setClosedIcon(((UCETreeNode) value).getClosedIcon());
        } else {
            // set default icons
            setLeafIcon(getDefaultLeafIcon());
            setOpenIcon(getDefaultOpenIcon());
            setClosedIcon(getDefaultClosedIcon());
        }

        // create renderer component
        Component rendererComponent = super.getTreeCellRendererComponent(
                tree, value, sel,
                expanded, leaf, row,
                hasFocus);

        // The assignment sits inside the condition, so the first non-null font is stored and its
        // bold and italic copies are made in the same step; if the component has no font yet,
        // nothing is cached and the next call tries again.
        if (null == fNormalFont &&
                null != (fNormalFont = rendererComponent.getFont())) {
            fBoldFont = new Font(fNormalFont.getName(), Font.BOLD, fNormalFont.getSize());
            fItalicFont = new Font(fNormalFont.getName(), Font.ITALIC, fNormalFont.getSize());
        }

        // adjust selection colors if selected
        if (sel) {
            // Selected rows skip the failure checks below, so a row that would be red shows normal
            // selection colours while selected.
            rendererComponent.setBackground(super.getBackgroundSelectionColor());
            rendererComponent.setForeground(super.getForeground());
        } else {
            // paint call trace nodes red if the trace does not match or has invalid functions
            if (value instanceof CallTraceNode) {
                // The user object of a CallTraceNode is cast to TestStep; a trace mismatch is
                // checked first, and invalid functions are checked only when the trace matches,
                // though both give red text.
                final TestStep testStep = (TestStep) ((CallTraceNode) value).getUserObject();
                final boolean isTraceMatchingExpectedState = testStep.isTraceMatchingExpectedState();
                if (!isTraceMatchingExpectedState) {
                    rendererComponent.setForeground(Color.RED);
                } else if (testStep.hasInvalidFunctions()) {
                    rendererComponent.setForeground(Color.RED);
                }
            } else {
                rendererComponent.setForeground(super.getForeground());
            }
            rendererComponent.setBackground(super.getBackground());
        }


        if (value instanceof SectionNode) {
            if (null != fBoldFont) {
                rendererComponent.setFont(fBoldFont);
            }
        } else {
            if (null != fNormalFont) {
                rendererComponent.setFont(fNormalFont);
            }
        }

        String toolTipValue = null;

        if (value instanceof PrologEpilogNode) {
            PrologEpilogNode node = ((PrologEpilogNode) value);
            PrologEpilogObject pe = (PrologEpilogObject) node.getUserObject();
            // Only the SOURCE code of the prolog or epilog is examined; the key combines SOURCE
            // with the node's epilog flag and false for the last flag.
            CodeObject code = pe.getCodeObject(PrologEpilogObject.getKey(PrologEpilogObject.SOURCE, node.isEpilog(), false));
            // color text red if macros failed
            if (!sel) {
                // A code object with no macros counts as success and keeps the default colour.
                if (!isMacroEvaluationSuccess(code)) {
                    rendererComponent.setForeground(Color.RED);
                }

            }

            // create tool tip if macros available
            if (code.getMacroCount() > 0) {
                StringBuffer toolTip = new StringBuffer("<html>");
                appendMacroStatesAsHTML(toolTip, code, false);
                toolTip.append("</html>");
                toolTipValue = toolTip.toString();
            }
        } else if (value instanceof StubfunctionNode) {
            // try to get current state of stub
            String stubname = value.toString();
            final String toName = UCEFrame.getUsercodeDocument().getTestObjectName();
            // The stub is looked up again by the node's label and the current test object name, so
            // colour and tooltip come from the stub the module holds now; the stub stored in the
            // node is used only when this lookup returns null.
            final Stubfunction stubfunction = UCEFrame.getUsercodeDocument().getModule().getStubfunction(stubname,
                    toName);

            // check if stub has been deleted
            Stubfunction stc;
            if (stubfunction == null) {
                // fall back to the stub stored in the node
                stc = (Stubfunction) ((StubfunctionNode) value).getUserObject();
            } else {
                stc = stubfunction;
            }

            CodeObject code = stc.getCodeObject();
            if (!sel) {
                if (!isMacroEvaluationSuccess(code)) {
                    rendererComponent.setForeground(Color.RED);
                }
            }

            // create tool tip if macros available
            if (code.getMacroCount() > 0) {
                StringBuffer toolTip = new StringBuffer("<HTML>");
                // Stub tooltips pass showSource as true, which adds per-test-step header rows and
                // an extra indent; the prolog/epilog tooltip above passes false and lists the
                // macros without headers.
                appendMacroStatesAsHTML(toolTip, code, true);
                toolTip.append("</HTML>");
                toolTipValue = toolTip.toString();
            }
        }
        ((JComponent) rendererComponent).setToolTipText(toolTipValue);
        return rendererComponent;
    }

    /**
     * Return false if at least one macro failed
     *
     * @param code CodeObject
     * @return boolean
     */
    protected static boolean isMacroEvaluationSuccess(CodeObject code) {
        // fetch macros
        List macros = code.getMakros();

        // look for error
        for (Iterator it = macros.iterator(); it.hasNext();) {
            // An empty macro list falls through to true; the first macro whose state is false ends
            // the scan.
            EvalMacro macro = (EvalMacro) it.next();
            if (!macro.isState()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Append evaluation states of macros as HTML to given StringBuffer
     *
     * @param buffer StringBuffer
     * @param code CodeObject
     * @param showSource boolean
     */
    protected static void appendMacroStatesAsHTML(StringBuffer buffer, CodeObject code, boolean showSource) {
        // The case and step trackers start at -1 so the first macro always opens a header when
        // showSource is set; lastGroup counts rows inside the current group and drives the
        // light/dark alternation.
        int lastStepNumber = -1;
        int lastCaseNumber = -1;
        int lastGroup = 0;
        // lineNumber starts at 1 and grows by one per macro row and per header; with showSource
        // and 29 macros in one step, the first macro lifts it to 2 and its header to 3, macro 28
        // reaches 30 and is still drawn, and macro 29 reaches 31 and is replaced by the ellipsis
        // row.
        int lineNumber = 1;

        int maxLines = 30;

        // create list with line IDs to search fast
        List errorLines = new ArrayList();
        // Keys take the form "case.step", for example "3.2", and mark every step with at least one
        // failing macro; the header image of a step is chosen by whether its key is in this list.
        for (Iterator it = code.getMakros().iterator(); it.hasNext();) {
            EvalMacro m = (EvalMacro) it.next();
            if (!m.isState()) {
                errorLines.add(new StringBuffer().append(new Integer(m.getTestCaseNumber())).append(".").
                        append(new Integer(m.getTestStepNumber())).toString());
            }
        }

        // The delay is set on the shared ToolTipManager, so it applies to every tooltip in the
        // application, not only to this tree.
        ToolTipManager.sharedInstance().setInitialDelay(0);

        String[] checkImages = {
            new File(iconFolder, "batch_check_ok.gif").getAbsolutePath(),
            new File(iconFolder, "batch_check_notok.gif").getAbsolutePath()};

        // An outer single-cell table with a black row and a cellpadding of 1 draws a thin border
        // around the inner table that holds the rows.
        buffer.append("<TABLE ALIGN=\"center\" BORDER=\"0\" WIDTH=\"100%\" CELLSPACING=\"0\" CELLPADDING=\"1\">");
        buffer.append("<TR BGCOLOR=\"black\">"); // border left
        buffer.append("<TD>");
        buffer.append("<TABLE ALIGN=\"center\" WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");

        // {0} and {1} are the case and step numbers and {2} is the ok or not-ok image path; format
        // appends straight into buffer.
        MessageFormat headerRow = new MessageFormat("<TR BGCOLOR=\"#6495ed\">" +
                "<TD ALIGN=\"left\" COLSPAN=\"7\"><B><FONT COLOR=\"white\">&nbsp;Teststep {0}.{1}</FONT></B></TD>" +
                "<TD><FONT SIZE=\"3\">&nbsp;</FONT></TD>" +
                "<TD ALIGN=\"right\"><IMG SRC=\"file:/{2}\" BORDER=\"0\"></TD>" +
                "<TD></TD>" + //end with border right
                "</TR>");
        // {0} is the background, {1} the text colour, {2} the extra indent used with showSource,
        // {3} to {6} the name, actual value, escaped operator and expected value, {7} the macro's
        // image, and {8} and {9} bold tags that stay empty for passing macros.
        MessageFormat bodyRow = new MessageFormat("<TR BGCOLOR=\"{0}\">" +
                "<TD ALIGN=\"left\">&nbsp;&nbsp;&nbsp;&nbsp;{8}<FONT COLOR=\"{1}\">{3}</FONT>{9}&nbsp;</TD>" +
                "<TD WIDTH=\"10\"></TD>" +
                "<TD ALIGN=\"right\">&nbsp;&nbsp;&nbsp;&nbsp;{2}{8}<FONT COLOR=\"{1}\">{4}</FONT>{9}</TD>" +
                "<TD></TD>" +
                "<TD ALIGN=\"center\">&nbsp;{8}<FONT COLOR=\"{1}\">{5}</FONT>{9}</TD>" +
                "<TD></TD>" +
                "<TD ALIGN=\"right\">&nbsp;{8}<FONT COLOR=\"{1}\">{6}</FONT>{9}&nbsp;&nbsp;</TD>" +
                "<TD></TD>" +
                "<TD ALIGN=\"right\"><IMG SRC=\"file:/{7}\" BORDER=\"0\"></TD>" +
                "<TD></TD>" + //end with border right
                "</TR>");

        for (Iterator it = code.getMakros().iterator(); it.hasNext();) {
            EvalMacro macro = (EvalMacro) it.next();
            final boolean state = macro.isState();
            lastGroup++;
            lineNumber++;

            //make sure the tooltip is never bigger than maxLines
            if (lineNumber <= maxLines) {
                // A header is written whenever the case or step differs from the previous macro,
                // so macros of one step share a header only when they are adjacent in getMakros.
                if (showSource &&
                        (macro.getTestCaseNumber() != lastCaseNumber ||
                        macro.getTestStepNumber() != lastStepNumber)) {
                    Integer testCase = new Integer(macro.getTestCaseNumber());
                    Integer testStep = new Integer(macro.getTestStepNumber());
                    String tn = new StringBuffer().append(testCase).append(".").append(
                            testStep).toString();
                    // keep track of inserted lines
                    lineNumber++;

                    // Every header after the first closes the current inner table and opens a new
                    // one, giving each step its own bordered block.
                    if (lastStepNumber != -1) {
                        buffer.append("</TABLE></TD></TR><TR BGCOLOR=\"black\"></TD>"); // block border
                        buffer.append("<TABLE ALIGN=\"center\" WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
                    }
                    lastCaseNumber = macro.getTestCaseNumber();
                    lastStepNumber = macro.getTestStepNumber();

                    headerRow.format(new Object[] {
                            testCase, testStep, (errorLines.contains(tn) ? checkImages[1] : checkImages[0])}, buffer,
                            new FieldPosition(0));
                    // Resetting to 1 makes the first row after a header odd, hence light: rows 1,
                    // 2 and 3 of a step get white, #dcdcdc and white.
                    lastGroup = 1;
                }

                // When showSource is false, lastGroup is never reset, so the shading alternates
                // across the whole list.
                bodyRow.format(new Object[] {
                        lastGroup % 2 > 0 ? (state ? lightOkBgColor : lightNotOkBgColor) : (state ? darkOkBgColor :
                        darkNotOkBgColor),
                        lastGroup % 2 > 0 ? (state ? lightOkColor : lightNotOkColor) : (state ? darkOkColor :
                        darkNotOkColor),
                        showSource ? "&nbsp;&nbsp;" : (""),
                        macro.getName(),
                        macro.getActual(),
                        escapeStringOperator(macro.getOperation()),
                        macro.getExpected(),
                        (macro.isState() ? checkImages[0] : checkImages[1]),
                        (state ? "" : "<B>"),
                        (state ? "" : "</B>")
                }, buffer, new FieldPosition(0));
            } else {
                // output ellipsis and exit
                buffer.append("<TR BGCOLOR=\"").append(lastGroup % 2 > 0 ? lightOkBgColor : darkOkBgColor).append(
                        "\">");
                // The ellipsis row keeps the current shading, spans all ten columns, and closes
                // the inner table before the loop exits.
                buffer.append("<TD ALIGN=\"left\" COLSPAN=\"10\">");
                buffer.append("<B><FONT COLOR=\"").append(lastGroup % 2 > 0 ? lightOkColor : darkOkColor).append(
                        "\">&nbsp;&nbsp;&nbsp;&nbsp;. . .</FONT></B>");
                buffer.append("</TD>");
                buffer.append("</TR>");

                buffer.append("</TABLE>");
                buffer.append("</TD>");
                buffer.append("</TR>");
                break;
            }
        }
        buffer.append("</TABLE>");
        buffer.append("</TABLE>");
    }

    /**
     * Convert operator <,>,<=,>= to html escape sequences
     *
     * @param operation String
     * @return Object
     */
    private static Object escapeStringOperator(String operation) {
        // Only these four comparison operators are escaped, so they show as text inside the HTML;
        // any other value, null included, is returned unchanged.
        if ("<".equals(operation)) {
            return "&lt;";
        } else if (">".equals(operation)) {
            return "&gt;";
        } else if ("<=".equals(operation)) {
            return "&lt;=";
        } else if (">=".equals(operation)) {
            return "&gt;=";
        }
        return operation;
    }
}
