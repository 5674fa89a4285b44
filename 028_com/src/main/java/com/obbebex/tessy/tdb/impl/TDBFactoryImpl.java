/*
 * Creates and caches the test data objects and providers of the test data layer, and turns
 * user-typed value text into typed value objects. Text from parseValue, parseRange or
 * parseImportDataRow goes through the shared expression parser, then parseInputValue or
 * parseExpectedValue. Those check each literal in validateAndConvertValue (ASAP limits, TAB_VERB
 * tables, enums, defines, converters, and range and format normalization in TDBValueConverter)
 * before createValue builds the value. The singleton keeps per-parse state in fields (converter,
 * define flag, import mode, current import row, unresolved pointers, dynamic object names), so
 * each parse either resets that state or relies on what earlier calls left there. Test object
 * builders, test-run objects and prolog/epilog providers come from three inner helpers that are
 * created together with the singleton.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.util.StringHelper;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.asap.TabVerbTable;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBAddressPointerTarget;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBDefaultValue;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEnumValue;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacroProvider;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBFactory.TDBCache;
import com.obbebex.tessy.tdb.api.TDBHistory;
import com.obbebex.tessy.tdb.api.TDBIgnoreValueTarget;
import com.obbebex.tessy.tdb.api.TDBImportDataColumn;
import com.obbebex.tessy.tdb.api.TDBImportDataRow;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBProvider.Representation;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTestobjectHistory;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBUnionComponentValue;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode.TDEASTNodeType;
import com.obbebex.tessy.tdb.parser.TDEASTNode;
import com.obbebex.tessy.tdb.parser.TDEASTNodeRange;
import com.obbebex.tessy.tdb.parser.TDEASTNodeTestStep;
import com.obbebex.tessy.tdb.parser.TDEParser;
import com.obbebex.tessy.tdb.parser.TDEParser.TDEParserMode;
import com.obbebex.tessy.tdb.parser.TDEParserException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Every user of getInstance shares one parser, one converter field, the import flags and the
 * caches. A parse in progress depends on fields that another parse would overwrite, so parse calls
 * must not interleave.
 */
public class TDBFactoryImpl {
	
	/**
	 * Holds test objects that represent a test run's stored results; an entry is dropped when the
	 * run's test object is evaluated.
	 */
	private final TDBTestObjectCacheForTestRun fCacheTestRun;
	/**
	 * Builds test objects from the interface database for a given test object, under its own lock.
	 */
	private final TDBTestObjectCacheForTestObject fCacheTestObject;
	/**
	 * Builds prolog/epilog providers, choosing the provider class by the kind of test item.
	 */
	private final TDBPrologEpilogProviderCache fCachePrologEpilog;
	
	/**
	 * Lazily created by getInstance; the constructor is private, so this is the only instance.
	 */
	private static TDBFactoryImpl fInstance;
	
	/**
	 * One parser is reused by every parse method, and its AST is read right after each parse, so
	 * getAST always reflects the most recent call.
	 */
	private TDEParser fTDEParser = new TDEParser();
	/**
	 * One usercode parser shared by all callers; getUsercodeParser re-initializes it on each
	 * request.
	 */
	private TDBUsercodeParserImpl fUsercodeParser = new TDBUsercodeParserImpl();
	
	/**
	 * Set by parseValue and left in place afterwards. validateAndConvertValue prefers it over the
	 * test object's own converter, so a converter passed once also applies to later parses that do
	 * not go through parseValue.
	 */
	private TDBConverter fConverter = null;
	/**
	 * Reset to false at the start of each value parse and set true by convertDefine when a define
	 * name is resolved. createValue reads it to add VALUE_FLAG_DEFINE.
	 */
	private boolean fIsDefine;
	/**
	 * True only while parseImportDataRow runs with warnings requested. It enables
	 * printConversionWarning whenever a converted value differs numerically from the text given.
	 */
	private boolean fIsImportMode;
	/**
	 * Row whose test case and step numbers head the next conversion warning. It is cleared once
	 * that header is printed, so the header appears at most once per row.
	 */
	private TDBImportDataRow fCurrentImportRow;
	
	/**
	 * Maps a pointer target name to its pointer, for pointers whose target is a dynamic object
	 * created during the current row. Each parseImportDataRow creates it anew, and
	 * handleUnresolvedPointers reads it.
	 */
	private HashMap<String, TDBPointer> fUnresolvedPointerList;
	/**
	 * Names of dynamic objects with their passing, size and struct component passings. It is set
	 * by setDynamicObjectNameList and consulted when a pointer value names no existing variable.
	 */
	private HashMap<String, TDBFactory.TDBDynamicObjectDescriptor> fDynamicObjectNames;
	
	private final TDBValueConverter fValueConverter = new TDBValueConverter();
	private final TDBHistory fHistory = new TDBHistoryImpl();	
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static TDBFactoryImpl getInstance() {
		if (fInstance == null) {
			fInstance = new TDBFactoryImpl();
		}
		
		return fInstance;
	}
	
	/**
	 * Delegates to the prolog/epilog helper, which picks the provider class from the kind of item.
	 */
	public TDBPrologEpilogProvider createPrologEpilogProvider(TestItem<?> testitem, Representation representation) {
		return fCachePrologEpilog.get(testitem, representation);		
	}
	
	public TDBStubCodeProvider createStubCodeProvider(TestObject testobject, Representation representation) {
		// Casting to TestItem<?> selects the test-item constructor of the stub code provider.
		return new TDBStubCodeProviderImpl((TestItem<?>)testobject, representation);
	}
	
	public TDBStubCodeProvider createStubCodeProvider(Module module, Representation representation) {
		return new TDBStubCodeProviderImpl(module, representation);
	}
	
	public TDBStubCodeProvider createStubCodeProvider(TestItem<?> testitem, Representation representation) {
		return new TDBStubCodeProviderImpl(testitem, representation);
	}
	
	public TDBDeclarationsDefinitionsProvider createDeclarationDefinitionsProvider(Module module, Representation representation) {
		return new TDBDeclarationsDefinitionsProviderImpl(module, representation);		
	}
	
	public TDBDeclarationsDefinitionsProvider createDeclarationDefinitionsProvider(TestObject testobject, Representation representation) {
		return new TDBDeclarationsDefinitionsProviderImpl(testobject, representation);		
	}
	
	public TDBCalltraceProvider createCalltraceProvider(TestStep teststep) {
		return new TDBCalltraceProviderImpl(null, teststep);
	}
	
	public TDBCalltraceProvider createCalltraceProvider(TDBUsercodeProvider provider, TestStep teststep) {
		// The cast accepts only the implementation class, as returned by createUsercodeProvider;
		// any other implementation raises ClassCastException.
		return new TDBCalltraceProviderImpl((TDBUsercodeProviderImpl)provider, teststep);
	}
	
	public TDBCalltraceProvider createCalltraceProvider(ScenarioTestCase testcase) {
		return new TDBCalltraceProviderImpl(null, testcase);
	}
	
	public TDBTestobject createTestObject(TestObject testobject) {
		return createTestObject(testobject, false);
	}
	
	public TDBTestobject createTestObject(TestObject testobject, boolean expand) {
		// Goes through the helper, which takes its lock and opens the test object in the interface
		// database on every call.
		return fCacheTestObject.get(testobject, expand);
	}

	public TDBTestobject createTestObject(TestObject testobject, boolean expand, TDBCache caching) {
		// Uses the helper's builder directly, without taking the helper's lock; the result is a
		// new object built from the interface database.
		return fCacheTestObject.createTestObject(testobject, expand);
	}
	
	public TDBTestobject createTestObject(TestRun testRun) {
		// Returns the object already held for this run, or builds one and stores it.
		return fCacheTestRun.get(testRun);
	}

	public TDBTestobject createTestObject(TestObject testobject, File xmlFile) {
		return new TDBTestobjectXMLImpl(testobject, xmlFile);
	}
	
	public TDBUsercodeProvider createUsercodeProvider(Module module) {
		return new TDBUsercodeProviderImpl(module);
	}
	
	public TDBUsercodeProvider createUsercodeProvider(TestObject testobject) {
		return new TDBUsercodeProviderImpl(testobject);
	}
	
	public TDBObjectList createTDBObjectList() {		
		return new TDBObjectListImpl();
	}
	
	public List<TDBCalltraceEntry> getActualCalltrace(ScenarioTestCase testcase) {
		// Builds a provider for the scenario test case just to read its actual call trace.
		return createCalltraceProvider(testcase).getActualCalltrace();
	}
	
	public TDBEvaluationMacroProvider createEvalutionMacroProvider(TestStep teststep) {
		return new TDBEvaluationMacroProviderImpl(teststep);
	}

	public TDBEvaluationMacroProvider createEvalutionMacroProvider(ScenarioTestCase testcase) {
		return new TDBEvaluationMacroProviderImpl(testcase);
	}
	
	public List<TDBEvaluationMacro> getEvalutionMacros(ScenarioTestCase testcase) {
		return createEvalutionMacroProvider(testcase).getEvalutionMacros();
	}

	
	/**
	 * Brings a test object's stored test data in line with its interface. It removes stub code
	 * whose stub usage is no longer a normal stub, lets every test step repair its advanced stub
	 * vectors, marks steps whose recorded state needs revisiting, and saves. Progress is split
	 * into 50 units for loading the steps and 50 for saving. A null tdb_testobject is replaced by
	 * a freshly expanded one, and a null monitor by a NullProgressMonitor.
	 */
	private void verifyTestData(TestObject testobject, TDBTestobject tdb_testobject, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		List<TestStep> teststeps = new ArrayList<>();
		
		// Only plain test cases contribute steps; other kinds of test item in the list are
		// skipped.
		for (TestItem<?> testcase : testobject.getTestCaseList()) {
			if (testcase instanceof TestCase) {
				for (TestStep teststep : ((TestCase)testcase).getTestStepList()) {				
					teststeps.add(teststep);
				}
			}
		}
		
		monitor.beginTask("Validating test data", 100);
		if (monitor instanceof SubProgressMonitor) {
			monitor.subTask("Validating test data");
		}

		SubProgressMonitor loader = new SubProgressMonitor(monitor, 50);
		
		try {
			// The test object stays locked for the whole check and save; the outer finally unlocks
			// it even when loading or saving throws.
			testobject.lock();
			
			if (tdb_testobject == null) {
				tdb_testobject = createTestObject(testobject, true);
			}
			
			try {
				// The inner finally brackets bulk mode, so bulk mode is stopped before the save
				// below starts.
				PersistenceHelper.getInstance().startBulkOperation();
				
				loader.beginTask("Loading test data", teststeps.size());
				loader.subTask("Loading test data");
				
				try {
					// Errors during stub cleanup are only traced, not rethrown, so step
					// verification still runs; the disconnect happens in every case.
					TestDatabase database = (TestDatabase)tdb_testobject.connect();
					
					IDBFunction idb_caller = tdb_testobject.getFunction();
					for (IDBFunction idb_function : idb_caller.getAllCalledFunctions()) {
						// Two usages are checked for each called function. The usage recorded at
						// the caller decides whether stub code kept for this test object is
						// deleted. The usage the called function reports for itself decides
						// whether stub code kept for the module is deleted.
						if (!idb_caller.getStubUsage(idb_function).isNormalStub()) {
							database.deleteStubCode(idb_function, testobject);							
						}
						if (!idb_function.getStubUsage(idb_function).isNormalStub()) {
							database.deleteStubCode(idb_function, testobject.getModule());
						}
					}
					// The commit is reached only when every deletion succeeded; an exception skips
					// it and goes to the trace.
					database.commit();
				}
				catch (Exception e) {
					FileUtilities.trace("TDB: An error occured while deleting no longer used stub code; %s\n", (e.getMessage() != null ? e.getMessage() : "Unknown error"));
				}
				finally {
					tdb_testobject.disconnect();
				}
			
				for (TestStep teststep : teststeps) {
					TDBTestStep tdb_teststep = tdb_testobject.getTestStep(teststep);
					// Each step has its advanced stub vectors repaired before its state is judged.
					tdb_teststep.fixAdvancedStubVectors();
					
					// Steps that hold test data are always marked modified; for empty steps, the
					// branch below compares the recorded state with the interface.
					if (tdb_teststep.hasTestData()) {
						tdb_teststep.setModified();
					}
					else {
						Set<TestDataState> state = tdb_teststep.getTestStep().getTestDataState();
						
						// Check additionally the test object state
						if (!testobject.getTestObjectState().contains(TestObjectState.INTERFACE_IS_EMPTY)) {
							// When the interface is not empty, an empty step recorded as
							// EXECUTEABLE or TESTDATA is marked modified.
							if (state.contains(TestDataState.EXECUTEABLE) || state.contains(TestDataState.TESTDATA)) {
								tdb_teststep.setModified();
							}
						}
						else {
							// With an empty interface the test is reversed: an empty step recorded
							// as neither EXECUTEABLE nor TESTDATA is marked modified.
							if (!state.contains(TestDataState.EXECUTEABLE) && !state.contains(TestDataState.TESTDATA)) {
								tdb_teststep.setModified();
							}
						}
					}

					loader.worked(1);
				}
			}			
			finally {
				loader.done();
				PersistenceHelper.getInstance().stopBulkOperation();
			}
					
			// Saving gets the second half of the progress and runs only after bulk mode has
			// stopped.
			tdb_testobject.save(new SubProgressMonitor(monitor, 50));
		}
		finally {
			monitor.done();
			testobject.unlock();
		}		
	}
	
	/**
	 * Module variant: deletes module-level stub code for every function whose module stub usage is
	 * not a normal stub. The monitor must be non-null here, because this variant uses it without
	 * the NullProgressMonitor substitution done for test objects, and the public dispatcher passes
	 * its argument through unchanged.
	 */
	private void verifyTestData(Module module, IProgressMonitor monitor) {
		monitor.beginTask("Validating test data", 100);
		if (monitor instanceof SubProgressMonitor) {
			monitor.subTask("Validating test data");
		}
		
		try {
			IDBDatabase idb_database;
			Set<IDBFunction> idb_functions;
			
			try {
				idb_database = IDBDatabaseFactory.getInstance().openDatabase(module);
				// The set merges external and known functions, so a function found in both lists
				// is processed once.
				idb_functions = new HashSet<>();
			}
			catch (Exception e) {
				// Any failure to open the database becomes a RuntimeException that carries only
				// the original message.
				throw new RuntimeException(String.format("Failed to load database; %s", e.getMessage()));
			}

			idb_functions.addAll(idb_database.getExternalFunctions());
			idb_functions.addAll(idb_database.getKnownFunctions());
			
			TDBDatabaseAccessor tdb_accessor = new TDBDatabaseAccessor(module, module);
			
			try {
				TestDatabase database = (TestDatabase)tdb_accessor.connect();

				for (IDBFunction idb_function : idb_functions) {
					if (!idb_function.getModuleStubUsage().isNormalStub()) {
						database.deleteStubCode(idb_function, module);
					}
					monitor.worked(1);
				}
			}
			finally {
				tdb_accessor.disconnect();
			}
		}
		finally{
			monitor.done();
		}
	}
	
	/**
	 * Dispatches on the runtime kind of object; any other kind falls through both branches and
	 * nothing happens.
	 */
	public void verifyTestData(TessyObject<?> tessy_object, TDBTestobject tdb_testobject, IProgressMonitor monitor) {
		if (tessy_object instanceof Module) {
			verifyTestData((Module)tessy_object, monitor);
		}
		else if (tessy_object instanceof TestObject) {
			verifyTestData((TestObject)tessy_object, tdb_testobject, monitor);
		}
	}
	
	/**
	 * Reads serialized values one after another, keeping their order, until a null object or the
	 * end of the stream. A value flagged as a null value becomes a null element, so list positions
	 * stay aligned with the written sequence. The input filter admits only classes under the
	 * application's own packages and under java.lang, java.util and java.math, and rejects all
	 * others. A read object that is not a TDBValueImpl raises ClassCastException; the stream is
	 * closed in every case.
	 */
	public List<TDBValue> createTDBValueList(File file) throws FileNotFoundException, IOException, ClassNotFoundException {
		List<TDBValue> result = new ArrayList<>();
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.obbebex.**;java.lang.*;java.util.*;java.math.*;!*"));
		TDBValueImpl value;
		
		try {
			// The end of the stream raises EOFException, which is caught and ends the loop
			// normally, so a file holding n values yields n list entries.
			while ((value = (TDBValueImpl)ois.readObject()) != null) {
				if (value.isNullValue()) {
					result.add(null);
				}
				else {
					result.add(value);
				}
			}
		}
		catch (EOFException e) {			
		}
		finally {
			ois.close();
		}
		
		return result;
	}

	
	/**
	 * Parses the text in outputs mode and returns the range node only when the AST root has
	 * exactly two children, an operator followed by an operand that is a range; otherwise it
	 * returns null. Parse errors become a RuntimeException that holds the text and the column.
	 */
	public TDEASTNodeRange parseRange(TDBInterfaceObject tdb_object, String value, TDBConverter converter) {
		try {			
			fTDEParser.parse(TDEParserMode.OUTPUTS_MODE, value);
			TDEASTNode ast = fTDEParser.getAST();

			if (ast == null) {
				return null;
			}
			
			if (ast.getChildren().size() != 2) {
				return null;
			}
			
			TDEASTAbstractNode node = ast.getChildren().get(1);
			if (!(node instanceof TDEASTNodeRange)) {
				return null;
			}
			return (TDEASTNodeRange)node;
		}
		catch (TDEParserException e) {
			throw new RuntimeException(new StringBuilder("Error in expression: ")
			           .append(value).append("\n\n").append(e.getMessage())
			           .append(" (column: ").append(e.getColumn()).append(")")
			           .toString());
		}
	}
	
	/**
	 * Stores the converter for later literal checks, clears the define flag and dispatches on the
	 * object's data type. Null text, or an object that is neither Input nor Expected, gives null.
	 */
	public TDBValue parseValue(TDBInterfaceObject tdb_object, String value, TDBConverter converter, DataType targetDataType) {
		fConverter = converter;
		fIsDefine = false;
		TDBValue result = null;
		
		if (value == null) {
			return result;
		}
			
		if (DataType.Input == tdb_object.getDataType()) {
            result = parseInputValue(tdb_object, value, targetDataType);
        }
        else if (DataType.Expected == tdb_object.getDataType()) {
            result = parseExpectedValue(tdb_object, value, targetDataType);
        }
		
		return result;
	}	
	
	public TDBValue parseValue(TDBInterfaceObject tdb_object, String value, TDBConverter converter) {
		return parseValue(tdb_object, value, converter, null);
	}
	
	/**
	 * Uses the same OUTPUTS_MODE as expected values; an empty parse gives null, and parser errors
	 * are rethrown with the text and column.
	 */
	private TDBValue parseInputValue(TDBInterfaceObject tdb_object, String value, DataType targetDataType) {
		TDBValue result = null;
		
		try {			
			fTDEParser.parse(TDEParserMode.OUTPUTS_MODE, value);
			TDEASTNode ast = fTDEParser.getAST();

			if (ast != null) {
				result = parseInputValue(tdb_object, ast, targetDataType); 
			}
		}
		catch (TDEParserException e) {
            throw new RuntimeException(new StringBuilder("Error in expression: ")
                .append(value).append("\n\n").append(e.getMessage())
                .append(" (column: ").append(e.getColumn()).append(")")
                .toString());
		}
		
		return result;
	}	
	
	/**
	 * Turns a vector node into text of the form "{v1,v2,v3}" after validating each element, and
	 * records the element count as the interface object's vector size. It also flags the test
	 * object's interface as changed, so parsing a vector modifies the interface, not only the
	 * value. Only scalars or enums that are advanced stub variables are accepted; anything else
	 * throws.
	 */
	private String getVectorValues(TDBInterfaceObject tdb_object, TDEASTNode node) {
		if (TDEASTNodeType.VECTOR != node.getType()) {
			 throw new RuntimeException("Error: Given ASTNode is not a vector");
		 }
		 if (!(tdb_object instanceof TDBScalar) && !(tdb_object instanceof TDBEnum)) {
			 throw new RuntimeException("Error: Vectors are only allowed for advanced stub variables of type scalar or enum.");
		 }
		 if (!tdb_object.getInterfaceObject().isAdvancedStubVariable()) {
			 throw new RuntimeException("Error: Vectors are only allowed for advanced stub variables.");
		 }
		 
		 StringBuilder sb = new StringBuilder("{");
		 StringBuilder values = new StringBuilder();
		 
		 for (TDEASTAbstractNode i : node.getChildren()) {
			 if (values.length() > 0) {
				 values.append(',');
			 }
			 
			 // Each element is checked exactly like a single value and trimmed before joining.
			 values.append(validateAndConvertValue(tdb_object, i.getType(), i.getText()).trim());
		 }
		 
		 sb.append(values.toString());
		 sb.append('}');
		 
		 tdb_object.getInterfaceObject().setAdvancedStubVariableVectorSize(node.getChildren().size());
		 ((TDBTestobjectImpl)tdb_object.getTestObject()).setInterfaceChanged();		 
		 
		 return sb.toString();
	}
	
	/**
	 * Handles one parsed value: child 0 is the operator or vector node, and child 1 the operand.
	 * Inputs accept only the VECTOR and '=' forms; any other operator is rejected with its text.
	 * Example: "[1:10]" for a Generator target is validated to "1:10" and stored as "[1:10]".
	 */
	private TDBValue parseInputValue(TDBInterfaceObject tdb_object, TDEASTAbstractNode ast, DataType targetDataType) {
		List<TDEASTAbstractNode> children = ast.getChildren();
        TDEASTNode node = (TDEASTNode)children.get(0);
        TDEASTAbstractNode child;
        String value = null;
        fIsDefine = false;
        
        if (TDEASTNodeType.VECTOR == node.getType()) {
			value = getVectorValues(tdb_object, node);
		}
		else if (TDEASTNodeType.EVAL_EQUAL == node.getType()) {
			child = children.get(1);
			if (TDEASTNodeType.RANGE == child.getType()) {
				// A range input requires the Generator target. Generator itself is then not passed
				// on to createValue, which treats a null target type as "search IN, then OUT" for
				// pointers.
				if (targetDataType == null || targetDataType != DataType.Generator)
					throw new RuntimeException(String.format("Error: Range values are only allowed for input values in Master Test Cases."));
				
				value = validateAndConvertRange(tdb_object, child.getChildren());
				value = new StringBuilder("[").append(value).append("]").toString();
			}
			else {
		        value = child.getText();
		        value = validateAndConvertValue(tdb_object, child.getType(), value);
			}
	        
		}
		else {
			throw new RuntimeException(String.format("Error: '%s' not allowed for input values.", node.getText()));
		}
        
        return createValue(tdb_object,
    		               DataType.Input,
    			           targetDataType!= null && targetDataType != DataType.Generator ? targetDataType : null,
    			           null,
    			           value,
    			           null,
    			           node.getType());
	}
	
	/**
	 * Builds the value object for already validated text; null or empty text yields null. Array
	 * elements are judged by their element type. Scalars and enums become input or expected
	 * values, with any deviation appended to the expected text, so "5" and " ± +2" give "5 ± +2".
	 * Pointers resolve to a named target, a dynamic object or a raw address. Unions select a
	 * component by name, and any other type throws.
	 */
	private TDBValue createValue(	TDBInterfaceObject tdb_object,
									DataType dataType,
									DataType targetDataType,
									TDBEvaluationMode mode,
									String value,
									String deviation,
									TDEASTNodeType nodeType) {
		TDBValue tdbValue = null;
		
		if (value == null || value.isEmpty()) {
            return tdbValue;
        }
        
		if (tdb_object instanceof TDBArrayElement) {
            tdb_object = ((TDBArrayElement)tdb_object).getArrayType();
		}
		
        if (tdb_object instanceof TDBScalar || tdb_object instanceof TDBEnum) {
            if (DataType.Input == dataType) {
                tdbValue = TDBInterfaceObjectFactory.createInputValue(value);
            }
            else if (DataType.Expected == dataType) {
            	if (deviation != null) {
            		value = new StringBuilder(value).append(deviation).toString();
            	}
                tdbValue = TDBInterfaceObjectFactory.createExpectedValue(mode, value);
            }
            
            // The flag was set by convertDefine during validation earlier in the same parse.
            if (fIsDefine) {
            	tdbValue.setFlags(tdbValue.getFlags() | TDBValue.VALUE_FLAG_DEFINE);
            }
            if (nodeType.equals(TDEASTNodeType.VECTOR)) {
            	tdbValue.setFlags(tdbValue.getFlags() | TDBValue.VALUE_FLAG_VECTOR);
            }
        }
        else if (tdb_object instanceof TDBPointer) {
            TDBPointer tdbPointer = (TDBPointer)tdb_object;

            // Pointer text is compared exactly; "NULL" and "*none*" are the only special words.
            if (value.equals("NULL")) {
                tdbValue = createNullPointerValue(dataType);
            }
            else if (value.equals("*none*")) {
            	tdbValue = createIgnoreValue(tdb_object);
            }
            else {
                TDBInterfaceObject target = null;
                
                // Without a target data type, the name is looked up among IN objects first and
                // then among OUT objects. With one, only the matching passing is searched: OUT for
                // Expected, IN otherwise.
                if (targetDataType == null) {
					target = tdb_object.getTestObject().find(value, IFPass.IN);
					if (target == null) {
						target = tdb_object.getTestObject().find(value, IFPass.OUT);
					}
				}
				else {
					IFPass passing = targetDataType == DataType.Expected ? IFPass.OUT : IFPass.IN;
					target = tdb_object.getTestObject().find(value, passing);
				}

                if (target != null) {
                    tdbValue = createPointerValue(tdbPointer, target);
                }
                else if (fDynamicObjectNames != null && fDynamicObjectNames.containsKey(value)) {
                	TDBFactory.TDBDynamicObjectDescriptor descriptor = fDynamicObjectNames.get(value);
                	if (descriptor.Passing != null) {
                		IFObject ifTarget = ((IFPointerBase)tdbPointer.getInterfaceObject()).getTarget();
                		
                		// When component passings are given, each key is a dotted path whose first
                		// name is the pointer target itself; "t.a.b" walks to component a and then
                		// to b.
                		if (descriptor.StructComponents.size() != 0) {
                			for (Entry<String, IFPass> e : descriptor.StructComponents.entrySet()) {
                				String[] names = e.getKey().split("\\.");
                				IFObject component = ifTarget;
                				
                				// Skip name of pointer target
                				for (int i = 1; i < names.length; i++) {
                					// Arrays are stepped through to their element type before the
                					// name lookup, so a path can pass through arrays of structs. A
                					// name that is not found leaves component null, and that entry
                					// is skipped.
                					if (component instanceof IFArray) {
                						component = ((IFArray)component).getArrayType();
                					}
                					if (component instanceof IFStruct) {
                						component = ((IFStruct)component).getChildren().findName(names[i]);                						
                					}
                				}
                				
                				// Don't touch unions
                				if (component != null && component.getType() != IFType.UNION) {
                					component.updatePassing(e.getValue());
                				}
							}
                		}
                		else {
                    		ifTarget.updatePassing(descriptor.Passing);
                		}
                	}
                	
                	tdb_object.getTestObject().createDynamicObject(tdbPointer, value, descriptor.Size, null);
                	fUnresolvedPointerList.put(value, tdbPointer);
                }
                else {
                    // Any other text is kept as a raw address value.
                    tdbValue = createAddressPointerValue(tdb_object.getDataType(), value);
                }
            }
        }
		else if (tdb_object instanceof TDBUnion) {
			// Returns at once, so the define and vector flags never apply to union values.
			return createUnionComponentValue((TDBUnion)tdb_object, value);
		}
        else {
            throw new RuntimeException(new StringBuilder("Type '")
                .append(tdb_object.getInterfaceObject().getTypeString())
                .append("'of variable '").append(tdb_object.getQualifiedName())
                .append("' is not supported as import type").toString());
        }
        
        return tdbValue;
	}
	
	/**
	 * Looks up an identifier in the interface database's define list and encodes it as "id#value";
	 * a define with id 12 and value 3 gives "12#3". It sets fIsDefine so that createValue flags
	 * the value, and records the id on the test object. A missing or empty define list, or an
	 * unknown name, throws.
	 */
	private String convertDefine(TDBInterfaceObject  tdb_object, String value) {
		IDBParent parentDB = tdb_object.getInterfaceObject().getParentDB();
		IFDefineList defines = parentDB.getIDBDatabase().getDefines();
		
		if (defines == null || defines.isEmpty()) {
			throw new RuntimeException(new StringBuilder("Error: No defines available, value '")
				         .append(value).append("' not found in defines list.")
				         .toString());
		}
		
		IFDefine define = defines.findByName(value);
		if (define == null) {
			throw new RuntimeException(new StringBuilder("Error: Value '")
				         .append(value).append("' not found in defines list.")
				         .toString());
		}
		
		fIsDefine = true;
		tdb_object.getTestObject().addDefineId(define.getId());
		return  String.format("%d%s%s", define.getId(), "#", define.getValue());
	}
	
	/**
	 * Same parse wrapper as for inputs; the AST overload below works out the value form and the
	 * evaluation mode.
	 */
	private TDBValue parseExpectedValue(TDBInterfaceObject tdb_object, String value, DataType targetDataType) {
        TDBValue result = null;
        
        try {
            fTDEParser.parse(TDEParserMode.OUTPUTS_MODE, value);
            TDEASTNode ast = fTDEParser.getAST();
            if (ast == null) {
                return result;
            }

            result = parseExpectedValue(tdb_object, ast, targetDataType);
        }
        catch (TDEParserException e) {
        	throw new RuntimeException(new StringBuilder("Error in expression: ")
        		           .append(value).append("\n\n").append(e.getMessage())
        		           .append(" (column: ").append(e.getColumn()).append(")")
        		           .toString());
            
        }
        
        return result;
    }
	
	/**
	 * Maps the operator node to an evaluation mode and validates the operand. Vectors are allowed
	 * only at top level, not under a struct or array parent. An operator outside the handled set
	 * leaves eval_mode null, and the result is then null.
	 */
	private TDBValue parseExpectedValue(TDBInterfaceObject tdb_object, TDEASTAbstractNode ast, DataType targetDataType) {
		List<TDEASTAbstractNode> children = ast.getChildren();
        TDEASTNode node = (TDEASTNode)children.get(0);
        TDEASTNodeType nodeType = null;
        TDBValue result = null;
        TDBEvaluationMode eval_mode = null;
        String value = null;
        String diff = null;
        fIsDefine = false;
        
        if (TDEASTNodeType.VECTOR == node.getType()) {
			TDBObject parent = tdb_object.getParent();
			if (parent instanceof TDBInterfaceObject) {
				 throw new RuntimeException("Error: Vectors are not allowed in structures or arrays.");
			}
			
			value = getVectorValues(tdb_object, node);
			eval_mode = TDBEvaluationMode.Equal;
			nodeType = TDEASTNodeType.VECTOR;
		}
		else {
			value = children.get(1).getText();
			nodeType = children.get(1).getType();
	        switch (children.get(0).getType()) {
	            case EVAL_EQUAL:
	                // Two children mean "= value" or "= range". More children mean "= value", a
	                // deviation mode and a deviation, with an optional percent marker, and give
	                // Diff mode.
	                if (2 == children.size()) {
	                	TDEASTAbstractNode child = children.get(1);
	                	if (TDEASTNodeType.RANGE == child.getType()) {
	                		List<TDEASTAbstractNode> rangeChildren = child.getChildren();
	                		
	                		// An expected range must hold exactly one start:end item; the input
	                		// path accepts lists of ranges.
	                		if (rangeChildren.size() > 1) {
	                			throw new RuntimeException("Error: Only simple ranges like '[1:10]' allowed.");
	                		}
	                		if (TDEASTNodeType.RANGE_VALUE == rangeChildren.get(0).getType()) {
	                			eval_mode = TDBEvaluationMode.Range;
	                			value = validateAndConvertRange(tdb_object, rangeChildren);
	                		}
	                		else {
	                			throw new RuntimeException("Error: Only simple ranges like '[1:10]' allowed.");
	                		}
	                	}
	                	else {
	                		eval_mode = TDBEvaluationMode.Equal;
	                	}
	                }
	                else if (children.size() > 2) {
	                    eval_mode = TDBEvaluationMode.Diff;
	                    // The deviation is kept as text and joined to the value in createValue.
	                    // Deviation mode plus with value 2 gives " ± +2", and a fifth child of
	                    // type DEVIATION_PERCENT turns it into " ± +2%".
	                    diff = new StringBuilder(" \u00b1 ").append(getDeviationValue(children.get(2), children.get(3))).toString();
	                    
	                    if (5 == children.size() && children.get(4).getType() == TDEASTNodeType.DEVIATION_PERCENT) {
	                    	diff = new StringBuilder(diff).append("%").toString();
	                    }
	                }
	                break;
	            case EVAL_NOT_EQUAL:
	                eval_mode = TDBEvaluationMode.NotEqual;
	                break;
	            case EVAL_LESS:
	                eval_mode = TDBEvaluationMode.Less;
	                break;
	            case EVAL_LESS_OR_EQUAL:
	                eval_mode = TDBEvaluationMode.LessEqual;
	                break;
	            case EVAL_GREATER:
	                eval_mode = TDBEvaluationMode.Greater;
	                break;
	            case EVAL_GREATER_OR_EQUAL:
	                eval_mode = TDBEvaluationMode.GreaterEqual;
	                break;
	            default:
	            	break;
	        }
		}
        
		if (eval_mode != null) {
			// Vector elements and range bounds were already validated where they were built, so
			// only plain operands are validated here.
			if (nodeType != TDEASTNodeType.VECTOR && eval_mode != TDBEvaluationMode.Range) {
				value = validateAndConvertValue(tdb_object, nodeType, value);
			}
		
	        result = createValue(tdb_object,
				                 DataType.Expected,
				                 targetDataType,
				                 eval_mode,
				                 value,
				                 diff,
				                 nodeType);
		}
        
        return result;
	}
	
	/**
	 * Applies the sign of the deviation mode. DEVIATION_PLUS and DEVIATION_MINUS reject text that
	 * already carries a sign, then prefix "+" or "-": MINUS with "2" gives "-2", and PLUS with
	 * "+2" throws. Other modes return the text as written.
	 */
	private String getDeviationValue(TDEASTAbstractNode mode, TDEASTAbstractNode value) {
		String text = value.getText();
		
		switch (mode.getType()) {
		case DEVIATION_PLUS:
		case DEVIATION_MINUS:
			if (text.startsWith("-") || text.startsWith("+")) {
				throw new RuntimeException(String.format("Deviation mode '%s' doesn't allow signed deviation value: %s", mode.getText(), text));
			}
			break;
		default:
			break;
		}

		switch (mode.getType()) {
		case DEVIATION_PLUS:
			text = new StringBuilder("+").append(text).toString();
			break;
		case DEVIATION_MINUS:
			text = new StringBuilder("-").append(text).toString();
			break;
		default:
			break;
		}
		
		return text;
	}
	
	/**
	 * Validates each range item and joins the items with commas. A RANGE_VALUE has the children
	 * start, end and an optional step, written "start:end" or "start:end;step"; other items are
	 * single values. Items (1, 10, 2) and 15 give "1:10;2,15".
	 */
	private String validateAndConvertRange(TDBInterfaceObject  tdb_object, List<TDEASTAbstractNode> nodeList) {
		String result = "";
		
		for (TDEASTAbstractNode node : nodeList) {
			if (result.length() > 0) {
				result = new StringBuilder(result).append(",").toString();
			}
			
			if (node.getType() == TDEASTNodeType.RANGE_VALUE) {
				List<TDEASTAbstractNode> children = node.getChildren();
				TDEASTAbstractNode startNode = children.get(0);
				TDEASTAbstractNode endNode = children.get(1);
				String startValue = startNode.getText();
				String endValue = endNode.getText();
				
				startValue = validateAndConvertValue(tdb_object, startNode.getType(), startValue);
				endValue = validateAndConvertValue(tdb_object, endNode.getType(), endValue);
			
				result = new StringBuilder(result).append(startValue).append(":").append(endValue).toString();
				
				if (children.size() == 3) {
					TDEASTAbstractNode stepNode = children.get(2);
					String stepValue = stepNode.getText();
					
					stepValue = validateAndConvertValue(tdb_object, stepNode.getType(), stepValue);
					
					result = new StringBuilder(result).append(";").append(stepValue).toString();
				}
			}
			else {
				result = new StringBuilder(result).append(validateAndConvertValue(tdb_object, node.getType(), node.getText())).toString();
			}
		}
		
		return result;
	}
	
	/**
	 * Checks one literal against the object's type and converts it into the text that is stored.
	 * The order matters: the special words and type errors come first, then ASAP keywords, the
	 * TAB_VERB lookup, integer truncation, enum and define resolution, the converter round trip
	 * and finally the optional check by TDBValueConverter. Every branch that returns skips all
	 * later steps.
	 */
	private String validateAndConvertValue(TDBInterfaceObject  tdb_object, TDEASTNodeType nodeType, String value) {
		ASAPInfo asap_info = tdb_object.getInterfaceObject().getASAPInfo();
		// fConverter wins when an earlier parseValue set it; otherwise the test object's converter
		// is used, which may be null.
		TDBConverter converter = fConverter != null ? fConverter :  tdb_object.getTestObject().getConverter();
		IFObject if_object = tdb_object.getInterfaceObject();
		IFType if_type = if_object.getType();
		
		if (nodeType.equals(TDEASTNodeType.UNUSED)) {
			throw new RuntimeException("Error: Value '*unused*' not allowed.");
		}
		
		// "*none*" passes unchanged for every type, before any other check.
		if ("*none*".equals(value)) {
			return value;
		}

		if (nodeType.equals(TDEASTNodeType.VARIABLE_NAME) && tdb_object instanceof TDBScalar) {
			throw new RuntimeException(new StringBuilder("Error: Variable names like '")
				         .append(value).append("' are only allowed as value for pointer variables")
				         .toString());
		}
		
		// A character literal becomes its character code in hex and continues as a hex value, so
		// 'A' gives "0x41". Only character-typed objects accept it.
		if (nodeType.equals(TDEASTNodeType.CHARACTER_VALUE)) {
			if (!if_type.isCharacter()) {
				throw new RuntimeException(new StringBuilder("Error: Character inputs like '")
				         .append(value).append("' are only allowed as value for char type variables")
				         .toString());
			}
			
			int val = (int)value.charAt(0);
			value = String.format("0x%x", val);
			nodeType = TDEASTNodeType.HEX_VALUE;
		}
		
		switch (nodeType) {
			case MIN_VALUE:
			case MAX_VALUE:
				// With ASAP info, "*min*" and "*max*" are allowed only when the ASAP data supplies
				// that bound. Without ASAP info they are refused for real and enum types and
				// passed through otherwise.
				if (asap_info != null) {
					if ("*min*".equals(value) && asap_info.getMinValue() != null) {
						return value;
					}
					if ("*max*".equals(value) && asap_info.getMaxValue() != null) {
						return value;
					}
					
					throw new RuntimeException(new StringBuilder("Error: No '").append(value).append("' value available for variable '")
							       .append(tdb_object.getName()).append("' within given ASAP conversion file.")
							       .toString());			
				}
				else if (if_type.isReal() || if_type.equals(IFType.ENUM)) {
					throw new RuntimeException(new StringBuilder("Error: No '").append(value)
						         .append("' value allowed for enums and float/double types.")
						         .toString());
				}
				return value;
			case MIN_PLUS_ONE_VALUE:
			case MAX_MINUS_ONE_VALUE:
				// The one-step variants are refused whenever ASAP info exists, and for real types.
				if (asap_info != null) {
					throw new RuntimeException(new StringBuilder("Error: No '").append(value).append("' value allowed for ASAP conversion.")
						         .toString());
				}
				else if (if_type.isReal() ) {
					throw new RuntimeException(new StringBuilder("Error: No '").append(value)
					    .append("' value allowed for float/double types.")
					    .toString());
				}
				return value;
			default:
				// Strings and identifiers are first looked up in the ASAP TAB_VERB table and
				// replaced by the entry's value. Strings are always rejected when no entry
				// matches; identifiers fall through so they can still be enum constants or
				// defines.
				if (nodeType.equals(TDEASTNodeType.STRING_VALUE) || nodeType.equals(TDEASTNodeType.IDENTIFIER)) {
					if (asap_info != null) {
						TabVerbTable table = asap_info.getTabVerbTable();

						if (table == null) {
							if (nodeType.equals(TDEASTNodeType.STRING_VALUE)) {
								throw new RuntimeException(new StringBuilder("Error: '").append(tdb_object.getName())
									      .append("' is not a TAB_VERB value. Illegal input value provided: \"")
									      .append(value).append("\".")
									      .toString());
							}
						}
						else {
							TabVerbTable.TableEntry tableEntry = table.getTabVerb(value);
							
							if (tableEntry != null) {
								return new StringBuilder().append(tableEntry.getValue()).toString();
							}

							if (nodeType.equals(TDEASTNodeType.STRING_VALUE)) {
								throw new RuntimeException(new StringBuilder("Error: No TAB_VERB value found for string \"")
										  .append(value).append("\".")
										  .toString());
							}
						}
					}
					// Always throw in case of string values
					if (nodeType.equals(TDEASTNodeType.STRING_VALUE)) {
						throw new RuntimeException(new StringBuilder("Error: Invalid string value input \"").append(value).append("\".")
						      .toString());
					}
				}
				
				// Real types refuse hex and binary literals; every other literal continues.
				if (if_type.isReal()) {
					switch (nodeType) {
						case HEX_VALUE:
							throw new RuntimeException(new StringBuilder("Error: Hex value '")
				        			  .append(value).append("' not allowed for variables of type float/double.")
				        			  .toString());
						case BIN_VALUE:
							throw new RuntimeException(new StringBuilder("Error: Binary value '")
		        			          .append(value).append("' not allowed for variables of type float/double.")
		        			          .toString());
						default:
							break;												
					}
				}
				else if (asap_info == null && (converter == null || converter instanceof TDBDefaultConverter)) {
					// Integer targets without ASAP info, and with no converter or only the default
					// one, lose the fractional part of a float literal toward zero: "3.7" gives
					// "3" and "-3.7" gives "-3". Only a dot after the first character triggers
					// this.
					switch (nodeType) {
					case FLOAT_VALUE:
						if (value.indexOf(".") > 0) {
							try {
								value = new BigDecimal(value).toBigInteger().toString();
							}
							catch (Exception e) {
								throw new RuntimeException(new StringBuilder("Error: Failed to convert '").append(value)
								   		  .append("' to integer value.")
										  .toString());	
							}
						}
						break;
					default:
						break;
					}					
				}
				
				// Enums are resolved here and returned, skipping the converter and the range
				// check.
				if (tdb_object instanceof TDBEnum) {
					value = convertEnum(tdb_object, value, nodeType);
					return value;
				}
				
				// Identifiers on scalars are resolved as defines, and the "id#value" result is
				// returned as is, without conversion.
				if (nodeType == TDEASTNodeType.IDENTIFIER && tdb_object instanceof TDBScalar) {
					value = convertDefine(tdb_object, value);
					if (-1 != value.indexOf('#')) {
						return value;
					}
				}
				
				// Hex and binary literals bypass the converter. A non-default converter's result
				// is final; the default converter's result still goes through the value check
				// below.
				if (converter != null && !nodeType.equals(TDEASTNodeType.HEX_VALUE) && !nodeType.equals(TDEASTNodeType.BIN_VALUE)) {
					String newValue = runConversionSnapIn(tdb_object, value, nodeType, converter);
					
					if (fIsImportMode && !StringHelper.areNumbersEqual(value, newValue)) {
						printConversionWarning(tdb_object, value, newValue);
					}

					value = newValue;
					
					if (!(converter instanceof TDBDefaultConverter)) {
						return value;
					}
				}
				
				// The check runs only when the preference is on. The precision attributes default
				// to -1 when absent, and the double precision falls back to the float precision
				// when no "Double Precision" attribute exists.
				if (Services.require(PreferenceService.class).getBoolean("tdb.enableValueChecking"))  {
					int float_precision = (int)(long)tdb_object.getTestObject().getTestObject().getInteger("Float Precision", -1L);
					int double_precision = float_precision;
					
					Attribute<?> doubleAttribute = tdb_object.getTestObject().getTestObject().getAttribute("Double Precision");
					
					if (doubleAttribute != null) {
						double_precision = (int)(long)(Long)doubleAttribute.getValue();
					}

					String newValue = fValueConverter.checkValue(nodeType, if_object, float_precision, double_precision, value);
				
					if (fIsImportMode && !StringHelper.areNumbersEqual(value, newValue)) {
						printConversionWarning(tdb_object, value, newValue);
					}
					
					return newValue;
				}
				
				return value;
		}
	}
	
	/**
	 * Prints a "Test step c.s" header before the first warning of a row, then clears
	 * fCurrentImportRow so later warnings in the same row appear without it. A row with test case
	 * number 0 gets no header.
	 */
	private void printConversionWarning(TDBInterfaceObject tdb_object, String value, String newValue) {
		if (fCurrentImportRow != null && fCurrentImportRow.getTestCaseNumber() != 0) {
			FileUtilities.trace("Test step %d.%d:\n", fCurrentImportRow.getTestCaseNumber(), fCurrentImportRow.getTestStepNumber());
			fCurrentImportRow = null;
		}
		
		FileUtilities.trace("  Warning: Imported value '%s' converted to '%s' for variable '%s'.\n", 
				value, 
				newValue, 
				tdb_object.getQualifiedName());
	}
	
	/**
	 * Converts a physical value to the converter's internal value and back, so the result is a
	 * value the converter can represent. ASAP min and max clamp the value first; with bounds 0 and
	 * 100, "150" becomes "100". Array elements use the array's qualified name for the converter.
	 * For non-real types given a float literal, the internal value is truncated before it is
	 * converted back.
	 */
	private String runConversionSnapIn(TDBInterfaceObject  tdb_object, String value, TDEASTNodeType nodeType, TDBConverter  converter) {
		IFType type = tdb_object.getInterfaceObject().getType();		
		ASAPInfo asap_info = tdb_object.getInterfaceObject().getASAPInfo();
		String name = tdb_object.getQualifiedName();

		if (tdb_object.getArrayObject() != null) {
			name = tdb_object.getArrayObject().getQualifiedName();
		}
		if (asap_info != null) {
			// The ASAP bounds are compared as BigDecimal, so the value text must be numeric at
			// this point.
			BigDecimal phys = new BigDecimal(value);
			String asapMin = asap_info.getMinValue();
			String asapMax = asap_info.getMaxValue();

			if (asapMin != null) {
				BigDecimal minValue = new BigDecimal(asapMin);
				if (-1 == phys.compareTo(minValue)) {
					value = asapMin;
				}
			}
			if (asapMax != null) {
				BigDecimal maxValue = new BigDecimal(asapMax);
				if (1 == phys.compareTo(maxValue)) {
					value = asapMax;
				}
			}
		}
		if (value.length() == 0) {
			return value;
		}
		
		String intValue = converter.PhysToInt(name, type, value);
		
		if (!type.isReal()) {
			switch (nodeType) {
				case FLOAT_VALUE:
					intValue = new BigDecimal(intValue).toBigInteger().toString();
					break;
				default:
					break;
			}
		}		
		
		return converter.IntToPhys(name, type, intValue);
	}
	

	/**
	 * Resolves enum input to the numeric value of a constant, and identifiers must name a
	 * constant. Numeric literals are parsed in their base with the prefix dropped ("0x1F" gives
	 * 31) and replaced by the value of the constant that has it. When no constant matches, the
	 * literal is kept unchanged. "*min*" and "*max*" fail to parse and are kept as well, while any
	 * other literal kind throws.
	 */
	private String convertEnum(TDBInterfaceObject tdb_object, String value, TDEASTNodeType nodeType) {
		TDBEnum tdbEnum = (TDBEnum)tdb_object;
		TDBEnumValue enum_value = null;
		
		if (nodeType == TDEASTNodeType.IDENTIFIER) {
			enum_value = tdbEnum.getEnumValue(value);
			if (enum_value != null) {
				return Long.toString(enum_value.getValue());
			}
			throw new RuntimeException(new StringBuilder("Error: Enum constant '").append(value).append("' not available for this enum.").toString());
		}
		
		String text = value;
		int base = 10;
		
		switch (nodeType) {
			case NONE_VALUE:
			case INT_VALUE:
				// Parse errors are handled below
				break;
			case HEX_VALUE:
				text = text.substring(2);
				base = 16;
				break;
			case BIN_VALUE:
				text = text.substring(2);
				base = 2;
				break;
			case MIN_VALUE:
			case MAX_VALUE:
				break;
			default:
				throw new RuntimeException(new StringBuilder("Error: Value '").append(value).append("' not allowed for variables of type enum.").toString());
		}
		
		try {
			// Integer.parseInt limits the lookup to int range; a larger literal raises
			// NumberFormatException, which is caught, and the literal is returned unchanged.
			int intValue = Integer.parseInt(text, base);
			enum_value = tdbEnum.getEnumValue(intValue);
		}
		catch (NumberFormatException e) {
			// Error handling is done below if enum value hasn't been found
		}
		
		if (enum_value == null) {
			switch (nodeType) {
				case NONE_VALUE:
				case INT_VALUE:
				case HEX_VALUE:
				case BIN_VALUE:
				case MIN_VALUE:
				case MAX_VALUE:
					break;
				default:
					throw new RuntimeException(new StringBuilder("Error: Invalid value '").append(value).append("' for enum variable.").toString());
			}
			return value;
		}

		return Long.toString(enum_value.getValue());
	}
	
	/**
	 * Convenience overload that prints conversion warnings.
	 */
	public TDBImportDataRow parseImportDataRow(String row, 
			                                   int lineNumber,
			                                   List<TDBInterfaceObject> objectList, 
			                                   TDBConverter  converter) {
		return parseImportDataRow(row, lineNumber, objectList, converter, true);
	}	
	
	public TDBImportDataRow parseImportDataRow(String row, 
			                                   int lineNumber,
			                                   List<TDBInterfaceObject> objectList, 
			                                   TDBConverter  converter,
			                                   boolean printValueConversionWarnings) {
		TDBImportDataRow result = null;
		TDBTestobject testObject = null;
		HashMap<TDBImportDataColumn, TDEASTAbstractNode> importColumnValueMap = new HashMap<TDBImportDataColumn, TDEASTAbstractNode>();
		// Recreated first, so pointers recorded for an earlier row are not resolved again.
		fUnresolvedPointerList = new HashMap<>();
		
		try {
			fIsImportMode = printValueConversionWarnings;
			fTDEParser.parse(TDEParserMode.IMPORT_DATA_MODE, row);
			TDEASTNode ast = fTDEParser.getAST();
	
			if (ast == null) {
				return result;
			}
	        
			TDEASTNodeTestStep teststep = (TDEASTNodeTestStep)ast.getChildren().get(0);
			List<TDEASTAbstractNode> children = teststep.getChildren();
			
			// With nothing to match, the row carries only its numbers.
			if (objectList == null || objectList.isEmpty() || 
					children == null || children.isEmpty()) {
				return new TDBImportDataRow(teststep.getTestCaseNumber(), teststep.getTestStepNumber());
			}
			
			if (children.size() < objectList.size()) {
                throw new RuntimeException(String.format("Error: Too few data values"));
            }
			else if (children.size() > objectList.size()) {
                throw new RuntimeException(String.format("Error: Too many data values"));
			}
			
			Iterator<TDBInterfaceObject> i = objectList.iterator();
			Iterator<TDEASTAbstractNode> j = teststep.getChildren().iterator();

			// The row also becomes fCurrentImportRow, so the first conversion warning prints its
			// step header.
			fCurrentImportRow = result = new TDBImportDataRow(teststep.getTestCaseNumber(), teststep.getTestStepNumber());

			while (i.hasNext() && j.hasNext()) {				
                TDBInterfaceObject tdb_object = i.next();
                TDEASTAbstractNode ast_node = j.next();
                TDBValue value = null;

                if (tdb_object == null) {
                	result.addValue(null);
                	continue;
                }

                // The test object of the first non-null object is used for all later lookups in
                // this row.
                if (testObject == null)
                	testObject = tdb_object.getTestObject();
                
                // Columns of dynamic objects
                if (tdb_object instanceof TDBImportDataColumn) {
                	importColumnValueMap .put((TDBImportDataColumn)tdb_object, ast_node);
                	// -- Value is parsed later, as the column's
                	// -- interface object isn't available at this point
                	result.addPlaceHolder(tdb_object);
                	continue;
                }
                    
                if (isUnusedValue(ast_node)) {
                	result.addValue(null);
                }
                else {                
                	if (DataType.Input == tdb_object.getDataType()) {
                		value = parseInputValue(tdb_object, ast_node, null);
                	}
                	else {
                		value = parseExpectedValue(tdb_object, ast_node, null);   				
                	}
                
                	// A null pointer value means createValue deferred a dynamic object target;
                	// handleUnresolvedPointers later replaces this placeholder.
                	if (value == null && tdb_object instanceof TDBPointer) {
                		result.addPlaceHolder(tdb_object);
                	}
                	else {
                		result.addValue(value);
                	}
                }
			}
			
			// Columns whose dynamic object already exists are parsed first, then deferred pointers
			// are resolved, and columns still left in the map get one more lookup. The whole step
			// is skipped only when every object in the row was null.
			if (testObject != null) {
				handleDynamicObjectImportColumns(result, testObject, importColumnValueMap);
				handleUnresolvedPointers(result, testObject);
				
				if (importColumnValueMap.size() > 0) {
					handleDynamicObjectImportColumns(result, testObject, importColumnValueMap);
				}
			}
		}
		catch (TDEParserException e) {
			e.printStackTrace();
			String column = e.getColumn() == 0 ? "" : 
    			            String.format(" (column: %d)", e.getColumn());
            throw new RuntimeException(String.format("Line %d: Error: %s%s", lineNumber, e.getMessage(), column));
		}
		catch (Exception e) {
			e.printStackTrace();
            throw new RuntimeException(String.format("Line %d: %s", lineNumber, e.getMessage()));
		}
		finally {
			fIsImportMode = false;
		}
		
		return result;
	}
	
	/**
	 * True when any direct child is UNUSED; nested children are not inspected.
	 */
	private boolean isUnusedValue(TDEASTAbstractNode ast_node) {
		for (TDEASTAbstractNode node : ast_node.getChildren()) {
			if (node.getType().equals(TDEASTNodeType.UNUSED)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For each deferred pointer, finds the dynamic object by name, searching IN before OUT, and
	 * replaces the placeholder. When nothing is found, the placeholder becomes null.
	 */
	private void handleUnresolvedPointers(TDBImportDataRow result, TDBTestobject testObject) {
		for (String name : fUnresolvedPointerList.keySet()) {
			TDBValue value = null;
			TDBPointer tdbPointer = fUnresolvedPointerList.get(name);
			TDBInterfaceObject target = testObject.find(name, IFPass.IN);
			
			if (target == null) {
				target = testObject.find(name, IFPass.OUT);
			}
			if (target != null) {
                value = createPointerValue(tdbPointer, target);
			}
			
			result.replaceValue(tdbPointer, value);
		}		
	}
	
	/**
	 * Looks up each pending column's object by name and passing, parses its value as input or
	 * expected according to that object's data type, replaces the placeholder when a value
	 * results, and binds the object to the column. Columns that are not found stay in the map for
	 * a later call. Removal happens after the loop, because removing entries while iterating
	 * keySet would throw ConcurrentModificationException.
	 */
	private void handleDynamicObjectImportColumns(TDBImportDataRow result, 
			                                     TDBTestobject testObject, 
			                                     HashMap<TDBImportDataColumn, 
			                                     TDEASTAbstractNode> importColumnValueMap) {
		// Handle all dynamic objects (columns that are not in TestObject interface)
		ArrayList<TDBImportDataColumn> cols = new ArrayList<>();
		
		for (TDBImportDataColumn col : importColumnValueMap.keySet()) {
			String name = col.getName();
			TDBInterfaceObject dynamic = testObject.find(name, col.getPassing());
			if (dynamic == null)
				continue;
			
        	TDEASTAbstractNode ast_node = importColumnValueMap.get(col);
			TDBValue value;
			
        	if (DataType.Input == dynamic.getDataType()) {
        		value = parseInputValue(dynamic, ast_node, null);
        	}
        	else {
        		value = parseExpectedValue(dynamic, ast_node, null);   				
        	}
        
        	if (value != null) {
        		result.replaceValue(col, value);
        	}
        
        	col.setfInterfaceObject(dynamic);
        	cols.add(col);
		}

		// Now remove all handled objects from hash map
		for (TDBImportDataColumn col : cols) {
			importColumnValueMap.remove(col);
		}
	}
	
	/**
	 * Returns the one shared parser after re-initializing it for this object, so a parser obtained
	 * earlier now reflects the new object.
	 */
	public TDBUsercodeParser getUsercodeParser(TessyObject<?> tessy_object) {
		fUsercodeParser.init(tessy_object);
		
		return fUsercodeParser;
	}
	
	public TDBValue createIgnoreValue(TDBInterfaceObject  tdb_object) {
		return new TDBValueImpl(tdb_object.getDataType(), "*none*");
	}
	
	public TDBValue createEmptyValue(TDBInterfaceObject  tdb_object) {
		return new TDBValueImpl(tdb_object.getDataType(), "*none*", 8);
	}
	
	public TDBValue createInputValue(TDBInterfaceObject tdb_object, String value) {
		return new TDBValueImpl(tdb_object.getDataType(), value);
	}
	
	public TDBValue createExpectedValue(TDBInterfaceObject tdb_object, TDBEvaluationMode mode, String value) {
		return new TDBValueImpl(mode, value);
	}
	
	public TDBValue createNullPointerValue(DataType data_type) {
		return new TDBPointerValueImpl(data_type);
	}
	
	public TDBValue createPointerValue(TDBPointer tdb_pointer, TDBInterfaceObject tdb_target) {
		return new TDBPointerValueImpl(tdb_pointer, tdb_target);
	}
	
	public TDBValue createAddressPointerValue(DataType data_type, String value) {
		// "NULL" gives the null-pointer form, matching the way createValue treats it.
		if ("NULL".equals(value)) {
			return new TDBPointerValueImpl(data_type);
		}
		
		return new TDBPointerValueImpl(data_type, value);
	}
	
	/**
	 * Classifies pointer text as a target: "NULL", "*none*", a numeric address or a named
	 * variable. Non-pointers and empty text give null. "4096", "0x1000" and "1F" all become
	 * address targets, while other text is looked up.
	 */
	public TDBObject createPointerTarget(TDBObject tdb_object, String value) {
		TDBObject result = null;
		
		if (!(tdb_object instanceof TDBPointer)) {
			return null;
		}
		if (value == null || value.isEmpty()) {
			return null;
		}
		
		if ("NULL".equals(value)) {
			result = new TDBNullPointerTarget();
		}
		else if ("*none*".equals(value)) {
			result = new TDBIgnoreValueTarget();
		}
		else {
			// Plain decimal or hexadecimal numbers are addresses
			if (value.matches("\\d+") || value.toUpperCase().matches("0X[0-9A-F]+|[0-9][0-9A-F]*")) {
				return new TDBAddressPointerTarget(value);
			}
			
			if (tdb_object instanceof TDBInterfaceObject) {
				TDBTestobject tdb_testobject = ((TDBInterfaceObject)tdb_object).getTestObject();
				DataType data_type = tdb_object.getDataType();
				
				// Input pointers prefer IN objects and expected pointers prefer OUT objects, each
				// falling back to the other passing. An unknown name is kept as an address target.
				if (DataType.Input == data_type) {
					if ((result = tdb_testobject.find(value, IFPass.IN)) == null) {
						result = tdb_testobject.find(value, IFPass.OUT);
					}
				}
				else if (DataType.Expected == data_type) {
					if ((result = tdb_testobject.find(value, IFPass.OUT)) == null) {
						result = tdb_testobject.find(value, IFPass.IN);
					}
				}
				
				if (result == null) {
					result = new TDBAddressPointerTarget(value);
				}
			}
		}
		
		return result;
	}
	
	public static Set<Integer> getDefineIds(TestObject testobject) {
		return TDBTestobjectImpl.getDefineIds(testobject);
	}
	
	public TDBImportDataColumn createImportDataColumn(String name, IFPass passing) {
		return new TDBImportDataColumnImpl(name, passing);
	}
	
	public void setDynamicObjectNameList(HashMap<String, TDBFactory.TDBDynamicObjectDescriptor> nameList) {
		fDynamicObjectNames = nameList;
	}
	
	/**
	 * Finds a union component by name with a linear search, and the position in the names array
	 * also indexes the component list: names ["a","b"] and "b" give index 1. A union without
	 * components gives null, and an unknown name throws.
	 */
	public TDBValue createUnionComponentValue(TDBUnion tdb_union, String component_name) {
		String[] component_names = tdb_union.getComponentNames();
		TDBObjectList component_objects = tdb_union.getComponents();
		TDBInterfaceObject component = null;
		int index = 0;
		
		if (component_names.length == 0) {
			return null;
		}
		
		while (component == null && index < component_names.length) {
			if (component_names[index].equals(component_name)) {
				component = (TDBInterfaceObject)component_objects.get(index);
			}
			else {
				index++;
			}
		}
		
		if (component == null) {
			throw new RuntimeException(String.format("Union component `%s` not found for `%s`", component_name, tdb_union.getQualifiedName()));
		}
		
		return new TDBUnionComponentValueImpl(component, index);
	}
	
	
	// ----- TDBFactoryImpl: Private Methods --------------------------------------------------------
	
    private TDBFactoryImpl() {
    	// Creating the test run cache registers it as an event listener, so the event service must
    	// be available when the singleton is first built.
    	fCacheTestRun = new TDBTestObjectCacheForTestRun();
    	fCacheTestObject = new TDBTestObjectCacheForTestObject();
    	fCachePrologEpilog = new TDBPrologEpilogProviderCache();
    }
	
    // ----- TDBFactoryImpl: TDBPrologEpilogProviderCache -------------------------------------------

    private class TDBPrologEpilogProviderCache {

		private final Map<String, WeakReference<TDBPrologEpilogProvider>> fMap = new HashMap<>();
		private final Lock fLock = new ReentrantLock();
		
		/**
		 * Builds the provider while holding the lock. A test object gets the default test case
		 * prolog/epilog provider, a test case the default test step provider, and any other item
		 * the generic provider.
		 */
		TDBPrologEpilogProvider get(TestItem<?> item, Representation representation) {
			TDBPrologEpilogProvider result = null;
			
			fLock.lock();
			try {
				String key = String.format("%d-%d", item.getId(), representation == null ? null : representation.ordinal());
				WeakReference<TDBPrologEpilogProvider> reference = null; 
				if (reference != null && (result = reference.get()) != null) {
					return result;
				}
				
				if (item instanceof TestObject) {
					result = new TDBDefaultTestCasePrologEpilogProviderImpl(item, representation);
				}
				else if (item instanceof TestCase) {
					result = new TDBDefaultTestStepPrologEpilogProviderImpl(item, representation, true);
				}
				else {
					result = new TDBPrologEpilogProviderImpl(item, representation, true);
				}
			}
			finally {		
				fLock.unlock();
			}
			
			return result;
		}
    }
    
	
    // ----- TDBFactoryImpl: TDBTestObjectCacheForTestObject ----------------------------------------

    private static class TDBTestObjectCacheForTestObject {
    	
    	/**
    	 * Upper bound on the entries kept by the map below.
    	 */
    	private final int CACHE_SIZE = 4;
		private final Map<Long, WeakReference<TDBTestobjectImpl>> fMap;
    	private final Lock fLock = new ReentrantLock();
    	
    	TDBTestObjectCacheForTestObject() {
    		// Insertion-ordered map that drops its oldest entry when a fifth is added. Its values
    		// are weak references, so an entry can also lose its object to garbage collection.
    		fMap = new LinkedHashMap<Long, WeakReference<TDBTestobjectImpl>>(CACHE_SIZE)  {
    			private static final long serialVersionUID = 1L;

    			@Override
    			protected boolean removeEldestEntry(Map.Entry<Long, WeakReference<TDBTestobjectImpl>> eldest) {
    			   return size() > CACHE_SIZE;
    			}
    		};    		
    	}

    	/**
    	 * Builds while holding the lock, so concurrent callers open test objects one at a time.
    	 */
    	private TDBTestobject get(TestObject testobject, boolean expand) {
			fLock.lock();
			
			try {
				return createTestObject(testobject, expand);
			}
			finally {
				fLock.unlock();
			}
    	}
		
		/**
		 * Opens the function for the test object in the interface database and wraps it. A null
		 * test object throws IllegalArgumentException; a null function or any error while opening
		 * is traced and rethrown as a RuntimeException with a fixed message.
		 */
		private TDBTestobjectImpl createTestObject(TestObject testobject, boolean expand) {
			if (testobject == null) {
				throw new IllegalArgumentException("null testobject parameter passed");
			}
			
			IDBFunction idb_function = null;
			
			try {
				idb_function = IDBDatabaseFactory.getInstance().openTestObject(testobject);				
				if (idb_function == null) {
					FileUtilities.trace(String.format("IDB: Failed to load test object `%s`\n", testobject.getName()));
					throw new RuntimeException("failed to to load test object");
				}
			}
			catch (Exception e) {
				FileUtilities.trace(String.format("IDB: Failed to load test object `%s`\n", testobject.getName()));
				throw new RuntimeException("failed to to load test object");
			}
			
			return new TDBTestobjectImpl(testobject, idb_function, expand);
		}
		
		/**
		 * Looks up any test item by the id of its owning test object. A reference whose object has
		 * been collected is removed and null is returned; the lookup holds both the instance
		 * monitor and fLock while doing so.
		 */
		private synchronized TDBTestobjectImpl getTestObjectFromCache(Object object) {
			if (object instanceof TestItem<?>) {
				Long key = ((TestItem<?>)object).getTestObject().getId();
				WeakReference<TDBTestobjectImpl> reference = fMap.get(key); 
				if (reference != null) {
					fLock.lock();
					try {
						TDBTestobjectImpl testobject;
						
						if ((testobject = reference.get()) != null) {
							return testobject;
						}
						
						fMap.remove(key);						
					}
					finally {
						fLock.unlock();
					}
				}
			}
			
			return null;
		}
    }
    
	// ----- TDBFactoryImpl: TDBTestObjectCacheForTestRun -------------------------------------------
    
    private static class TDBTestObjectCacheForTestRun implements EventListener {
    	/**
    	 * Entry limit: adding a fifth run evicts the run inserted first, because the map keeps
    	 * insertion order.
    	 */
    	private static final int MAX_TESTOBJECT_COUNT = 4;
    	private final Map<TestRun, TDBTestobject> cache = new LinkedHashMap<TestRun, TDBTestobject>() {
            @Override
            protected boolean removeEldestEntry(Entry<TestRun, TDBTestobject> eldest) {
            	return size() > MAX_TESTOBJECT_COUNT;
            }
    	};

		/**
		 * Registers with the event service at construction, so evaluation events can drop entries.
		 */
		public TDBTestObjectCacheForTestRun() {
			EventService eventService = Services.require(EventService.class);
			eventService.addListener(this);
		}
    	
    	/**
    	 * Lookup and insertion happen under the map's monitor, so two threads asking for the same
    	 * run get the same object.
    	 */
    	public TDBTestobject get(TestRun testRun) {
    		synchronized (cache) {
				TDBTestobject result = cache.get(testRun);

    			if (result == null) {
    				result = new TDBTestobjectXMLImpl(testRun);
    				cache.put(testRun, result);
    			}
    			
    			return result;
    		}
    	}

		@Override
		public void handleEvent(Event event) {
			// When a test object is evaluated, the entry for its active run is removed, so the
			// next get for that run builds a new object.
			if (event.getSource() instanceof TestObject && event.getType() == TessyEvent.EVALUATED) {
				synchronized (cache) {
					TestRun testrun = ((TestObject)event.getSource()).getActiveTestRun();
					cache.remove(testrun);					
				}
			}
		}
    }	 
    
	// ----- TDBFactoryImpl: TDBUnionComponentValueImpl ---------------------------------------------
	
	private static class TDBUnionComponentValueImpl extends TDBDefaultValue implements TDBUnionComponentValue {
		 /**
		  * Transient, so a deserialized value has no component and keeps only the index.
		  */
		 private final transient TDBInterfaceObject fComponent;
		 /**
		  * Position of the component in the union's component list, as found by
		  * createUnionComponentValue.
		  */
		 private final int fIndex;
		 
		 TDBUnionComponentValueImpl(TDBInterfaceObject tdb_component, int index) {
			 fComponent = tdb_component;
			 fIndex = index;
		 }
		 
		 @Override
		public TDBInterfaceObject getComponent() {
			return fComponent;
		}
		
		@Override
		public int getComponentIndex() {
			return fIndex;
		}
	}
	
	// ----- TDBFactoryImpl: History ----------------------------------------------------------------

	public TDBHistory getHistory() {
		return fHistory;
	}
	
	public TDBTestobjectHistory getHistory(TestObject testObject) {
		return fHistory.getHistory(testObject);
	}
	
	// ------ TDBValueConverter ---------------------------------------------------------------------
	
	static class TDBValueConverter {
		
		/**
		 * Normalizes a literal for an integer or real interface object, and real types go to
		 * native precision formatting. Integer types get bounds and a bit width, and a positive
		 * interface size overrides both: INT16 with size 12 gives -2048..2047 and width 12. Hex
		 * and binary literals are masked or padded to the width, and decimal literals are clamped
		 * to the bounds. The output follows the object's data format, or the literal's own form
		 * when no format is set; unhandled types keep their text.
		 */
		public String checkValue(TDEASTNodeType node_type, IFObject if_object, int float_presicion, int double_precision, String value) {
			String result = value;
			boolean is_bin = TDEASTNodeType.BIN_VALUE == node_type;
			boolean is_hex = TDEASTNodeType.HEX_VALUE == node_type;

			IFType if_type = if_object.getType();
			IFDataFormat if_format = if_object.getDataFormat();
			int if_size = if_object.getSize();

			List<Integer> any_bits = null;
			
			if (if_type.isReal()) {
				return toFloatString(float_presicion, double_precision, if_type, value);
			}
			
			if (if_type.isInteger()) {
				BigInteger integer_value = null;
				BigInteger max_integer = null;
				BigInteger min_integer = null;
				// Width in bits; it stays -1 only for types that return early.
				int size = -1;
				
				switch(if_type) {
					case CHAR:
					case INT8:
						if (if_size > 0) {
							min_integer = getMinSignedValue(if_size);
							max_integer = getMaxSignedValue(if_size);
							// A positive interface size replaces the type's bounds, and the width
							// never exceeds the type's nominal width.
							size = Math.min(8, if_size);
						}
						else {
							min_integer = TDBBigIntegerHelper.MIN_INT8;
							max_integer = TDBBigIntegerHelper.MAX_INT8;
							size = 8;
						}
						break;
					case UINT8:
						min_integer = BigInteger.ZERO;
						if (if_size > 0) {
							max_integer = getMaxUnsignedValue(if_size);
							size = Math.min(8, if_size);
						}
						else {
							max_integer = TDBBigIntegerHelper.MAX_UINT8;
							size = 8;
						}
						break;
					case INT16:
						if (if_size > 0) {
							min_integer = getMinSignedValue(if_size);
							max_integer = getMaxSignedValue(if_size);
							size = Math.min(16, if_size);
						}
						else {
							min_integer = TDBBigIntegerHelper.MIN_INT16;
							max_integer = TDBBigIntegerHelper.MAX_INT16;
							size = 16;
						}
						break;
					case UINT16:
					case WCHAR:
					case BIT_WORD:
						min_integer = BigInteger.ZERO;
						if (if_size > 0) {	
							max_integer = getMaxUnsignedValue(if_size);							
							size = Math.min(16, if_size);
						}
						else {	
							max_integer = TDBBigIntegerHelper.MAX_UINT16;							
							size = 16;
						}
						break;	
					case INT24:
						if (if_size > 0) {
							min_integer = getMinSignedValue(if_size);
							max_integer = getMaxSignedValue(if_size);
							size = Math.min(24, if_size);
						}
						else {
							min_integer = TDBBigIntegerHelper.MIN_INT24;
							max_integer = TDBBigIntegerHelper.MAX_INT24;
							size = 24;
						}
						break;
					case UINT24:
						min_integer = BigInteger.ZERO;
						if (if_size > 0) {
							max_integer = getMaxUnsignedValue(if_size);
							size = Math.min(24, if_size);
						}
						else {
							max_integer = TDBBigIntegerHelper.MAX_UINT24;
							size = 24;
						}
						break;
					case INT32: 
						if (if_size > 0) {
							min_integer = getMinSignedValue(if_size);
							max_integer = getMaxSignedValue(if_size);
							size = Math.min(32, if_size);
						}
						else {
							min_integer = TDBBigIntegerHelper.MIN_INT32;
							max_integer = TDBBigIntegerHelper.MAX_INT32;
							size = 32;
						}
						break;
					case UINT32:
						min_integer = BigInteger.ZERO;
						if (if_size > 0) {							
							max_integer = getMaxUnsignedValue(if_size);
							size = Math.min(32, if_size);
						}
						else {							
							max_integer = TDBBigIntegerHelper.MAX_UINT32;
							size = 32;
						}						
						break;
					case INT40:
						if (if_size > 0) {
							min_integer = getMinSignedValue(if_size);
							max_integer = getMaxSignedValue(if_size);
							size = Math.min(40, if_size);
						}
						else {
							min_integer = TDBBigIntegerHelper.MIN_INT40;
							max_integer = TDBBigIntegerHelper.MAX_INT40;
							size = 40;
						}
						break;	
					case UINT40:
						min_integer = BigInteger.ZERO;
						if (if_size > 0) {							
							max_integer = getMaxUnsignedValue(if_size);
							size = Math.min(40, if_size);
						}
						else {	
							max_integer = TDBBigIntegerHelper.MAX_UINT40;							
							size = 40;
						}
						break;
					case INT64:
						if (if_size > 0) {
							min_integer = getMinSignedValue(if_size);
							max_integer = getMaxSignedValue(if_size);
							size = Math.min(64, if_size);
						}
						else {
							min_integer = TDBBigIntegerHelper.MIN_INT64;
							max_integer = TDBBigIntegerHelper.MAX_INT64;
							size = 64;
						}
						break;
					case UINT64:
						min_integer = BigInteger.ZERO;
						if (if_size > 0) {
							max_integer = getMaxUnsignedValue(if_size);
							size = Math.min(64, if_size);
						}
						else {							
							max_integer = TDBBigIntegerHelper.MAX_UINT64;							
							size = 64;
						}						
						break;
					// Boolean and bit accept only 0 and 1, in one bit.
					case BOOLEAN:
					case BIT:
						min_integer = BigInteger.ZERO;
						max_integer = BigInteger.ONE;
						size = 1;						
						break;
					default:
						return value;
				}
				
				try {
					if (is_bin) {
						int index;
						
						// Everything up to and including the first 'b' is dropped, so "0b1010"
						// becomes "1010".
						if (-1 != (index = value.indexOf('b'))) {
							value = value.substring(index + 1);
						}
						
						// With binary or no format, the bits are returned padded or cut to the
						// width, without a range check: "1010" at width 8 gives "0b00001010".
						if (IFDataFormat.BINARY == if_format || isNoneFormat(if_format)) {
							return fixValueString(value, "0b", size);
						}
						
						value = fixValueString(value, "", size);
						// X digits mark "any" bits. Their positions are recorded from the least
						// significant end (1 for X, 0 otherwise), and they count as 0 in the
						// parsed value.
						if (-1 != value.toUpperCase().indexOf('X')) {
							any_bits = new ArrayList<>();
							
							for (int i = value.length() - 1; i >= 0; i--) {
								char c = value.charAt(i);
								if ('x' == c || 'X' == c) {
									any_bits.add(1);
								}
								else {
									any_bits.add(0);
								}
							}
						}
						
						integer_value = new BigInteger(value.replace('X', '0').replace('x', '0'), 2);
					}
					else if (is_hex) {
						int index;

						// The prefix up to the x is dropped, and the value is masked to the width:
						// "0x1FF" at width 8 gives 0xFF, shown as "0xFF" with (8+3)/4 = 2 digits
						// for hex or no format.
						if (-1 != (index = value.indexOf('x')) || -1 != (index = value.indexOf('X'))) {
							value = value.substring(index + 1);
						}
						
						integer_value = new BigInteger(value, 16);
						integer_value = integer_value.and(getMaxUnsignedValue(size));
						
						if (IFDataFormat.HEXADECIMAL == if_format || isNoneFormat(if_format)) {
							return fixValueString(integer_value.toString(16), "0x", getHexLength(size));
						}
					}
					else {
						integer_value = new BigInteger(value);
						
						// Decimal literals are clamped, so 300 for INT8 with default bounds
						// becomes 127.
						if (integer_value.compareTo(max_integer) > 0) {
							integer_value = max_integer;
						}
						else if (integer_value.compareTo(min_integer) < 0) {
							integer_value = min_integer;
						}
                        if ((if_format == IFDataFormat.BINARY || if_format == IFDataFormat.HEXADECIMAL) &&
                        	integer_value.compareTo(BigInteger.ZERO) < 0) 
                        {
                        	// For binary or hex display, a negative value becomes its two's
                        	// complement at the width: -1 at width 8 gives -1 + 255 + 1 = 255.
                        	integer_value = integer_value.add(getMaxUnsignedValue(size)).add(BigInteger.ONE);
                        }
					}
				}
				catch (NumberFormatException nfe) {
					throw new RuntimeException(String.format("Failed to convert `%s` into a numeric value; %s", value, nfe.getMessage()));
				}
				
				if (integer_value != null && min_integer != null && max_integer != null) {
					// Operator precedence groups this as (binary literal and no format) or binary
					// format; the hex test below is grouped the same way.
					if (is_bin && isNoneFormat(if_format) || IFDataFormat.BINARY == if_format) {
						result = toBinaryString(if_type, size, integer_value.longValue(), any_bits);
						return result;
					}
					
					if (is_hex && isNoneFormat(if_format) || IFDataFormat.HEXADECIMAL == if_format) {
						result = toHexString(if_type, getHexLength(size), integer_value.longValue());
						return result;						
					}					
					
					// A hex or binary literal shown in any other format wraps values above the
					// maximum into the negative range. INT8 with 0xFF gives an overflow of 255 -
					// 127 = 128, then 128 + (-128) - 1 = -1.
					if (is_bin || is_hex) {
						BigInteger overflow = integer_value.subtract(max_integer);
						
						if (overflow.compareTo(BigInteger.ZERO) > 0) {
							integer_value = overflow.add(min_integer).subtract(BigInteger.ONE);
						}
					}					
					
					result = integer_value.toString();
				}
			}			

			return result;
		}
		
		/**
		 * Returns 2^(size-1) - 1 by growing a run of ones from 1, so size 8 gives 127. For size 2
		 * or less, the loop does not run and the result is 1.
		 */
		private BigInteger getMaxSignedValue(int size) {
			BigInteger result = new BigInteger("1");
			
			for (int i = 1; i < size - 1; i++) {
				result = result.shiftLeft(1);
				result = result.or(BigInteger.ONE);
			}
			
			return result;
		}
		
		/**
		 * Returns -2^(size-1); size 8 gives -128.
		 */
		private BigInteger getMinSignedValue(int size) {
			BigInteger result = new BigInteger("1");
			
			for (int i = 1; i < size; i++) {
				result = result.shiftLeft(1);
			}
			
			return result.negate();
		}
		
		/**
		 * Returns 2^size - 1; size 8 gives 255, and size 1 or less gives 1.
		 */
		private BigInteger getMaxUnsignedValue(int size) {
			BigInteger result = new BigInteger("1");

			for (int i = 1; i < size; i++) {
				result = result.shiftLeft(1);
				result = result.or(BigInteger.ONE);
			}		

			return result;
		}
		
		/**
		 * FLOAT32 uses the float precision and a float value; every other real type uses the
		 * double precision and a double. Formatting runs through the singleton's native method,
		 * and any Throwable from it, including a link error, is wrapped together with the value.
		 */
		private String toFloatString(int float_precision, int double_precision, IFType if_type, String value) {
			try {
				if (IFType.FLOAT32 == if_type) {
					return TDBFactoryImpl.getInstance().applyFloatPrecision(float_precision, (new BigDecimal(value)).floatValue());				
				}
				else {
					return TDBFactoryImpl.getInstance().applyFloatPrecision(double_precision, (new BigDecimal(value)).doubleValue());	
				}
			}
			catch (Throwable t) {
				throw new RuntimeException(String.format("Failed to apply floating point precision on '%s'; %s", value, FileUtilities.getMessage(t)));
			}
		}
		
		/**
		 * Long.toBinaryString gives 64 digits for negative values, which fixValueString cuts to
		 * the width. With any bits, X is written back from the right end: "1X0X" at width 4 parses
		 * to 8, prints as "0b1000" and becomes "0b1X0X".
		 */
		private String toBinaryString(IFType if_type, int size, long value, List<Integer> any_bits) {
			String result = Long.toBinaryString(value);
			
			if (any_bits != null && !any_bits.isEmpty()) {
				char[] bits = fixValueString(result, "0b", size).toCharArray();
				int i = 0;
				int j = bits.length - 1;
				int length = any_bits.size();
				
				while(i < length) {
					if (any_bits.get(i) == 1) {
						bits[j] = 'X';
					}
					
					i++;
					j--;
				}
				
				return new String(bits);
			}
			else {
				return fixValueString(result, "0b", size);
			}
		}
		
		/**
		 * A negative long yields 16 hex digits, which are cut to the requested length; -1 at
		 * length 4 gives "0xFFFF".
		 */
		private String toHexString(IFType if_type, int length, long value) {
			String result = Long.toHexString(value);
			
			return fixValueString(result, "0x", length);
		}
		
		/**
		 * Pads with zeros or keeps only the last size characters, then uppercases and adds the
		 * prefix: "101" with "0b" at size 8 gives "0b00000101". A size of 0 leaves the digits
		 * unchanged, and padding is limited to 64 zeros.
		 */
		private String fixValueString(String value, String prefix, int size) {
			if (size != 0) {
				int length = value.length();
				
				if (length < size) {
					value = String.format("%s%s", "0000000000000000000000000000000000000000000000000000000000000000".substring(0, size - length), value);
				}
				else if (length >= size) {
					value = value.substring(value.length() - size);
				}
			}
			
			return new StringBuilder(prefix).append(value.toUpperCase()).toString();
		}
		
		/**
		 * NONE, STRING and CHAR impose no numeric display, so the literal's own form decides the
		 * output.
		 */
		private static boolean isNoneFormat(IFDataFormat if_format) {
			if (IFDataFormat.NONE == if_format || IFDataFormat.STRING == if_format || IFDataFormat.CHAR == if_format) {
				return true;
			}
			
			return false;
		}	
		
		/**
		 * Rounds bits up to whole hex digits: 8 gives 2, 12 gives 3 and 1 gives 1.
		 */
		private static int getHexLength(int size) {
			return (size + 3)/4;
		}
	}
		
	// ------ Native Routines -----------------------------------------------------------------------
	
	static {
		// Loads the native library when the class initializes. A failure is only printed, so the
		// class still loads and only the native precision methods below are affected.
		try {
			System.loadLibrary("jtessy-mingw");
		}
		catch (Throwable t){
			System.out.println(t);
		}
	}
	
	/**
	 * Formats the value with the given precision in native code; toFloatString is the only caller
	 * in this class.
	 */
	private native String applyFloatPrecision(int precision, double value);
	private native String applyFloatPrecision(int precision, float value);
}
