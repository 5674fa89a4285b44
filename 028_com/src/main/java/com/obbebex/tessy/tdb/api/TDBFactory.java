package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.impl.TDBFactoryImpl;
import com.obbebex.tessy.tdb.parser.TDEASTNodeRange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Static facade over the TDB implementation: every method forwards to the shared TDBFactoryImpl
 * instance, so callers never hold the implementation directly.
 */
public class TDBFactory
{
    /**
     * Plus-minus character used when building or printing tolerance values.
     */
    public static final String PLUSMINUS_SIGN = "\u00b1";
    /**
     * Same sign padded with one space on each side, for text that puts the sign between two
     * operands.
     */
    public static final String PLUSMINUS_SIGN_SURROUNDED_BY_SPACES = " \u00b1 ";

    /**
     * Caching modes for createTestObject; NOCACHE is the only mode defined.
     */
    public static enum TDBCache
    {
        NOCACHE
    }

    /**
     * Preferences-store key: {@value} Whether the user has enabled value
     * checking at evaluation.
     */
    public static final String ENABLE_VALUE_CHECKING =
        "Preferences.TDB.EnableValueChecking";

    /**
     * Creates a wrapper for interface objects for the TDB.
     * 
     * @param testobject
     *            TestObject which holds data for the given interface
     * @param expand
     *            if true, pointer are converted to objects
     * @return a new testobject wrapper
     */
    public static TDBTestobject createTestObject(TestObject testobject,
        boolean expand)
    {
        return TDBFactoryImpl.getInstance().createTestObject(testobject, expand);
    }

    /**
     * Same as createTestObject(testobject, true): pointers are always expanded into objects.
     */
    public static TDBTestobject createTestObject(TestObject testobject)
    {
        return TDBFactoryImpl.getInstance().createTestObject(testobject, true);
    }

    /**
     * Expands pointers like the one-argument form, and passes the chosen caching mode on.
     */
    public static TDBTestobject createTestObject(TestObject testobject,
        TDBCache caching)
    {
        return TDBFactoryImpl.getInstance().createTestObject(testobject, true,
            caching);
    }

    /**
     * Builds the wrapper from a test run rather than from a test object.
     */
    public static TDBTestobject createTestObject(TestRun testrun)
    {
        return TDBFactoryImpl.getInstance().createTestObject(testrun);
    }

    /**
     * Builds the wrapper from a test object and an XML file.
     */
    public static TDBTestobject createTestObject(TestObject testobject,
        File xmlFile)
    {
        return TDBFactoryImpl.getInstance().createTestObject(testobject, xmlFile);
    }

    /**
     * Creates a new data provider which contains the (converted) testcase data:
     * prolog, epilog, code and source code info
     * 
     * @param testitem
     *            item for which to take the data from
     * @param representation
     *            prefered representation of the data
     * @return new provider
     */
    public static TDBPrologEpilogProvider createPrologEpilogProvider(
        TestItem<?> testitem, TDBProvider.Representation representation)
    {
        return TDBFactoryImpl.getInstance().createPrologEpilogProvider(testitem,
            representation);
    }

    /**
     * The stub-code provider has three overloads, for a test object, a module or a test item; each
     * forwards unchanged.
     */
    public static TDBStubCodeProvider createStubCodeProvider(
        TestObject testobject, TDBProvider.Representation representation)
    {
        return TDBFactoryImpl.getInstance().createStubCodeProvider(testobject,
            representation);
    }

    public static TDBStubCodeProvider createStubCodeProvider(Module module,
        TDBProvider.Representation representation)
    {
        return TDBFactoryImpl.getInstance().createStubCodeProvider(module,
            representation);
    }

    public static TDBStubCodeProvider createStubCodeProvider(
        TestItem<?> testitem, TDBProvider.Representation representation)
    {
        return TDBFactoryImpl.getInstance().createStubCodeProvider(testitem,
            representation);
    }

    /**
     * Declarations and definitions provider, at module level or at test object level.
     */
    public static TDBDeclarationsDefinitionsProvider createDeclarationDefinitionsProvider(
        Module module, TDBProvider.Representation representation)
    {
        return TDBFactoryImpl.getInstance().createDeclarationDefinitionsProvider(
            module, representation);
    }

    public static TDBDeclarationsDefinitionsProvider createDeclarationDefinitionsProvider(
        TestObject testobject, TDBProvider.Representation representation)
    {
        return TDBFactoryImpl.getInstance().createDeclarationDefinitionsProvider(
            testobject, representation);
    }

    /**
     * Creates a provider for expected calltrace data.
     * 
     * @param teststep
     *            the current teststep
     * @return new provider
     */
    public static TDBCalltraceProvider createCalltraceProvider(
        TestStep teststep)
    {
        return TDBFactoryImpl.getInstance().createCalltraceProvider(teststep);
    }

    /**
     * Variant that takes an existing usercode provider along with the test step.
     */
    public static TDBCalltraceProvider createCalltraceProvider(
        TDBUsercodeProvider provider, TestStep teststep)
    {
        return TDBFactoryImpl.getInstance().createCalltraceProvider(provider,
            teststep);
    }

    public static TDBUsercodeProvider createUsercodeProvider(Module module)
    {
        return TDBFactoryImpl.getInstance().createUsercodeProvider(module);
    }

    public static TDBUsercodeProvider createUsercodeProvider(
        TestObject testobject)
    {
        return TDBFactoryImpl.getInstance().createUsercodeProvider(testobject);
    }

    /**
     * Returns list of actually measured calltrace entries.
     * 
     * @param testcase
     * @return calltrace entries of the testcase
     */
    public static List<TDBCalltraceEntry> getActualCalltrace(
        ScenarioTestCase testcase)
    {
        return TDBFactoryImpl.getInstance().getActualCalltrace(testcase);
    }

    /**
     * Creates a provider for evaluation macro data
     * 
     * @param teststep
     *            the current teststep
     * @return new provider
     */
    public static TDBEvaluationMacroProvider createEvalutionMacroProvider(
        TestStep teststep)
    {
        // The implementation method keeps the "Evalution" spelling; this public name matches it.
        return TDBFactoryImpl.getInstance().createEvalutionMacroProvider(
            teststep);
    }

    /**
     * Public name spelled correctly, but it forwards to the same misspelled implementation method.
     */
    public static TDBEvaluationMacroProvider createEvaluationMacroProvider(
        ScenarioTestCase testcase)
    {
        return TDBFactoryImpl.getInstance().createEvalutionMacroProvider(
            testcase);
    }

    /**
     * Returns a list of evaluation macros which are defined in the testcase.
     */
    public static List<TDBEvaluationMacro> getEvalutionMacros(
        ScenarioTestCase testcase)
    {
        return TDBFactoryImpl.getInstance().getEvalutionMacros(testcase);
    }

    /**
     * Creates a new list for storing objects for the TDB
     * 
     * @return new list
     */
    public static TDBObjectList createTDBObjectList()
    {
        return TDBFactoryImpl.getInstance().createTDBObjectList();
    }

    /**
     * Reads an external testdata file and creates a list of values.
     * 
     * @param filename
     *            name of the file
     * @return list of values
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static List<TDBValue> createTDBValueList(String filename)
        throws FileNotFoundException, IOException, ClassNotFoundException
    {
        // The file name is wrapped in a File, so it behaves exactly like the File overload below.
        return TDBFactoryImpl.getInstance().createTDBValueList(
            new File(filename));
    }

    public static List<TDBValue> createTDBValueList(File file)
        throws FileNotFoundException, IOException, ClassNotFoundException
    {
        return TDBFactoryImpl.getInstance().createTDBValueList(file);
    }

    public static TDBValue parseValue(TDBInterfaceObject tdb_object,
        String value, TDBConverter converter)
    {
        return TDBFactoryImpl.getInstance().parseValue(tdb_object, value,
            converter);
    }

    /**
     * Variant that parses the text toward an explicitly given target data type.
     */
    public static TDBValue parseValue(TDBInterfaceObject tdb_object,
        String value, TDBConverter converter, DataType targetDataType)
    {
        return TDBFactoryImpl.getInstance().parseValue(tdb_object, value,
            converter, targetDataType);
    }

    /**
     * Parses a range string and returns it as a range node.
     * 
     * @param tdb_object
     * @param range_value
     *            original range text as specified by the user
     * @param converter
     * @return the parsed range
     */
    public static TDEASTNodeRange parseRange(TDBInterfaceObject tdb_object,
        String range_value, TDBConverter converter)
    {
        return TDBFactoryImpl.getInstance().parseRange(tdb_object, range_value,
            converter);
    }

    /**
     * lineNumber goes to the implementation along with the row text; objectList gives the
     * interface objects for the row's columns.
     */
    public static TDBImportDataRow parseImportDataRow(String row,
        int lineNumber, List<TDBInterfaceObject> objectList,
        TDBConverter converter)
    {
        return TDBFactoryImpl.getInstance().parseImportDataRow(row, lineNumber,
            objectList, converter);
    }

    /**
     * Returns a service which parses the usercode of a testitem.
     */
    public static TDBUsercodeParser getUsercodeParser(TessyObject<?> tessy_object)
    {
        return TDBFactoryImpl.getInstance().getUsercodeParser(tessy_object);
    }

    public static TDBValue createIgnoreValue(TDBInterfaceObject tdb_object)
    {
        return TDBFactoryImpl.getInstance().createIgnoreValue(tdb_object);
    }

    public static TDBValue createEmptyValue(TDBInterfaceObject tdb_object)
    {
        return TDBFactoryImpl.getInstance().createEmptyValue(tdb_object);
    }

    public static TDBValue createInputValue(TDBInterfaceObject tdb_object,
        String value)
    {
        return TDBFactoryImpl.getInstance().createInputValue(tdb_object, value);
    }

    public static TDBValue createExpectedValue(TDBInterfaceObject tdb_object,
        TDBEvaluationMode mode, String value)
    {
        return TDBFactoryImpl.getInstance().createExpectedValue(tdb_object,
            mode, value);
    }

    /**
     * Null-pointer value built from the data type alone, with no interface object.
     */
    public static TDBValue createNullPointerValue(DataType data_type)
    {
        return TDBFactoryImpl.getInstance().createNullPointerValue(data_type);
    }

    public static TDBObject createPointerTarget(TDBObject tdb_object,
        String value)
    {
        return TDBFactoryImpl.getInstance().createPointerTarget(tdb_object,
            value);
    }

    /**
     * Pointer value holding an address string instead of a target object.
     */
    public static TDBValue createAddressPointerValue(DataType data_type,
        String value)
    {
        return TDBFactoryImpl.getInstance().createAddressPointerValue(data_type,
            value);
    }

    public static TDBValue createPointerValue(TDBPointer tdb_pointer,
        TDBInterfaceObject tdb_target)
    {
        return TDBFactoryImpl.getInstance().createPointerValue(tdb_pointer,
            tdb_target);
    }

    public static TDBValue createUnionComponentValue(TDBUnion tdb_union,
        String component_name)
    {
        return TDBFactoryImpl.getInstance().createUnionComponentValue(tdb_union,
            component_name);
    }

    public static Set<Integer> getDefineIds(TestObject testobject)
    {
        // Unlike the other methods, this calls a static method on TDBFactoryImpl instead of going
        // through getInstance().
        return TDBFactoryImpl.getDefineIds(testobject);
    }

    /**
     * Size, passing mode and per-component passing modes for one dynamic object; fields are public
     * and can be changed.
     */
    public static class TDBDynamicObjectDescriptor
    {
        public int Size;
        public IFPass Passing;
        public Map<String, IFPass> StructComponents;

        public TDBDynamicObjectDescriptor(int size, IFPass passing)
        {
            Size = size;
            Passing = passing;
            // Starts with an empty component map so callers can add entries without a null check.
            StructComponents = new HashMap<String, IFPass>();
        }

    }

    /**
     * Replaces the implementation's table of dynamic objects, keyed by name.
     */
    public static void setDynamicObjectNameList(
        HashMap<String, TDBDynamicObjectDescriptor> nameList)
    {
        TDBFactoryImpl.getInstance().setDynamicObjectNameList(nameList);
    }

    public static void verifyTestData(TessyObject<?> tessy_object,
        TDBTestobject tdb_testobject, IProgressMonitor monitor)
    {
        // The monitor is passed to the implementation unchanged.
        TDBFactoryImpl.getInstance().verifyTestData(tessy_object, tdb_testobject, monitor);
    }

    public static TDBHistory getHistory()
    {
        return TDBFactoryImpl.getInstance().getHistory();
    }

    public static TDBTestobjectHistory getHistory(TestObject testObject)
    {
        return  TDBFactoryImpl.getInstance().getHistory(testObject);
    }
}
