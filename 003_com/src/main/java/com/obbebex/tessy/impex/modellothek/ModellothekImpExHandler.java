package com.obbebex.tessy.impex.modellothek;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.impex.api.ImpExProvider;
import com.obbebex.tessy.impex.api.ImportTestCase;
import com.obbebex.tessy.impex.impl.ImportObjectFactory;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler for the Modellothek format. It holds the tag, attribute and value names used by
 * the importers, plus protected parse state. All names are matched case-sensitively with equals
 * against the SAX qualified name.
 */
public class ModellothekImpExHandler extends DefaultHandler {

    // Constants for XML Keywords

    public static final String XML_Tag_Testcases = "Testcases";

    public static final String XML_Tag_Testresults = "Testresults";

    public static final String XML_Tag_Testcase = "Testcase";

    public static final String XML_Tag_Test = "Test";

    public static final String XML_Tag_Testexecution = "Testexecution";

    public static final String XML_Tag_Timestamp = "Timestamp";

    public static final String XML_Tag_Epilog = "Epilog";

    public static final String XML_Tag_Prolog = "Prolog";

    /**
     * Input and Output switch the passing direction for every following variable tag in
     * ImportInterfacePreparer, until the other tag occurs.
     */
    public static final String XML_Tag_Input = "Input";

    public static final String XML_Tag_Output = "Output";

    /**
     * Calprm, Signal and Element are the tags ImportInterfacePreparer treats as variable
     * declarations.
     */
    public static final String XML_Tag_Calprm = "Calprm";

    public static final String XML_Tag_Signal = "Signal";

    public static final String XML_Tag_Elements = "Elements";

    public static final String XML_Tag_Element = "Element";

    public static final String XML_Tag_Editor = "Editor";

    public static final String XML_Tag_Operation = "Operation";

    public static final String XML_Tag_Operand = "Operand";

    public static final String XML_Tag_Measured = "Measured";

    public static final String XML_Tag_Requirements = "Requirements";

    public static final String XML_Tag_Requirement = "Requirement";

    public static final String XML_Tag_Id = "Id";

    public static final String XML_Tag_Components = "Components";

    public static final String XML_Tag_Component = "Component";

    public static final String XML_Tag_Runnables = "Runnables";

    public static final String XML_Tag_Runnable = "Runnable";

    public static final String XML_Tag_ASAPinfo = "ASAPinfo";

    public static final String XML_Tag_Autosar = "Autosar";

    public static final String XML_Tag_ModeDeclarationGroup = "ModeDeclarationGroup";

    public static final String XML_Tag_Mode = "Mode";

    public static final String XML_Attr_group = "group";

    /**
     * For output stub variables, this attribute names the stub function, and the name attribute is
     * then the parameter.
     */
    public static final String XML_Attr_port = "port";

    public static final String XML_Attr_name = "name";

    /**
     * ImportInterfacePreparer requires this attribute on every variable tag and compares its value
     * with XML_Value_complex.
     */
    public static final String XML_Attr_type = "type";

    public static final String XML_Attr_value = "value";

    public static final String XML_Attr_evaluate = "evaluate";

    public static final String XML_Attr_absCycle = "absCycle";

    public static final String XML_Attr_purpose = "purpose";

    public static final String XML_Attr_description = "description";

    public static final String XML_Attr_spec = "spec";

    public static final String XML_Attr_sut = "sut";

    public static final String XML_Attr_version = "version";

    public static final String XML_Attr_starttime = "starttime";

    public static final String XML_Attr_cycletime = "cycletime";

    public static final String XML_Attr_mode = "mode";

    public static final String XML_Attr_sequencenumber = "sequencenumber";

    public static final String XML_Attr_failure = "failure";

    public static final String XML_Attr_storage = "storage";

    public static final String XML_Attr_id = "id";

    public static final String XML_Attr_date = "date";

    public static final String XML_Attr_time = "time";

    public static final String XML_Attr_tester = "tester";

    public static final String XML_Attr_testplatform = "testplatform";

    public static final String XML_Attr_testresult = "testresult";

    public static final String XML_Attr_tool = "tool";

    public static final String XML_Attr_sutversion = "sutversion";

    public static final String XML_Attr_result = "result";

    /**
     * The presence of this attribute marks advanced stub data. Its value must be a decimal
     * integer, the number of stored elements.
     */
    public static final String XML_Attr_callcount = "callcount";

    public static final String XML_Attr_pos = "pos";

    public static final String XML_Value_OK = "OK";

    public static final String XML_Value_NOK = "NOK";

    public static final String XML_Value_absCycle = "absCycle";

    public static final String XML_Value_eachCycle = "eachCycle";

    public static final String XML_Value_VALUE = "VALUE";

    public static final String XML_Value_DONTCARE = "DONTCARE";

    public static final String XML_Value_ASSIGN = "ASSIGN";

    public static final String XML_Value_EQUAL = "EQUAL";

    public static final String XML_Value_NOTEQUAL = "NOTEQUAL";

    public static final String XML_Value_LESS = "LESS";

    public static final String XML_Value_GREATER = "GREATER";

    public static final String XML_Value_LESSEQUAL = "LESSEQUAL";

    public static final String XML_Value_GREATEREQUAL = "GREATEREQUAL";

    public static final String XML_Value_RANGE = "RANGE";

    public static final String XML_Value_ABSTOLERANCE = "ABSTOLERANCE";

    public static final String XML_Value_RELTOLERANCE = "RELTOLERANCE";

    public static final String XML_Value_LEFTBOUNDARY = "LEFTBOUNDARY";

    public static final String XML_Value_RIGHTBOUNDARY = "RIGHTBOUNDARY";

    public static final String XML_Value_TOLERANCEVAL = "TOLERANCEVAL";

    public static final String XML_Value_TOLERANCEDEV = "TOLERANCEDEV";

    public static final String XML_Value_yes = "yes";

    public static final String XML_Value_integer = "integer";

    public static final String XML_Value_physical = "physical";

    /**
     * Elements with this type are skipped by ImportInterfacePreparer, so none of their names are
     * collected.
     */
    public static final String XML_Value_complex = "complex";

    public static final String XML_Value_segmentsynchronous = "segmentsynchronous";

    public static final String XML_Value_ = "";

    /** mapping table for evaluation types */
    protected Map<String, TDBEvaluationMode> fEvaluationModes;

    /** Object Factory */
    protected ImportObjectFactory fObjectFactory;

    /** Import Provider */
    protected ImpExProvider fImpExProvider;

    /** object for the test case */
    protected ImportTestCase fTestCase;

    /** TDB Object for the variable */
    protected TDBInterfaceObject fTDBObject;

    /** complex element name stack */
    protected Stack<String> fElementStack;

    /** Passing for the interface */
    protected IFPass fPassing;

    /** current name */
    protected String fName;

    /** current mode */
    protected String fMode;

    /** current value */
    protected String[] fValue;

    /** abs cycle flag */
    protected boolean fAbsCycle;

    /**
     * constructor
     *
     * @param importer
     *            import provider
     */
    public ModellothekImpExHandler(ImpExProvider importer) {
        // Fields are set before init() so the object is fully built when parsing starts.
        super();

        fImpExProvider = importer;
        // The factory is a shared instance, not owned by this handler.
        fObjectFactory = ImportObjectFactory.getInstance();
        fElementStack = new Stack<String>();

        init();
    }

    /**
     * fill the mapping table for evaluation types
     */
    private void init() {
        // Keys are the exact mode strings from the file. Any other string, such as VALUE, is
        // absent and a lookup returns null.
        fEvaluationModes = new HashMap<String, TDBEvaluationMode>();
        // An assignment carries no evaluation, hence Unknown.
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_ASSIGN, TDBEvaluationMode.Unknown);
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_EQUAL, TDBEvaluationMode.Equal);
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_NOTEQUAL, TDBEvaluationMode.NotEqual);
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_LESS, TDBEvaluationMode.Less);
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_GREATER, TDBEvaluationMode.Greater);
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_LESSEQUAL, TDBEvaluationMode.LessEqual);
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_GREATEREQUAL, TDBEvaluationMode.GreaterEqual);
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_RANGE, TDBEvaluationMode.Range);
        // Both tolerance kinds map to Diff, so the mode alone does not tell absolute from relative
        // tolerance.
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_ABSTOLERANCE, TDBEvaluationMode.Diff);
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_RELTOLERANCE, TDBEvaluationMode.Diff);
        // DONTCARE maps to Ignore, so such values are not evaluated.
        fEvaluationModes.put(ModellothekImpExHandler.XML_Value_DONTCARE, TDBEvaluationMode.Ignore);
    }
}
