/*
 * Collects the user code of one test object from the test database and renders it in one of two
 * ways. The first is a text document of $-directive blocks for declarations, stubs, prologs,
 * epilogs, test steps and call traces. The second is a set of C or C++ template and .stub files in
 * the module's working folder. The constructor reads the database once through initMaps and stores
 * results in maps keyed by test item id; writeDocument and getStubCodeList then read only that
 * stored state. createUsercode runs addStubs for every step before its case, which fills the stub
 * builders and the missing-code lists that writeStubs checks. Each database helper pairs connect
 * with disconnect in a finally block, nested inside the outer pair.
 */
package com.obbebex.tessy.services.testdata;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectFactory;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBStubCode;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBUsercodeDocumentProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.TestDatabase;
import com.obbebex.tessy.tdb.parser.IncludeLexer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The instance passes itself to its TDBDatabaseAccessor in the constructor, and every helper
 * reaches the database through the connect and disconnect pair at the end of this class.
 */
public class TDBDocumentProviderImpl implements TDBUsercodeDocumentProvider, ITestDatabaseAccessor
{
    /**
     * Thrown by writeStubs when an executable test step lacks return code for a non-void stub that
     * has no fallback body; both usercode paths rethrow it, so the caller of createUsercode sees
     * it, while every other throwable there is only reported.
     */
    @SuppressWarnings("serial")
    private class MissingStubCodeException extends Exception {
    }

    private final TestObject                fTestObject;

    /**
     * Fixed at construction; SOURCE resets the usercode parser and keeps initMaps from collecting
     * per-item $stub blocks, and it is passed to every parse and provider call except the
     * SOURCE-only ones in writeStubs.
     */
    private final TDBProvider.Representation fRepresentation;

    private final TDBDatabaseAccessor       fTDBDatabaseAccessor;

    /**
     * Opened by writeDocument on the target file and closed in its finally block;
     * writeDeclarations, writeStubFunctions and writeTestObject append to it, so they work only
     * while writeDocument runs.
     */
    private FileWriter                      fWriter;

    /**
     * Parser obtained once for the test object; addPrologEpilog and addStubs parse through it, and
     * both usercode paths commit it only after their files were produced without an exception.
     */
    private TDBUsercodeParser               fUsercodeParser;

    /**
     * Sections this provider handles; initMaps creates a map only when its section is present, and
     * the writers treat a null map as an absent section.
     */
    private Set<TDBUsercodeDocumentProvider.Section> fSections;

    /**
     * Parsed prolog code per test item id (object, case or step); an id has no entry when its
     * prolog is absent or empty, and the map stays null without the PROLOG_EPIPOLOG section.
     */
    private Map<Long, String>               fPrologCodeMap;

    private Map<Long, String>               fEpilogCodeMap;

    /**
     * One key per function from the stub code provider. A null value means no code has been
     * appended yet. In document mode the value is a '$stub <declaration> {' block that initMaps
     * closes. In usercode mode it holds TS_CURRENT_TESTCASE-guarded blocks added by addStubs.
     */
    private Map<IDBFunction, StringBuilder> fStubCodeMap;

    /**
     * Built lazily on the first addCalltrace call from that step's traceable functions and reused
     * for all later steps; it resolves the numeric ids in stored call trace strings to functions.
     */
    private Map<Integer, IDBFunction>       fStubFunctionIdMap;

    /**
     * Finished '$calltrace' block text per test step id, ready to append inside a $test block.
     */
    private Map<Long, String>               fCallTraceMap;

    /**
     * Input and output text per test step id; writeTestObject appends an entry when present, and a
     * missing entry adds nothing.
     */
    private Map<Long, String>               fInputsMap;

    private Map<Long, String>               fOutputMap;

    /**
     * Labels per test item id in the form case.step: the test object is '0.0', test case number 3
     * is '3.0', and its step 2 is '3.2'. Scenario time steps are numbered the same way.
     */
    private Map<Long, String>               fIdMap;

    /**
     * Has a key only for non-void stubs that the test object calls directly. Each list collects
     * executable steps for which neither the step nor its case supplied stub code. An empty list
     * means every such step was covered; a missing key means nothing is checked for that function.
     */
    private Map<IDBFunction, List<TestStep>> fMissingReturnCodeMap;

    /**
     * Same scheme as the return map, for directly called stubs with at least one pointer
     * parameter; writeStubs turns a non-empty list into a warning only, never an error.
     */
    private Map<IDBFunction, List<TestStep>> fMissingParameterCodeMap;

    /**
     * The interface database function whose name equals the test object's name;
     * initMissingCodeMaps looks it up until it is found, and while it is null no missing-code
     * checks are registered.
     */
    private IDBFunction                     fIDBTestObject;

    /**
     * All database reading happens here: the accessor and parser are created, all five sections
     * are enabled, and initMaps fills the maps. A later writeDocument therefore reflects the
     * database as it was at construction.
     */
    public TDBDocumentProviderImpl(TestObject testobject, TDBProvider.Representation representation)
    {
        fTestObject = testobject;
        fRepresentation = representation;
        fTDBDatabaseAccessor = new TDBDatabaseAccessor(testobject.getModule(), this);
        fUsercodeParser = TDBFactory.getUsercodeParser((TessyObject)fTestObject);
        // Only SOURCE resets the parser at construction; createUsercode(true) can reset it again
        // later.
        if(TDBProvider.Representation.SOURCE == representation)
            fUsercodeParser.reset(fTestObject); // reset for each prepared testobject
        fSections = new HashSet<TDBUsercodeDocumentProvider.Section>(4);
        fSections.add(TDBUsercodeDocumentProvider.Section.DECLARATIONS_DEFINITIONS);
        fSections.add(TDBUsercodeDocumentProvider.Section.PROLOG_EPIPOLOG);
        fSections.add(TDBUsercodeDocumentProvider.Section.STUBFUNCTIONS);
        fSections.add(TDBUsercodeDocumentProvider.Section.TESTDATA);
        fSections.add(TDBUsercodeDocumentProvider.Section.CALLTRACE);
        // Must run after fSections is filled, because initMaps creates only the maps for sections
        // that are present.
        initMaps();
    }

    @Override
    public IStatus readDocument(File file)
    {
        return Status.OK_STATUS;
    }

    @Override
    public void setSections(Set<TDBUsercodeDocumentProvider.Section> sections)
    {
    }

    /**
     * Walks the test object once under an open connection. fIdMap labels for a case and each step
     * are stored before addStubCode uses them as $case labels. The function list seeds
     * fStubCodeMap before any item adds code. After the walk, non-SOURCE representations append
     * each provider stub body and close every builder that was opened.
     */
    private void initMaps()
    {
        // Outer connection for the whole walk; the per-item helpers open and close their own
        // nested connections inside it.
        connect();
        try
        {
            // Tracks stub functions whose $stub block still needs a closing brace; a function is
            // removed once the provider stub loop below has closed its block.
            Set<IDBFunction> stubfunctions = new HashSet<IDBFunction>();
            fIdMap = new HashMap<Long, String>();

            if(fSections.contains(TDBUsercodeDocumentProvider.Section.STUBFUNCTIONS))
            {
                fStubCodeMap = new HashMap<IDBFunction, StringBuilder>();
                fMissingReturnCodeMap = new HashMap<IDBFunction, List<TestStep>>();
                fMissingParameterCodeMap = new HashMap<IDBFunction, List<TestStep>>();

                TDBStubCodeProvider provider = TDBFactory.createStubCodeProvider(fTestObject, fRepresentation);
                for(IDBFunction function : provider.getFunctionList())
                {
                    // A null value marks a known stub without a builder; getOrCreateStringBuilder
                    // opens the '$stub' header only when code appears, so a function without any
                    // code is never written.
                    fStubCodeMap.put(function, null);
                    stubfunctions.add(function);
                    initMissingCodeMaps(function);
                }
            }

            if(fSections.contains(TDBUsercodeDocumentProvider.Section.PROLOG_EPIPOLOG))
            {
                fPrologCodeMap = new HashMap<Long, String>();
                fEpilogCodeMap = new HashMap<Long, String>();
                // The object's own prolog and epilog are stored under its id and later written as
                // '$prolog 0.0' and '$epilog 0.0'.
                addPrologEpilog(fTestObject);
            }

            if(fSections.contains(TDBUsercodeDocumentProvider.Section.TESTDATA))
            {
                fInputsMap = new HashMap<Long, String>();
                fOutputMap = new HashMap<Long, String>();
            }

            if(fSections.contains(TDBUsercodeDocumentProvider.Section.CALLTRACE))
            {
                fCallTraceMap = new HashMap<Long, String>();
            }

            fIdMap.put(fTestObject.getId(), "0.0");
            for(TestItem<?> testitem : fTestObject.getTestCaseList())
            {
                if(testitem instanceof TestCase)
                {
                    TestCase testcase = (TestCase)testitem;
                    // Case label ends in '.0'; for example, case number 4 becomes '4.0'.
                    fIdMap.put(testcase.getId(), String.format("%d.0", testcase.getTestCaseNumber()));

                    // A non-null fPrologCodeMap stands for the PROLOG_EPIPOLOG section;
                    // fEpilogCodeMap is created together with it, so checking one map suffices.
                    if(null != fPrologCodeMap)
                        addPrologEpilog(testcase);

                    for(TestStep teststep : testcase.getTestStepList())
                    {
                        // Step label from case and step numbers; for example, step 5 of case 2
                        // becomes '2.5'. It must exist before addStubCode(teststep) reads it.
                        fIdMap.put(teststep.getId(), String.format("%d.%d", testcase.getTestCaseNumber(), teststep.getTestStepNumber()));

                        if(null != fPrologCodeMap)
                            addPrologEpilog(teststep);

                        // With SOURCE, per-item stub code is not gathered here; the usercode paths
                        // gather it through addStubs instead.
                        if(TDBProvider.Representation.SOURCE != fRepresentation && null != fStubCodeMap)
                            addStubCode(teststep);

                        if(null != fInputsMap)
                            addTestCode(teststep);

                        if(null != fCallTraceMap)
                            addCalltrace(teststep);
                    }

                    // The case's own code goes in after all of its steps, so inside each $stub
                    // block the case's $case block follows its step blocks.
                    if(TDBProvider.Representation.SOURCE != fRepresentation && null != fStubCodeMap)
                        addStubCode(testcase);
                }
                else if(testitem instanceof ScenarioTestCase)
                {
                    ScenarioTestCase testcase = (ScenarioTestCase)testitem;
                     // Scenario test cases only get labels: each time step with data is numbered
                     // like a step, and no prolog, stub or call trace data is read for them.
                     Scenario scenario = ScenarioFactory.getInstance(fTestObject).getScenario(testcase);

                    fIdMap.put(testcase.getId(), String.format("%d.0", testcase.getTestCaseNumber()));
                    for(TimeStep timestep : scenario.getTimeStepsWithData())
                    {
                        fIdMap.put(timestep.getId(), String.format("%d.%d", testcase.getTestCaseNumber(), timestep.getTestStepNumber()));
                    }

                }
            }

            if(fSections.contains(TDBUsercodeDocumentProvider.Section.STUBFUNCTIONS) && TDBProvider.Representation.SOURCE != fRepresentation)
            {
                // A second provider instance supplies the default stub bodies, which go after all
                // per-item $case blocks.
                TDBStubCodeProvider provider = TDBFactory.createStubCodeProvider(fTestObject, fRepresentation);
                for(final TDBStubCode stub_code : provider.getStubFunctionList())
                {
                    IDBFunction function = stub_code.getFunction();
                    // trim turns a null body into an empty string, so a function with no provider
                    // body gets only its closing brace.
                    String code = trim(stub_code.getBody());
                    StringBuilder builder = getOrCreateStringBuilder(function);
                    if(!code.isEmpty())
                    {
                        // The default body is indented one tab inside the $stub block, and the
                        // closing brace ends the block. A function reached here without earlier
                        // code still gets a header from getOrCreateStringBuilder.
                        builder.append("\n");
                        builder.append(indent(1, code));
                    }
                    builder.append("\n}\n");
                    stubfunctions.remove(function); // we use now a copy from TDBStubProvider, drop it from final writing
                }

                // close the stub functions that got no code from the stub code provider
                for(IDBFunction function : stubfunctions)
                {
                    StringBuilder builder = fStubCodeMap.get(function);
                    // A null builder means neither item code nor provider code opened a block, so
                    // there is nothing to close and the function is skipped when writing.
                    if(null != builder)
                    {
                    	builder.append("\n}\n");
                    }
                }
            }
        }
        finally
        {
            disconnect();
        }
    }

    /**
     * Registers a stub for missing-code checks only when the test object calls it directly. A
     * non-void return gets a return-code list. One or more pointer parameters get a single
     * parameter-code list; the loop breaks at the first pointer, so several pointers still give
     * one list.
     */
    private void initMissingCodeMaps(IDBFunction function)
    {
        // Looked up through the function's interface database by the test object's name, and
        // cached once found.
        if(null == fIDBTestObject)
                fIDBTestObject =  function.getIDBDatabase().getKnownFunctions().findName(fTestObject.getName());
        if(null != fIDBTestObject && fIDBTestObject.isDirectCalled(function))
        {
            if(function.getReturn().getType() != IFType.VOID)
                fMissingReturnCodeMap.put(function, new ArrayList<TestStep>());
            for(IFObject param : function.getParameter())
            {
                if(param.getType() == IFType.POINTER)
                {
                    fMissingParameterCodeMap.put(function, new ArrayList<TestStep>());
                    break;
                }
            }
        }
    }

    /**
     * Opens a stub block lazily. The first call for a function stores a builder that begins with
     * '$stub <declaration> {'. Later calls return the same builder, so $case blocks and the
     * default body accumulate in the order they are added.
     */
    private StringBuilder getOrCreateStringBuilder(IDBFunction function)
    {
        StringBuilder builder = fStubCodeMap.get(function);
        if(null == builder)
        {
            fStubCodeMap.put(function, builder = new StringBuilder());
            builder.append("$stub ");
            builder.append(function.getDeclaration());
            builder.append(" {\n");
        }
        return builder;
    }

    /**
     * Reads a prolog or epilog only when the item's TestDataState flags include it. The stored
     * code arrives as a one-element array, is trimmed and is parsed for the section matching the
     * item kind. Empty code stores no entry, so writers see null for that id.
     */
    private void addPrologEpilog(TestItem<?> testitem)
    {
        final long id = testitem.getId();
        TestDatabase database = (TestDatabase)connect();
        try
        {
            if(testitem.getTestDataState().contains(TestDataState.PROLOG))
            {
                // single gives null for an absent array or one of any other length, and trim maps
                // that null to an empty string, which skips the item.
                String code = trim(single(database.getProlog(testitem)));
                if(!code.isEmpty())
                {
                    TDBProvider.Section section = null;
                    if(testitem instanceof TestObject)
                        section = TDBProvider.Section.TO_PROLOG;
                    else if(testitem instanceof TestCase)
                        section = TDBProvider.Section.TC_PROLOG;
                    else if(testitem instanceof TestStep)
                        section = TDBProvider.Section.TS_PROLOG;

                    // An item that is not a test object, case or step leaves section null and
                    // stores nothing.
                    if(null != section)
                        fPrologCodeMap.put(id, fUsercodeParser.parse(section, fRepresentation, 0, code));
                }
            }

            if(testitem.getTestDataState().contains(TestDataState.EPILOG))
            {
                String code = trim(single(database.getEpilog(testitem)));
                if(!code.isEmpty())
                {
                    TDBProvider.Section section = null;
                    if(testitem instanceof TestObject)
                        section = TDBProvider.Section.TO_EPILOG;
                    else if(testitem instanceof TestCase)
                        section = TDBProvider.Section.TC_EPILOG;
                    else if(testitem instanceof TestStep)
                        section = TDBProvider.Section.TS_EPILOG;

                    if(null != section)
                        fEpilogCodeMap.put(id, fUsercodeParser.parse(section, fRepresentation, 0, code));
                }
            }
        }
        finally
        {
            disconnect();
        }
    }

    /**
     * For every known stub with database code for this item, parses the body for the STUBFUNCTION
     * section. A non-empty result is appended as a '$case <label> {' block, indented two tabs,
     * inside that function's $stub block. initMaps stores the item's label in fIdMap before
     * calling this.
     */
    private void addStubCode(TestItem<?> testitem)
    {
        TestDatabase database = (TestDatabase)connect();
        try
        {
            for(Map.Entry<IDBFunction, StringBuilder> entry : fStubCodeMap.entrySet())
            {
                IDBFunction function = entry.getKey();
                if(database.exists(function, testitem))
                {
                    String body = trim(database.getStubCode(function, testitem));
                    // A parser is fetched from the factory for each function here, rather than the
                    // shared fUsercodeParser.
                    TDBUsercodeParser parser = TDBFactory.getUsercodeParser((TessyObject)fTestObject);
                    body = parser.parse(TDBProvider.Section.STUBFUNCTION, fRepresentation, function.getId(), body);
                    // The emptiness test applies to the parsed text, so a body that parses to
                    // nothing adds no $case block.
                    if(!body.isEmpty())
                    {
                        StringBuilder builder = getOrCreateStringBuilder(function);
                        builder.append("\n\t$case ");
                        builder.append(fIdMap.get(testitem.getId()));
                        builder.append(" {\n");
                        builder.append(indent(2, body));
                        builder.append("\n\t}\n");
                    }
                }
            }
        }
        finally
        {
            disconnect();
        }
    }

    private void addTestCode(final TestStep teststep)
    {
    }

    /**
     * Turns the step's stored expected call trace, a comma-separated list of 'id:count' pairs,
     * into a '$calltrace' block. For example, '12:1,15:3' with traceable functions f (id 12) and g
     * (id 15) gives the lines 'f();' and '3 * g();'. A null or empty trace stores no entry.
     */
    private void addCalltrace(TestStep teststep)
    {
        TestDatabase database = (TestDatabase)connect();
        try
        {
            // Filled only once, from the traceable functions of the first step that reaches here;
            // later steps reuse the same id lookup.
            if(null == fStubFunctionIdMap)
            {
                fStubFunctionIdMap = new HashMap<Integer, IDBFunction>();

                // list contains only traceable functions
                for(TDBCalltraceEntry i : TDBFactory.createCalltraceProvider(teststep).getTraceableFunctions())
                {
                    IDBFunction function = i.getFunction();
                    if(null != function)
                        fStubFunctionIdMap.put(function.getId(), function);
                }
            }

            String calltrace = database.getExpectedCalltrace(teststep);
            if(null == calltrace || calltrace.isEmpty())
                return;

            StringBuilder builder = new StringBuilder("\n\t$calltrace {\n");

            // The exact string '0:0' produces an empty block without any id lookup.
            if(!calltrace.equals("0:0"))
            {

                for(String string: calltrace.split(","))
                {
                    String[] call = string.split(":");
                    // Each pair must look like 'id:count'; a pair without a colon or with
                    // non-numeric parts throws out of this method, and the finally block still
                    // disconnects.
                    int id = Integer.parseInt(call[0]);
                    int count = Integer.parseInt(call[1]);
                    // Ids that are not among the traceable functions are skipped without a
                    // message.
                    IDBFunction function = fStubFunctionIdMap.get(id);
                    if(null != function)
                    {
                        builder.append("\t\t");
                        // A count of 1 (or less) writes just the call; higher counts get an 'n * '
                        // prefix.
                        if(count > 1)
                        {
                            builder.append(count);
                            builder.append(" * ");
                        }
                        builder.append(function.getName());
                        builder.append("();\n");
                    }
                }
            }

            builder.append("\t}\n");
            fCallTraceMap.put(teststep.getId(), builder.toString());
        }
        finally
        {
            disconnect();
        }
    }

    /**
     * Writes declarations, stub functions and the test item blocks, in that order, all from state
     * gathered in the constructor. An IOException becomes an ERROR status carrying the exception.
     * The writer is closed in finally, and close failures are only printed.
     */
    @Override
    public IStatus writeDocument(File file)
    {
        try
        {
            fWriter = new FileWriter(file);
            if(fSections.contains(TDBUsercodeDocumentProvider.Section.DECLARATIONS_DEFINITIONS))
                writeDeclarations();
            if(fSections.contains(TDBUsercodeDocumentProvider.Section.STUBFUNCTIONS))
                writeStubFunctions();
            // Called unconditionally; it writes nothing by itself when the prolog map was never
            // created.
            writeTestObject();
        }
        catch(IOException ios)
        {
            return new Status(IStatus.ERROR, "com.obbebex.tessy.services", ios.getMessage(), ios);
        }
        finally
        {
            if(null != fWriter)
            {
                try
                {
                    fWriter.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return Status.OK_STATUS;
    }

    /** The code of a prolog or epilog as the database keeps it: an array of exactly one element. */
    private static String single(String[] data)
    {
        // Returns null for a null array and for any length other than one; callers pass the result
        // through trim, which turns null into an empty string.
        return (null != data && data.length == 1) ? data[0] : null;
    }

    /**
     * Maps null to an empty string so callers can test isEmpty without a null check; any other
     * string loses its leading and trailing whitespace.
     */
    private String trim(String string)
    {
        if(null == string)
            return "";
        else if(string.isEmpty())
            return string;
        return string.trim();
    }

    /**
     * Builds the '$declarations' and '$definitions' blocks from the module and test object
     * providers. If the object overwrites the module text, the module part sits inside a '$if
     * $inactive' guard before the object's text. If the object has text without overwriting, only
     * the object's text is kept. Otherwise the module block stays.
     */
    private void writeDeclarations() throws IOException
    {
        TDBDeclarationsDefinitionsProvider module =
                TDBFactory.createDeclarationDefinitionsProvider(fTestObject.getModule(), fRepresentation);

        TDBDeclarationsDefinitionsProvider testobject =
                TDBFactory.createDeclarationDefinitionsProvider(fTestObject, fRepresentation);

        StringBuilder builder = new StringBuilder();
        StringBuilder code  = new StringBuilder();
        String module_code = null;
        String testobject_code = null;

        module_code = trim(module.getDeclarations());
        if(!module_code.isEmpty())
        {
            code.append("$declarations {\n");
            code.append(indent(1, module_code));
            code.append("\n}\n\n");
        }
        // The object's text is not trimmed and may be null; indent returns an empty string for
        // null, so an overwrite with no object text still yields a block holding only the guarded
        // module part.
        testobject_code = testobject.getDeclarations();

        if(testobject.isDeclarationsOverwritten())
        {
            code = new StringBuilder();
            code.append("$declarations {\n");
            code.append("\t// Module specific declarations\n");
            code.append("\t$if $inactive\n");
            // When the module text is empty, indent gives an empty string and the '$if $inactive'
            // guard encloses nothing.
            code.append(indent(2, module_code));
            code.append("\n\t$endif\n\n");
            code.append(indent(1, testobject_code));
            code.append("\n}\n\n");
        }
        else if(null != testobject_code)
        {
            code = new StringBuilder();
            code.append("$declarations {\n");
            code.append(indent(1, testobject_code));
            code.append("\n}\n");
        }
        // The declarations part moves into builder, and code is started afresh for the
        // definitions.
        builder.append(code.toString());
        code = new StringBuilder();
        module_code = trim(module.getDefinitions());
        if(!module_code.isEmpty())
        {
            code.append("$definitions {\n");
            code.append(indent(1, module_code));
            code.append("\n}\n\n");
        }

        testobject_code = testobject.getDefinitions();
        if(testobject.isDefinitionsOverwritten())
        {
            code = new StringBuilder();
            code.append("$definitions {\n");
            code.append("\t// Module specific definitions\n");
            code.append("\t$if $inactive\n");
            code.append(indent(2, module_code));
            code.append("\n\t$endif\n\n");
            code.append(indent(1, testobject_code));
            code.append("\n}\n");
        }
        else if(null != testobject_code)
        {
            code = new StringBuilder();
            code.append("$definitions {\n");
            code.append(indent(1, testobject_code));
            code.append("\n}\n");
        }
        // A newline separates the two parts only when both have content; if either is empty, no
        // separator is added.
        if(0 < builder.length() && 0 < code.length())
            builder.append('\n');
        builder.append(code.toString());
        fWriter.write(builder.toString());
        System.out.print(builder.toString());
    }

    /**
     * Each stored builder already ends with "\n}\n" from initMaps and is written as it is.
     */
    private void writeStubFunctions() throws IOException
    {
        // Functions whose builder is still null, meaning they never received code, are left out.
        // The output order follows HashMap iteration, so stub order between runs is not fixed.
        StringBuilder builder = new StringBuilder();
        for(Map.Entry<IDBFunction, StringBuilder> i : fStubCodeMap.entrySet())
        {
            StringBuilder stub = i.getValue();
            if(null != stub)
            {
                builder.append(stub.toString());
            }
        }
        fWriter.write(builder.toString());
        System.out.print(builder.toString());
    }

    /**
     * Emits the object prolog, then for each test item its prolog, each step's $test block and its
     * epilog, then the object epilog. The whole output sits inside the prolog-map check, so
     * without the PROLOG_EPIPOLOG section no $test blocks are written either.
     */
    private void writeTestObject() throws IOException
    {
        final StringBuilder builder = new StringBuilder();

        if(null != fPrologCodeMap)
        {
            String code = fPrologCodeMap.get(fTestObject.getId());
            if(null != code)
            {
                builder.append("\n$prolog 0.0 {\n");
                builder.append(indent(1, code));
                builder.append("\n}\n");
            }

            for(TestItem<?> testcase : fTestObject.getTestItems())
            {
                code = fPrologCodeMap.get(testcase.getId());
                if(null != code)
                {
                    builder.append("\n$prolog ");
                    builder.append(fIdMap.get(testcase.getId()));
                    builder.append(" {\n");
                    builder.append(indent(1, code));
                    builder.append("\n}\n");
                }

                // Only test cases have their steps written here; other test items, such as scenario
                // test cases, get no $test blocks.
                if(!(testcase instanceof TestCase))
                    continue;
                for(TestItem<?> teststep : ((TestCase)testcase).getTestItems())
                {
                    // Items of a test case are cast to TestStep to read the repeat count that
                    // shapes the block below.
                    int repeat = ((TestStep)teststep).getRepeatCount();

                    // Each step opens a $test block labelled with its case.step label, for example
                    // '$test 2.1 {'.
                    builder.append("\n$test ");
                    builder.append(fIdMap.get(teststep.getId()));
                    builder.append(" {\n");

                    if(null != fInputsMap)
                    {
                        code = fInputsMap.get(teststep.getId());
                        if(null != code)
                        {
                            builder.append(code);
                        }
                    }
                    // A repeat count above one wraps the step's prolog and epilog in '$repeat n {'
                    // with one extra tab, for example '$repeat 3 {'. Inputs stay before the repeat
                    // block and outputs and the call trace after it.
                    if(1 < repeat)
                    {
                        builder.append("\n\t$repeat ");
                        builder.append(repeat);
                        builder.append(" {\n");
                    }

                    // The step prolog goes inside the repeat block when there is one, indented
                    // three tabs instead of two.
                    code = fPrologCodeMap.get(teststep.getId());
                    if(null != code)
                    {
                        if(1 < repeat)
                        {
                            builder.append("\n\t\t$prolog {\n");
                            builder.append(indent(3, code));
                            builder.append("\n\t}\n");
                        }
                        else
                        {
                            builder.append("\n\t$prolog {\n");
                            builder.append(indent(2, code));
                            builder.append("\n\t}\n");
                        }
                    }
                    code = fEpilogCodeMap.get(teststep.getId());
                    if(null != code)
                    {
                        if(1 < repeat)
                        {
                            builder.append("\n\t\t$epilog {\n");
                            builder.append(indent(3, code));
                            builder.append("\n\t\t}\n");
                        }
                        else
                        {
                            builder.append("\n\t$epilog {\n");
                            builder.append(indent(2, code));
                            builder.append("\n\t}\n");
                        }
                    }
                    // Closes the repeat block before the outputs and the call trace are appended.
                    if(1 < repeat)
                    {
                        builder.append("\t}\n");
                    }
                    if(null != fOutputMap)
                    {
                        code = fOutputMap.get(teststep.getId());
                        if(null != code)
                        {
                            builder.append(code);
                        }
                    }
                    if(null != fCallTraceMap)
                    {
                        code = fCallTraceMap.get(teststep.getId());
                        if(null != code)
                        {
                            builder.append(code);
                        }
                    }
                    // Closes the $test block; the stored call trace text already ends with its own
                    // closing brace and newline.
                    builder.append("}\n");
                }

                // The case epilog follows all of its steps, mirroring the case prolog written
                // before them.
                code = fEpilogCodeMap.get(testcase.getId());
                if(null != code)
                {
                    builder.append("\n$epilog ");
                    builder.append(fIdMap.get(testcase.getId()));
                    builder.append(" {\n");
                    builder.append(indent(1, code));
                    builder.append("\n}\n");
                }
            }
            code = fEpilogCodeMap.get(fTestObject.getId());
            if(null != code)
            {
                builder.append("\n$epilog 0.0 {\n");
                builder.append(indent(1, code));
                builder.append("\n}\n");
            }
        }
        fWriter.write(builder.toString());
        System.out.print(builder.toString());
    }

    /**
     * Prefixes every line of the text with count tabs: the prefix goes in front of the text and
     * after each newline. For example, indent(2, "a\nb") gives "\t\ta\n\t\tb". Null or empty text
     * gives an empty string, so callers can pass absent code directly.
     */
    private String indent(int count, String text)
    {
        if(null == text || text.isEmpty())
            return "";
        String indent = "";
        for(int i = 0; i < count; ++i)
        {
            indent += '\t';
        }
        return indent + text.replaceAll("\n", "\n" + indent);
    }

    /**
     * Returns the collected stub code, one entry per stub function that has code.
     *
     * @return StubCode list
     */
    public List<TDBStubCode> getStubCodeList()
    {
        // Wraps the full text of each non-null builder, including the '$stub' header and closing
        // brace when built in document mode. The order follows HashMap iteration.
        List<TDBStubCode> result = new ArrayList<TDBStubCode>();
        for(Map.Entry<IDBFunction, StringBuilder> i : fStubCodeMap.entrySet())
        {
            StringBuilder stub = i.getValue();
            if(null != stub)
            {
                result.add(TDBObjectFactory.createStubCode(i.getKey(), stub.toString(), false, false));
            }
        }
        return result;
    }

    @SuppressWarnings("unused")
    private void doCreateTestObjectFile()
    {
    }

    /**
     * Creates user source code files.
     *
     * @param user_h_file path/name for user code header
     * @param user_c_file path/name for user code source
     */
    private void doCreateUserFiles(final String user_h_file, final String user_c_file)
    {
        // Writes to '<path>.template' for both given paths; the source template includes the
        // header by the given name, without the '.template' suffix.
        FileWriter user_c = null;
        FileWriter user_h = null;
        try
        {
            user_c = new FileWriter(String.format("%s.template", user_c_file));
            user_h = new FileWriter(String.format("%s.template", user_h_file));
            // The header template holds only an include guard; the source template holds only the
            // include line.
            user_h.append("/* Usercode Header */\n#ifndef  __TESSY_USERCODE_HEADER__\n#define  __TESSY_USERCODE_HEADER__\n#endif\n");
            user_c.append(String.format("/* Usercode Source */\n#include \"%s\"\n", user_h_file));
        }
        catch(Throwable t)
        {
            // Any failure is reported through showStackTrace, and the method returns normally.
            FileUtilities.showStackTrace(t);
        }
        finally
        {
            disconnect();
            if(null != user_c)
                try { user_c.close(); } catch (IOException e1) { e1.printStackTrace(); }
            if(null != user_h)
                try { user_h.close(); } catch (IOException e1) { e1.printStackTrace(); }
        }
    }

    /**
     * Generates the C++ templates: user header and source, a stub header declaring the wrapper
     * result enum and the prolog, epilog and call entry points, a stub source, and a wrapper
     * source. writeStubs runs before any template file is opened, so a MissingStubCodeException
     * leaves all five templates unwritten.
     */
    private void doCreateCPlusPlusUsercode() throws Exception
    {
        String     folder  = fTestObject.getModule().getWorkingFolder().getAbsolutePath();
        String     name    = fTestObject.getName();
        // The extension attribute defaults to '.cpp'; for a test object named foo the user source
        // template is 'ts_foo_usr.cpp.template'.
        String     extension = fTestObject.getString("SourceFile Extension", ".cpp");
        String     code    = null;
        String user_h_file = new File(folder, String.format("ts_%s_usr.h.template", name)).getPath();
        String user_c_file = new File(folder, String.format("ts_%s_usr%s.template", name, extension)).getPath();
        String stubs_h_file = new File(folder, String.format("ts_%s_stubs.h.template", name)).getPath();
        String stubs_c_file = new File(folder, String.format("ts_%s_stubs%s.template", name, extension)).getPath();
        String wrapper_c_file = new File(folder, String.format("ts_%s_cpp%s.template", name, extension)).getPath();
        FileWriter user_c_writer = null;
        FileWriter user_h_writer = null;
        FileWriter stubs_c_writer = null;
        FileWriter stubs_h_writer = null;
        FileWriter wrapper_c_writer = null;

        connect();
        try
        {
            for(TestItem<?> i : fTestObject.getTestCaseList())
            {
                if(i instanceof TestCase)
                {
                    TestCase testcase = (TestCase)i;
                    for(TestStep teststep : testcase.getTestStepList())
                    {
                        // Steps go before their case. addStubs for a case with code removes that
                        // case's steps from the missing-code lists, so it must follow the step
                        // calls that added them.
                        addStubs(teststep);
                    }
                    addStubs(testcase);
                }
            }

            // Passing true makes writeStubs replace dots in function names with underscores,
            // qualify the call counter with the namespace, and skip the declarations stub file.
            writeStubs(folder, true);

            // write user usercode header template
            user_h_writer = new FileWriter(user_h_file);
            user_h_writer.append("/* Usercode Header */\n#ifndef  __TESSY_USERCODE_HEADER__\n#define  __TESSY_USERCODE_HEADER__\n#endif\n");

            // write user usercode source template
            user_c_writer = new FileWriter(user_c_file);
            // The include names the absolute path of the user header without the '.template'
            // suffix.
            user_c_writer.append(String.format("/* Usercode Source */\n#include \"%s\"\n", new File(folder, "ts_" + name + "_usr.h")));

            // write user stubcode header template
            stubs_h_writer = new FileWriter(stubs_h_file);
            stubs_h_writer.append("/* Stubcode Header */\n" +
                                   "#ifndef  __TESSY_STUBCODE_HEADER__\n" +
                                   "#define  __TESSY_STUBCODE_HEADER__\n\n\n" +
                                   "/* C++ testobject wrapper result type */\n" +
                                   "typedef enum TESSY_CPlusPlus_Result {\n" +
                                   "   TESSY_Success = 0,\n" +
                                   "   TESSY_Exception = 1\n" +
                                   "} TESSY_CPlusPlus_Result;\n\n" +
                                   "#ifdef __cplusplus\n" +
                                   "extern \"C\" {\n" +
                                   "#endif\n" +
                                   "TESSY_CPlusPlus_Result ts_tobj_prolog (void);\n" +
                                   "TESSY_CPlusPlus_Result ts_tobj_epilog (void);\n" +
                                   "TESSY_CPlusPlus_Result ts_tc_prolog (void);\n" +
                                   "TESSY_CPlusPlus_Result ts_tc_epilog (void);\n\n" +
                                   "/* C++ testobject wrapper result type */\n" +
                                   "TESSY_CPlusPlus_Result ts_cpp_tobj_call (void);\n\n" +
                                   "#ifdef __cplusplus\n" +
                                   "}\n" +
                                   "#endif\n" +
                                   "#endif\n");

            // write user stubcode source template
            stubs_c_writer = new FileWriter(stubs_c_file);
            stubs_c_writer.append(String.format("/* Stubcode Source */\n#include \"%s\"\n", new File(folder, "ts_" + name + "_stubs.h")));

            // write user testobject wrapper for c++ modules
            wrapper_c_writer = new FileWriter(wrapper_c_file);
            wrapper_c_writer.append("/* Includes from source file */\n");
            List<String> includes = new IncludeLexer(fTestObject).getIncludes();
            if(!includes.isEmpty())
            {
                for (String i : includes)
                    wrapper_c_writer.append(String.format("#include \"%s\"\n", i.replaceAll("\\\\+", "\\\\\\\\")));
            }
            wrapper_c_writer.append("\n#include \"tsteval.h\"\n");
            wrapper_c_writer.append(String.format("#include \"%s\"\n", new File(folder, "ts_" + name + "_stubs.h")));
            wrapper_c_writer.append("\n/* Current testcase / teststep / repeatcount */\n");
            wrapper_c_writer.append("extern TESSY_uint32    TS_CURRENT_TESTCASE;\n");
            wrapper_c_writer.append("extern TESSY_uint32    TS_CURRENT_TESTSTEP;\n");
            wrapper_c_writer.append("extern long            TS_REPEAT_COUNT;\n");
            wrapper_c_writer.append('\n');

            // write declarations from testobject
            wrapper_c_writer.append(trim(TDBFactory.createDeclarationDefinitionsProvider(fTestObject, fRepresentation).getDeclarations()));
            wrapper_c_writer.append('\n');

            // write definitions from testobject
            wrapper_c_writer.append('\n');
            wrapper_c_writer.append(trim(TDBFactory.createDeclarationDefinitionsProvider(fTestObject, fRepresentation).getDefinitions()));
            wrapper_c_writer.append('\n');

            // write global catch block for complect testobject (c++)
            wrapper_c_writer.append("\nTESSY_CPlusPlus_Result ts_cpp_tobj_call (void) {\n");
            wrapper_c_writer.append("#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\ntry {\n#endif\n");
            // Case-level code is gathered here for ts_tc_prolog and ts_tc_epilog, guarded with
            // step 0, while step code goes straight into ts_cpp_tobj_call.
            StringBuilder tc_prolog = new StringBuilder("");
            StringBuilder tc_epilog = new StringBuilder("");
            for(TestItem<?> i : fTestObject.getTestCaseList())
            {
                if(i instanceof TestCase)
                {
                    TestCase testcase = (TestCase)i;
                    String prolog;
                    // getCode tolerates a map that was never created; an empty entry adds no
                    // guarded block.
                    if(null != (prolog = getCode(fPrologCodeMap, testcase.getId())))
                    {
                        if(!prolog.isEmpty())
                        {
                            tc_prolog.append(String.format("if (%d == TS_CURRENT_TESTCASE && 0 == TS_CURRENT_TESTSTEP) {\n", testcase.getTestCaseNumber()));
                            tc_prolog.append(prolog);
                            tc_prolog.append("\n}\n");
                        }
                    }
                    String epilog;
                    if(null != (epilog = getCode(fEpilogCodeMap, testcase.getId())))
                    {
                        if(!epilog.isEmpty())
                        {
                            tc_epilog.append(String.format("if (%d == TS_CURRENT_TESTCASE && 0 == TS_CURRENT_TESTSTEP) {\n", testcase.getTestCaseNumber()));
                            tc_epilog.append(epilog);
                            tc_epilog.append("\n}\n");
                        }
                    }
                    for(TestStep teststep : testcase.getTestStepList())
                    {
                        // The step prolog and epilog are joined by a newline into one block. For
                        // example, case 2 step 1 yields 'if (2 == TS_CURRENT_TESTCASE && 1 ==
                        // TS_CURRENT_TESTSTEP) {' followed by both.
                        code = "";
                        if(null != (prolog = getCode(fPrologCodeMap, teststep.getId())))
                            code += prolog;
                        if(null != (epilog = getCode(fEpilogCodeMap, teststep.getId())))
                        {
                            if(!code.isEmpty())
                                code += "\n";
                            code += epilog;
                        }
                        if(!code.isEmpty())
                        {
                           wrapper_c_writer.append(String.format("if (%d == TS_CURRENT_TESTCASE && %d == TS_CURRENT_TESTSTEP) {\n",
                                                                 testcase.getTestCaseNumber(), teststep.getTestStepNumber()));
                           wrapper_c_writer.append(code);
                           wrapper_c_writer.append("\n}\n");
                        }
                    }
                }
            }
            // Closes ts_cpp_tobj_call: success is returned after the step code, and the catch-all
            // branch returns the exception result. Each following entry point ends the same way.
            wrapper_c_writer.append("\nreturn TESSY_Success;\n#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\n}\ncatch (...) {\nreturn TESSY_Exception;\n}\n#endif\n}\n");
            wrapper_c_writer.append("TESSY_CPlusPlus_Result ts_tobj_prolog (void) {\n");
            wrapper_c_writer.append("#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\ntry {\n#endif\n");
            // The object's prolog goes into ts_tobj_prolog unguarded, because it runs once and not
            // per step.
            code = (null != fPrologCodeMap) ? fPrologCodeMap.get(fTestObject.getId()) : null;
            if(null != code)
                wrapper_c_writer.append(code);
            wrapper_c_writer.append("\nreturn TESSY_Success;\n#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\n}\ncatch (...) {\nreturn TESSY_Exception;\n}\n#endif\n}\n");
            wrapper_c_writer.append("TESSY_CPlusPlus_Result ts_tobj_epilog (void) {\n");
            wrapper_c_writer.append("#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\ntry {\n#endif\n");
            code = (null != fEpilogCodeMap) ? fEpilogCodeMap.get(fTestObject.getId()) : null;
            if(null != code)
                wrapper_c_writer.append(code);
            wrapper_c_writer.append("\nreturn TESSY_Success;\n#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\n}\ncatch (...) {\nreturn TESSY_Exception;\n}\n#endif\n}\n");
            wrapper_c_writer.append("TESSY_CPlusPlus_Result ts_tc_prolog (void) {\n");
            wrapper_c_writer.append("#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\ntry {\n#endif\n");
            if(0 < tc_prolog.length())
                wrapper_c_writer.append(tc_prolog.toString());
            wrapper_c_writer.append("\nreturn TESSY_Success;\n#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\n}\ncatch (...) {\nreturn TESSY_Exception;\n}\n#endif\n}\n");
            wrapper_c_writer.append("TESSY_CPlusPlus_Result ts_tc_epilog  (void) {\n");
            wrapper_c_writer.append("#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\ntry {\n#endif\n");
            if(0 < tc_epilog.length())
                wrapper_c_writer.append(tc_epilog.toString());
            wrapper_c_writer.append("\nreturn TESSY_Success;\n#ifndef TESSY_EXCEPTION_HANDLING_NOT_SUPPORTED\n}\ncatch (...) {\nreturn TESSY_Exception;\n}\n#endif\n}\n");
            // The parser is committed only when every file was produced without an exception.
            fUsercodeParser.commit();
        }
        catch(MissingStubCodeException e)
        {
            // signal the error to the caller of createUsercode
            throw e;
        }
        catch(Throwable t)
        {
            // Any other failure, including I/O errors, is only reported, so createUsercode returns
            // normally in that case.
            FileUtilities.showStackTrace(t);
        }
        finally
        {
            disconnect();
            if(null != user_c_writer)
                try { user_c_writer.close(); } catch (IOException e1) { e1.printStackTrace(); }
            if(null != user_h_writer)
                try { user_h_writer.close();  } catch (IOException e1) { e1.printStackTrace(); }
            if(null != stubs_c_writer)
                try { stubs_c_writer.close(); } catch (IOException e1) { e1.printStackTrace(); }
            if(null != stubs_h_writer)
                try { stubs_h_writer.close();  } catch (IOException e1) { e1.printStackTrace(); }
            if(null != wrapper_c_writer)
                try { wrapper_c_writer.close();  } catch (IOException e1) { e1.printStackTrace(); }
        }
    }

    /**
     * Creates user source code template files for this testobject.
     *
     * @throws Exception
     */
    private void doCreateUsercode() throws Exception
    {
        // C path: writes ts_<name>_usr.c.template and ts_<name>_usr.h.template in the module's
        // working folder, then the per-function .stub files.
        FileWriter user_C = null;
        FileWriter user_H = null;

        connect();
        try
        {
            String folder = fTestObject.getModule().getWorkingFolder().getAbsolutePath();
            String name   = fTestObject.getName();

            user_C = new FileWriter(new File(folder, String.format("ts_%s_usr.c.template", name)));
            user_H = new FileWriter(new File(folder, String.format("ts_%s_usr.h.template", name)));

            // Drops the '$stub' document blocks built by initMaps, so only
            // TS_CURRENT_TESTCASE-guarded code from addStubs ends up in the .stub files.
            for(Map.Entry<IDBFunction, StringBuilder> i : fStubCodeMap.entrySet())
            {
                i.setValue(null);
            }

            // The header comes first; a failure inside it is reported there and does not stop the
            // source file.
            createUsercodeHeader(user_H);

            // also collects the stub code of all test cases and test steps
            createUsercodeFile(user_C);

            // Must follow createUsercodeFile, which filled the builders and missing-code lists
            // this step reads; it may throw MissingStubCodeException.
            writeStubs(folder, false);

            fUsercodeParser.commit();
        }
        catch(MissingStubCodeException e)
        {
            //throw dummy exception to signal error
            throw e;
        }
        catch(Throwable t)
        {
            FileUtilities.showStackTrace(t);
        }
        finally
        {
            disconnect();
            if(null != user_C)
                try { user_C.close(); } catch (IOException e1) { e1.printStackTrace(); }
            if(null != user_H)
                try { user_H.close();  } catch (IOException e1) { e1.printStackTrace(); }
        }
    }

    /**
     * Entry point for generating template files. With reset true, the parser is cleared for this
     * test object first. The 'C++ Module' attribute, false by default, selects the C++ path.
     * MissingStubCodeException from either path reaches the caller.
     */
    public void createUsercode(boolean reset) throws Exception
    {
        if(reset)
            fUsercodeParser.reset(fTestObject);
        if(fTestObject.getBoolean("C++ Module", Boolean.FALSE))
            doCreateCPlusPlusUsercode();
        else
            doCreateUsercode();
    }

    /**
     * @return Call Count Type (unsigned char, unsigned short, unsigned long)
     */
    private String getCallCountType()
    {
        // The attribute defaults to 8 and is narrowed to int; 8, 16 and 32 map to unsigned char,
        // short and long, while any other value, such as 12, logs a warning and falls back to
        // unsigned char.
        int size = (int)fTestObject.getInteger("Call Count Size", 8L).longValue();
        switch(size)
        {
        case 8:     return "unsigned char";
        case 16:    return "unsigned short";
        case 32:    return "unsigned long";
        }
        FileUtilities.trace("Warning: Invalid value (%d) for '%s', using 8 bit\n", size, "Call Count Size");
        return "unsigned char";
    }

    /**
     * writes stub sources to directory 'folder' and, for C modules, a declarations template file
     * @param folder
     * @param c_plus_plus
     * @throws Exception
     */
    private void writeStubs(String folder, boolean c_plus_plus) throws Exception
    {
        // Each .stub file is rewritten from scratch: earlier templates are deleted first, then one
        // file is opened per stub function.
        TestDatabase database = (TestDatabase)connect();

        boolean         stubcreated = false;
        boolean         returnerror = false;
        boolean         returnwarning = false;
        boolean         parameterwarning = false;
        FileWriter      writer = null;
        String          count_type = getCallCountType();
        final String    testobject = fTestObject.getName();
        // Matches earlier per-function templates named 'ts_<name>_<digits>.stub', for example
        // 'ts_foo_42.stub', so only this test object's stub files are deleted.
        final Pattern   pattern = Pattern.compile(String.format("ts_%s_[0-9]+\\.stub", testobject));

        File directory = new File(folder);
        final File[] stubs = directory.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File folder, String file)
            {
                if(file.endsWith(".stub") && pattern.matcher(file).matches())
                    return true;
                return false;
            }
        });

        // delete existing stub templates
        for(File stub : stubs)
        {
            if(!stub.delete())
                FileUtilities.trace("TDB: Failed to delete stub template `%s`\n", stub.getAbsolutePath());
        }
        // The declarations stub is deleted too and recreated below only when at least one C stub
        // was written.
        File declarations_stub = new File(directory, String.format("ts_%s_declarations.stub", testobject));
        if(declarations_stub.isFile())
        {
            if(!declarations_stub.delete())
                FileUtilities.trace("TDB: Failed to delete stub template `%s`\n", declarations_stub.getAbsolutePath());
        }

        try
        {
            // The fallback body comes from the test object's stub code, or else from the module's.
            // An empty stored body counts as none. A non-empty body is parsed in SOURCE
            // representation with a parser fetched from the factory.
            for(Map.Entry<IDBFunction, StringBuilder> i : fStubCodeMap.entrySet())
            {
                IDBFunction   function = i.getKey();
                StringBuilder builder  = i.getValue();
                String        body     = null;

                if(database.exists(i.getKey(), fTestObject))
                    body = trim(database.getStubCode(function, fTestObject));
                else if(database.exists(i.getKey(), fTestObject.getModule()))
                    body = trim(database.getStubCode(function, fTestObject.getModule()));

                if(null != body)
                {
                    if(body.isEmpty())
                        body = null;
                    else
                        body = TDBFactory.getUsercodeParser((TessyObject)fTestObject).parse(TDBProvider.Section.STUBFUNCTION, TDBProvider.Representation.SOURCE, function.getId(), body);
                }

                // Without a fallback body, the missing-code lists decide. A non-empty return list
                // is an error naming the uncovered steps. An empty return list gives only a
                // warning. A non-empty parameter list gives a warning.
                if(null == body)
                {
                    ArrayList<TestStep> list = (ArrayList<TestStep>)fMissingReturnCodeMap.get(function);
                    if(null != list)
                    {
                        if(!list.isEmpty())
                        {
                            // Messages use '#'-separated fields ending in the test object's id
                            // path. The 's' plural suffix is used for more than one step; for
                            // example, steps 1.2 and 3.1 give 'Teststeps 1.2, 3.1.'.
                            String message = String.format("Prepare Test#error#Missing return statement for non-void function '%s' in Teststep%s ", function.getName(), list.size() > 1 ? "s" : "");
                            boolean first = true;
                            for(TestStep ts : list)
                            {
                                if(first)
                                    first = false;
                                else
                                    message += ", ";
                                message += ts.getTestCaseNumber() + "." + ts.getTestStepNumber();
                            }
                            message += String.format(".#%s\n", fTestObject.getIdPath());

                            FileUtilities.trace(message);
                            returnerror = true;
                        }
                        else
                        {
                            FileUtilities.trace("Prepare Test#warning#Missing return statement for non-void function '%s'.#%s\n", function.getName(), fTestObject.getIdPath());
                            returnwarning = true;
                        }
                    }
                    list = (ArrayList<TestStep>)fMissingParameterCodeMap.get(function);
                    if(null != list)
                    {
                        if(!list.isEmpty())
                        {
                            parameterwarning = true;
                            FileUtilities.trace("Prepare Test#warning#Missing stub code for function '%s' using pointer parameter.#%s\n", function.getName(), fTestObject.getIdPath());
                        }
                    }
                }

                try
                {
                    // A file is opened for every stub function, so a function with neither builder
                    // nor body leaves an empty .stub file.
                    writer = new FileWriter(new File(folder, String.format("ts_%s_%d.stub", testobject, function.getId())));
                    if(null != builder || null != body)
                    {
                        stubcreated = true;
                        // For C++, dots in the function name become underscores; for example,
                        // 'A.f' gives counter 'ts_A_f_callcount' under the namespace.
                        String name = c_plus_plus ? function.getName().replaceAll("\\.", "_") : function.getName();
                        if(!c_plus_plus)
                            writer.write(String.format("   extern %s ts_%s_callcount;\n", count_type, name));
                        // TS_CALL_COUNT is redefined for each stub to its own counter and
                        // incremented before the user code block opens.
                        writer.write("   #ifdef TS_CALL_COUNT\n      #undef TS_CALL_COUNT\n   #endif\n");
                        writer.write(String.format("   #define TS_CALL_COUNT %sts_%s_callcount\n",
                                c_plus_plus ? "TESSY_NAMESPACE::" : "", name));
                        writer.write("   TS_CALL_COUNT++;\n{\n");
                        if(null != builder)
                            writer.write(builder.toString());
                        if(null != body)
                        {
                            // When both exist, the guarded per-item code comes first and the
                            // fallback body follows in its own braces; a body alone is written
                            // without extra braces.
                            if(null != builder)
                                writer.write(String.format("{\n%s\n}\n", body));
                            else
                                writer.write(String.format("%s\n", body));
                        }
                        writer.write("}\n");
                    }
                }
                catch (Throwable t)
                {
                    FileUtilities.showStackTrace(t);
                }
                finally
                {
                    if(null != writer)
                        try { writer.close(); } catch (IOException e1) { e1.printStackTrace(); }
                }
            }

            // The summary messages follow the loop, so every .stub file is already written before
            // a return error throws MissingStubCodeException.
            if (returnerror || returnwarning || parameterwarning)
            {
                if (returnerror || returnwarning)
                    FileUtilities.trace("Missing return statements may lead to undefined test behaviour.\n");
                if (parameterwarning)
                    FileUtilities.trace("Not setting pointer parameters that are used by the testobject may lead to undefined test behaviour.\n");
                FileUtilities.trace("Please provide module or testobject or missing testitem code for the stub function(s) above.\n\n");

                if (returnerror)
                    throw new MissingStubCodeException();
            }

            // The declarations file is written only for C, and only when at least one stub file
            // got content.
            if(stubcreated && !c_plus_plus)
            {
                final String declarations = trim(TDBFactory.createDeclarationDefinitionsProvider(fTestObject, TDBProvider.Representation.SOURCE).getDeclarations());

                if(null != declarations && !declarations.isEmpty())
                {
                    try
                    {
                        writer = new FileWriter(new File(folder, String.format("ts_%s_declarations.stub", fTestObject.getName())));
                        writer.write("/*\n * User declarations\n */\n#ifndef TESSY_USER_DECLARATION\n#define TESSY_USER_DECLARATION\n\n");
                        writer.write(declarations);
                        writer.write("\n#endif /* TESSY_USER_DECLARATION */\n\n");
                    }
                    catch(Throwable t)
                    {
                        FileUtilities.showStackTrace(t);
                    }
                    finally
                    {
                        if(null != writer)
                            try { writer.close(); } catch (IOException e1) { e1.printStackTrace(); }
                    }
                }
            }
        }
        finally
        {
            disconnect();
        }
    }

    /**
     * For every stub with non-empty code for this case or step, appends that code to the
     * function's builder inside a guard on TS_CURRENT_TESTCASE, plus TS_CURRENT_TESTSTEP for a
     * step. Steps without code are recorded in the missing-code lists, and a case with code clears
     * its steps from them.
     */
    private void addStubs(TestItem<?> testitem)
    {
        long tc_number;
        long ts_number;

        if(testitem instanceof TestCase)
        {
            tc_number = ((TestCase)testitem).getTestCaseNumber();
            // Step number 0 marks a case, whose guard tests only the case; for example, case 4
            // gives 'if (4 == TS_CURRENT_TESTCASE) {' and step 4.2 adds '&& 2 ==
            // TS_CURRENT_TESTSTEP'.
            ts_number = 0;
        }
        else if(testitem instanceof TestStep)
        {
            tc_number = ((TestStep)testitem).getTestCaseNumber();
            ts_number = ((TestStep)testitem).getTestStepNumber();
        }
        else
            return;

        TestDatabase database = (TestDatabase)connect();
        try
        {
            for(Map.Entry<IDBFunction, StringBuilder> i : fStubCodeMap.entrySet())
            {
                IDBFunction stub = i.getKey();
                boolean hasCode = false;
                if(database.exists(stub, testitem))
                {
                    String body = trim(database.getStubCode(stub, testitem));
                    if(!body.isEmpty())
                    {
                        hasCode = true;
                        // Uses the shared parser and the instance representation, unlike the
                        // fallback body in writeStubs, which is parsed in SOURCE representation.
                        body = fUsercodeParser.parse(TDBProvider.Section.STUBFUNCTION, fRepresentation, stub.getId(), body);
                        StringBuilder builder = i.getValue();
                        if(null == builder)
                            i.setValue(builder = new StringBuilder());
                        if(0 != ts_number)
                            builder.append(String.format("if (%d == TS_CURRENT_TESTCASE && %d == TS_CURRENT_TESTSTEP) {\n", tc_number, ts_number));
                        else
                            builder.append(String.format("if (%d == TS_CURRENT_TESTCASE) {\n", tc_number));
                        builder.append(body);
                        builder.append("\n}\n");
                    }
                }
                // A step with code simply is not recorded; a case without code changes nothing,
                // and its steps remain recorded if they lacked code.
                if(hasCode)
                {
                    if(testitem instanceof TestCase)
                        removeTestStepsFromMissingCodeMaps(stub, (TestCase)testitem);
                }
                else
                {
                    if(testitem instanceof TestStep)
                        addTestStepToMissingCodeMaps(stub, (TestStep)testitem);
                }
            }
        }
        finally
        {
            disconnect();
        }
    }

    private void addTestStepToMissingCodeMaps(IDBFunction stub, TestStep teststep)
    {
        // Records the step only when both it and its case are executable; the same step goes into
        // both lists when the function has both.
        TestCase tc = teststep.getTestCase();
        if(teststep.getTestDataState().contains(TestDataState.EXECUTEABLE) &&
           tc.getTestDataState().contains(TestDataState.EXECUTEABLE))
        {
            ArrayList<TestStep> list = (ArrayList<TestStep>)fMissingReturnCodeMap.get(stub);
            if(null != list)
                list.add(teststep);
            list = (ArrayList<TestStep>)fMissingParameterCodeMap.get(stub);
            if(null != list)
                list.add(teststep);
        }
    }

    private void removeTestStepsFromMissingCodeMaps(IDBFunction function, TestCase testcase)
    {
        // Removes every recorded step of this case from both lists by comparing the case object by
        // identity, but only when the case itself is executable. The iterator's remove keeps the
        // in-place deletion valid during iteration.
        if(testcase.getTestDataState().contains(TestDataState.EXECUTEABLE))
        {
            ArrayList<?>[] lists = new ArrayList[2];
            lists[0] = (ArrayList<?>)fMissingReturnCodeMap.get(function);
            lists[1] = (ArrayList<?>)fMissingParameterCodeMap.get(function);
            for(int i = 0; i < lists.length; i++)
            {
                ArrayList<?> list = lists[i];
                if(null != list)
                {
                    for(Iterator<?> it = list.listIterator(); it.hasNext(); )
                    {
                        TestStep ts = (TestStep)it.next();
                        if(ts.getTestCase() == testcase)
                            it.remove();
                    }
                }
            }
        }
    }

    private void createUsercodeHeader(Writer writer)
    {
        // Copies a header template line by line and replaces whole-line placeholders. The template
        // path comes from an attribute after expansion, or from the default under the system path.
        // With 'Enable User Includes', the user-includes attribute and its default are used
        // instead.
        final String sys_path = FileUtilities.getTestSysPath();
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try
        {
            String template_name = null;
            if(fTestObject.getBoolean("Enable User Includes", false))
            {
                Attribute<?> attribute;
                if(null != (attribute = fTestObject.getAttribute("Usercode Header Template User Includes")))
                {
                    template_name = fTestObject.expand(attribute.toString());
                    // An expanded name that still contains '$' counts as unresolved and falls back
                    // to the default template.
                    if(-1 != template_name.indexOf('$'))
                        template_name = null;
                }
                if(null == template_name)
                    template_name = new File(sys_path, "templates/usercode/ts_usr_user_includes.h").getPath();
            }
            else
            {
                Attribute<?> attribute;
                if(null != (attribute = fTestObject.getAttribute("Usercode Header Template")))
                {
                    template_name = fTestObject.expand(attribute.toString());
                    if(-1 != template_name.indexOf('$'))
                        template_name = null;
                }
                if(null == template_name)
                    template_name = new File(sys_path, "templates/usercode/ts_usr.h").getPath();
            }
            File template = new File(template_name);
            reader = new BufferedReader(new FileReader(template));
            String line;
            while(null != (line = reader.readLine()))
            {
                // A placeholder must match the whole line exactly, with no spaces around it; any
                // other line is copied with a newline appended.
                if(line.equals("$Declarations"))
                {
                    builder.append(trim(TDBFactory.createDeclarationDefinitionsProvider(fTestObject, fRepresentation).getDeclarations()));
                }
                else if(line.equals("$Slave Include"))
                {
                    // The slave header is included by absolute path, with each backslash run
                    // doubled as in the wrapper includes.
                    builder.append(String.format("#include \"%s\"\n",
                                                  new File(fTestObject.getModule().getWorkingFolder(), "ts_" + fTestObject.getName() + "_s.h")
                                                  .getAbsolutePath().replaceAll("\\\\+", "\\\\\\\\")));
                }
                else if(line.equals("$User Includes"))
                {
                    List<String> includes = new IncludeLexer(fTestObject).getIncludes();
                    if(!includes.isEmpty())
                    {
                        for (String i : includes)
                            builder.append(String.format("#include \"%s\"\n", i.replaceAll("\\\\+", "\\\\\\\\")));
                    }
                }
                else
                {
                    builder.append(line);
                    builder.append('\n');
                }
            }
            // Output is written only after the whole template has been read, so a read failure
            // writes nothing.
            writer.append(builder.toString());
        }
        catch(Throwable t)
        {
            // Failures, including a missing template file, are only reported, and the method
            // returns normally.
            FileUtilities.showStackTrace(t);
        }
        finally
        {
            if(null != reader)
                try { reader.close(); } catch (IOException e) { e.printStackTrace(); };
        }

    }

    private String getCode(final Map<Long, String> map, final long id)
    {
        // A map that was never created because its section is off yields null, the same as a
        // missing key.
        if(null != map)
            return map.get(id);
        return null;
    }

    private void createUsercodeFile(Writer writer)
    {
        // Builds the C usercode source from the fixed ts_usr.c template plus ts_tobj_prolog,
        // ts_tobj_epilog, ts_tc_prolog and ts_tc_epilog, with case and step code inside
        // TS_CURRENT_TESTCASE guards. Stub collection through addStubs runs in the same loop.
        final String sys_path = FileUtilities.getTestSysPath();
        File template = new File(sys_path, "templates/usercode/ts_usr.c");
        BufferedReader reader = null;
        StringBuilder prolog = new StringBuilder();
        StringBuilder epilog = new StringBuilder();
        try
        {
            reader = new BufferedReader(new FileReader(template));
            String line;
            while(null != (line = reader.readLine()))
            {
                // $Includes expands to the user header and the slave header of this test object,
                // both by file name only.
                if(line.equals("$Includes"))
                {
                    prolog.append(String.format("#include \"ts_%s_usr.h\"\n", fTestObject.getName()));
                    prolog.append(String.format("#include \"ts_%s_s.h\"\n", fTestObject.getName()));
                }
                else if(line.equals("$Definitions"))
                {
                    prolog.append(trim(TDBFactory.createDeclarationDefinitionsProvider(fTestObject, fRepresentation).getDefinitions()));
                }
                else
                {
                    prolog.append(line);
                    prolog.append('\n');
                }
            }
            prolog.append("\n/*\n* User code to execute before test execution starts.\n */\n");
            prolog.append("void ts_tobj_prolog (void) {\n");
            String code;
            if(null != (code = getCode(fPrologCodeMap, fTestObject.getId())))
                prolog.append(code);
            prolog.append("\n}\n");
            prolog.append("\n/*\n* User code to execute after test execution finished.\n */\n");
            prolog.append("void ts_tobj_epilog (void) {\n");
            if(null != (code = getCode(fEpilogCodeMap, fTestObject.getId())))
                prolog.append(code);
            prolog.append("\n}\n");

            // ts_tc_prolog and ts_tc_epilog are built in separate builders, so the epilog function
            // can follow the prolog function after both loops finish.
            prolog.append("\n/*\n * This function is called each time just before\n * a specific testcase and teststep is executed.\n */\n");
            prolog.append("void ts_tc_prolog (void) {\n");
            epilog.append("\n\n/*\n * This function is called each time just after\n * a specific testcase and teststep was executed.\n */\n");
            epilog.append("void ts_tc_epilog (void) {\n");
            for(TestItem<?> i : fTestObject.getTestCaseList())
            {
                if(i instanceof TestCase)
                {
                    TestCase testcase = (TestCase)i;
                    if(null != (code = getCode(fPrologCodeMap, testcase.getId())))
                    {
                        prolog.append(String.format("if (%d == TS_CURRENT_TESTCASE && 0 == TS_CURRENT_TESTSTEP) {\n", testcase.getTestCaseNumber()));
                        prolog.append(code);
                        prolog.append("\n}\n");
                    }
                    if(null != (code = getCode(fEpilogCodeMap, testcase.getId())))
                    {
                        epilog.append(String.format("if (%d == TS_CURRENT_TESTCASE && 0 == TS_CURRENT_TESTSTEP) {\n", testcase.getTestCaseNumber()));
                        epilog.append(code);
                        epilog.append("\n}\n");
                    }
                    for(TestStep teststep : testcase.getTestStepList())
                    {
                        // Each step is passed to addStubs before its case, which lets case-level
                        // code clear those steps from the missing-code lists.
                        addStubs(teststep);
                        if(null != (code = getCode(fPrologCodeMap, teststep.getId())))
                        {
                            prolog.append(String.format("if (%d == TS_CURRENT_TESTCASE && %d == TS_CURRENT_TESTSTEP) {\n",
                                                       testcase.getTestCaseNumber(), teststep.getTestStepNumber()));
                            prolog.append(code);
                            prolog.append("\n}\n");
                        }
                        if(null != (code = getCode(fEpilogCodeMap, teststep.getId())))
                        {
                            epilog.append(String.format("if (%d == TS_CURRENT_TESTCASE && %d == TS_CURRENT_TESTSTEP) {\n",
                                                       testcase.getTestCaseNumber(), teststep.getTestStepNumber()));
                            epilog.append(code);
                            epilog.append("\n}\n");
                        }
                    }
                    addStubs(testcase);
                }
            }
            prolog.append("}\n");
            epilog.append("}\n");
            // Both functions are written only when the template was read without error.
            writer.append(prolog.toString());
            writer.append(epilog.toString());
        }
        catch(Throwable t)
        {
            FileUtilities.showStackTrace(t);
        }
        finally
        {
            if(null != reader)
                try { reader.close(); } catch (IOException e) { e.printStackTrace(); };
        }
    }

    /* (non-Javadoc)
     * @see com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor#connect()
     */
    @Override
    public ITestDatabase connect()
    {
        // Delegates to the accessor created in the constructor; helpers cast the returned database
        // to TestDatabase.
        return fTDBDatabaseAccessor.connect();
    }

    /* (non-Javadoc)
     * @see com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor#disconnect()
     */
    @Override
    public void disconnect()
    {
        fTDBDatabaseAccessor.disconnect();
    }

    public void shutdown()
    {
    }

    /**
     * Traverses database model structure and convertes interface object values
     * to source code representation.
     *
     */
    private static class TestdataVisitor implements TDBNodeVisitor
    {
        /**
         * Supplies the stored value of each interface object, including its evaluation mode for
         * expected values.
         */
        private final TDBTestdataProvider  provider;

        private final TDBConverter             converter;

        private final List<String>             inputs;

        private final List<String>             outputs;

        public TestdataVisitor(TDBTestdataProvider provider, TDBConverter converter)
        {
            super();
            this.provider = provider;
            this.converter = converter;
            this.inputs = new ArrayList<String>();
            this.outputs = new ArrayList<String>();
        }

        @Override
        public boolean visit(final TDBObject object)
        {
            // Returns true for every node; only interface objects add a line.
            doVisit(object);
            return true;
        }

        private void doVisit(TDBObject object)
        {
            // Only interface objects whose value is neither null nor '-' produce a line: inputs
            // become assignments and expected values become comparisons.
            if(!(object instanceof TDBInterfaceObject))
                return;

            final TDBInterfaceObject tdbInterfaceObject      = (TDBInterfaceObject)object;
            final String             value                = getValue(tdbInterfaceObject);
            if(null == value || value.equals("-"))
                return;

            final String             name                 = getName(tdbInterfaceObject);

            switch(tdbInterfaceObject.getDataType())
            {
                case Input:
                {
                    String code = String.format("%s = %s;", name, value);
                    inputs.add(code);
                    break;
                }
                case Expected:
                {
                    final TDBValue tdbValue = provider.getValue(tdbInterfaceObject);
                    final TDBEvaluationMode evalMode = null == tdbValue ? TDBEvaluationMode.Equal : tdbValue.getEvaluationMode();
                    final String code;
                    // A non-Equal mode that takes a single value is printed between name and value
                    // through its string form; Equal and multi-value modes fall back to '=='. For
                    // example, x with value 5 in Equal mode gives 'x == 5;'.
                    if(evalMode != TDBEvaluationMode.Equal && evalMode.singleValue())
                        code = String.format("%s %s %s;", name, evalMode, value);
                    else
                        code = String.format("%s == %s;", name, value);
                    outputs.add(code);
                    break;
                }
                default:
                    break;
            }
        }

        private String getName(TDBInterfaceObject tdbInterfaceObject)
        {
            // A dynamic object is written as '&' plus its qualified name after the first dot; for
            // example, 'a.b.c' gives '&b.c'. Without a dot, indexOf returns -1 and the whole name
            // is kept.
            String name = tdbInterfaceObject.getQualifiedName();
            if(tdbInterfaceObject.isDynamicObject())
                return String.format("&%s", name.substring(name.indexOf('.')+1));
            return name;
        }

        private String getValue(TDBInterfaceObject tdbInterfaceObject)
        {
            // A union yields the name of its selected component whatever its data type; any other
            // object yields its converter-formatted input or expected value, or null when no value
            // is stored.
            if(tdbInterfaceObject instanceof TDBUnion)
            {
                return ((TDBUnion)tdbInterfaceObject).getSelectedComponent().getName();
            }

            final TDBValue tdbValue = provider.getValue(tdbInterfaceObject);
            if(null == tdbValue)
                return null;

            switch(tdbInterfaceObject.getDataType())
            {
                case Input:
                    return tdbValue.getInputValue(tdbInterfaceObject, converter);
                case Expected:
                    return tdbValue.getExpectedValue(tdbInterfaceObject, converter);
                default:
                    return null;
            }
        }

        /**
         * @return the inputs
         */
        public List<String> getInputs()
        {
            // Read-only views of the collected lines, in visiting order.
            return Collections.unmodifiableList(inputs);
        }

        /**
         * @return the outputs
         */
        public List<String> getOutputs()
        {
            return Collections.unmodifiableList(outputs);
        }
    }
}
