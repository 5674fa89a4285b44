package com.obbebex.tessy.impex;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.impex.api.ImpExImportHandler;
import com.obbebex.tessy.impex.api.ImportTDBValue;
import com.obbebex.tessy.impex.api.ImportTestCase;
import com.obbebex.tessy.impex.api.ImportTestStep;
import com.obbebex.tessy.impex.excel.ExcelImportAdapter;
import com.obbebex.tessy.impex.impl.ImportObjectFactory;
import com.obbebex.tessy.impex.modellothek.ImportInterfacePreparer;
import com.obbebex.tessy.impex.modellothek.ModellothekImportHandler;
import com.obbebex.tessy.impex.txt.TextImportAdapter;
import com.obbebex.tessy.impex.yaml.YAMLImportAdapter;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBVariable;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Master class for import
 * 
 */
public class Importer extends ImpExBase {

	/**
	 * Running count of saved test steps, reset to zero by each init(File, IServletProgress) call
	 * and shown as "#n" progress messages.
	 */
	private int fCurrent;
	private ImpExImportHandler fHandler;// helper to do the real import from a certain file
	private File fFile;// actual file to import from
	private boolean fUseRawImport;// raw import or database import?
	private Set<String> fUsedInputs;// list of used input objects
	private Set<String> fUsedOutputs;// list of used output objects
	private Set<TDBVariable> fUsedInputVariables; // references to all used input TDBVariables
	private Set<TDBVariable> fUsedOutputVariabes; // references to all used output TDBVariables
	private boolean fInterfaceHasPointer;// interface contains pointers
	private boolean fVerbose;
	private final EventService fEventService = Services.require(EventService.class);

	/**
	 * Initialize the importer
	 * @param file
	 *            File to import
	 * @param progress
	 *            IServletProgress for progress
	 * @throws Exception
	 *             Any error that occurs during init.
	 */
	private void init(File file, IServletProgress progress) throws Exception {
		ImpExBase.Format format = null;
		fCurrent = 0;

		// get the file and it's location
		fFile = file;

		// get the file extension and it's importer
		String file_name = file.getAbsolutePath().toLowerCase();
		// The path is lower-cased first, so ".XLSX" and ".xlsx" both select the Excel format.
		if (file_name.endsWith(".xls")
				|| file_name.endsWith(".xlsx")) {
			format = Format.XLS;
		} else if (file_name.endsWith(".yml") || file_name.endsWith(".yaml")) {
			format = Format.YAML;
		} else if (file_name.endsWith(".csv")) {
			format = Format.CSV;
		} else if (file_name.endsWith(".txt")) {
			format = Format.TXT;
		}

		// Files with any other extension fail here, before a handler is created.
		if (format == null) {
			throw new RuntimeException(String.format("Unknown import file format: '%s'", file.getAbsolutePath().toString()));
		}

		// get the import handler
		switch (format) {
		case XLS:
			// Excel, YAML, CSV and TXT files all go through the same ImportHandler; only the
			// adapter that reads the file differs.
			final ExcelImportAdapter adpater = new ExcelImportAdapter(fFile.getAbsolutePath(), fVerbose);
			fHandler = new ImportHandler(this, adpater, progress, fVerbose);
			break;
		case XML:
			fHandler = new ModellothekImportHandler(this, fFile);
			break;
		case YAML:
			final YAMLImportAdapter yamlAdapter = new YAMLImportAdapter(fFile.getAbsolutePath(), fVerbose);
			fHandler = new ImportHandler(this, yamlAdapter, progress, fVerbose);
			break;
		case CSV:
			// CSV and TXT share TextImportAdapter and differ only in the separator: a comma here,
			// a tab for TXT.
			final TextImportAdapter csv_adapter = new TextImportAdapter(fFile.getAbsolutePath(), ",", fVerbose);
			fHandler = new ImportHandler(this, csv_adapter, progress, fVerbose);
			break;
		case TXT:
			final TextImportAdapter txt_adapter = new TextImportAdapter(fFile.getAbsolutePath(), "\t", fVerbose);
			fHandler = new ImportHandler(this, txt_adapter, progress, fVerbose);
			break;
		}

		// init list of used variables (inputs and outputs)
		fUsedInputVariables = new HashSet<TDBVariable>();
		// Used names are resolved to variables with IN or OUT passing; names with no match in the
		// test object are skipped silently.
		fUsedOutputVariabes = new HashSet<TDBVariable>();
		TDBInterfaceObject tdb_object;
		// fUsedInputs and fUsedOutputs are filled by prepare(), so prepare() must run before this
		// method.
		for (String i : fUsedInputs) {
			tdb_object = fTDBTestObject.find(i, IFPass.IN);
			if (tdb_object != null) {
				fUsedInputVariables.add(tdb_object.getVariable());
			}
		}
		for (String i : fUsedOutputs) {
			tdb_object = fTDBTestObject.find(i, IFPass.OUT);
			if (tdb_object != null) {
				fUsedOutputVariabes.add(tdb_object.getVariable());
			}
		}
	}

	/**
	 * Prepare import, analyze file to import
	 * @param input_filen
	 *            File to be imported
	 */
	private void prepare(File input_filen) {
		// Prepare data from excel, Modellothek, or other import
		ImportInterfacePreparer preparer = new ImportInterfacePreparer(this, input_filen);
		// These sets are read later by init(File, IServletProgress) to resolve the used variables.
		fUsedInputs = preparer.getUsedInputs();
		fUsedOutputs = preparer.getUsedOutputs();
	}

	/* ************************************************************************** *
	 * ******************** public methods **************************************** *
	 * ************************************************************************** */

	/**
	 * Construct the importer.
	 * @param reset_testobject
	 *            Reset test object before import
	 * @param update_passing
	 *            Update passing of modules
	 * @param define_objects
	 *             Define external objects?
	 * @param isVerbose
	 *             enables various detailed logging output
	 */
	public Importer(boolean reset_testobject, boolean update_passing, boolean define_objects, boolean isVerbose) {
		super();
		// Appending is the opposite of a reset: with reset_testobject true, existing test cases
		// are cleared before the import.
		fAppendTestCases = !reset_testobject;
		fUpdatePassing = update_passing;
		fDefineObjects = define_objects;
		fVerbose = isVerbose;
	}
	
	/**
	 * Do the import.
	 * @param testobject
	 *            Testobject
	 * @param import_file
	 *            File to import
	 * @param progress
	 *            IServletProgress callback to show progess
	 */
	public void doImport(TestObject testobject, File import_file, IServletProgress progress) {
		final Long now = System.currentTimeMillis();
		try {
			// The test object stays locked until the finally block, which unlocks it whether the
			// import succeeds or fails.
			testobject.lock();
			
			// reset testobject?
			if (fAppendTestCases == false) {
				// The reset happens before the bulk operation starts, so it is not part of that
				// transaction.
				testobject.reset();
			}
			
			//start transaction for everything that happens after this point
			PersistenceHelper.getInstance().startBulkOperation();
			
			// init internal members
			init(testobject);			
			// prepare data structures for import from the current test object and it's functions
			connect();
			
			// prepare import
			prepare(import_file);
			// set up specific import handler for current import file
			init(import_file, progress);
			// and finally do the import
			if (fHandler != null) importFile();
			
			// Runs only on success; errors return early from the catch block.
			FileUtilities.trace("\nImport needed %d millis\n\n", Long.valueOf(System.currentTimeMillis() - now));
		} catch (Throwable t) {
			// An aborted import has already reported its own reason, so a follow-up exception is
			// not recorded over it.
			if (progress.isAborted() == false) {
				progress.setException(t);
			}
			// The exception is handed to progress and not rethrown; callers must check progress
			// for failures.
			return;
		} finally {
			// fTDBTestObject may be null if init(testobject) failed before setting it.
			if (fTDBTestObject !=  null) {
				 fTDBTestObject.getConverter().setCloseLogfile(true);
			}
			disconnect();
			// The bulk operation stops after the unlock, in every outcome.
			testobject.unlock();
			
			//end transaction for everything that happened before this point
			PersistenceHelper.getInstance().stopBulkOperation();
		
			// if importer was abborted/canceled, we should remove all traces of the import from the database.
			if (progress.isAborted() && fAppendTestCases == false) {
				// After an abort of a reset import the test object is cleared again. Any error from this reset is
				// swallowed so that listeners are still notified below.
				try {
					testobject.reset();
				} catch (Throwable t) {}
			}
			//tell listeners that the test object has changed, so that they may reload it
			fEventService.fireEvent(testobject, TessyEvent.INVALIDATE);
		}
	}

	/**
	 * import data from specified file
	 */
	private void importFile() {
		// Each connect() here is paired with disconnect() in the finally block.
		TestDatabase database = (TestDatabase) connect(); 
		try {
			if (fUseRawImport) {
				// The temporary file path is built from the TESSY_TESTAREA environment variable
				// with Windows-style separators.
				String tmp_file = System.getenv("TESSY_TESTAREA") + "\\tmp\\import.dat";
				database.startImportTransaction(tmp_file);
			}

			// import data depending on the current import handler
			fHandler.importData();
			
			// The raw transaction is committed only after the handler has imported all data.
			if (fUseRawImport) {
				database.commitImportTransaction();
			}
			// The test object and module are saved before the passing update and info writing,
			// which rely on the imported state.
			fTestObject.save();
			fModule.save();
			
			// update function passing direction from interface info we gathered
			updatePassdirection();

			// write import information for later retrieval
			writeInfo("import");

			// write the statemachine
			fHandler.writeRunnables(new File(fTestObject.getDatabaseFolder(), "statemachine.xml"));
		
			//if during import a pointer was encountered, warn the user
			if (fInterfaceHasPointer) {
				// fInterfaceHasPointer is set by PrepareInputsVisitor when it meets a pointer
				// during saving.
				sendMessage("\n\n" +
						"***************************    WARNING    ***************************\n\n" +
						"The test object interface contains pointer with passing direction in.\n\n" +
						"Importing test data for pointers is not implemented and your test may\n" +
						"crash if a pointer is dereferenced during execution!\n\n");
			}
		}
		catch (Exception e) {
			// Checked exceptions are wrapped so that doImport's catch block reports them through
			// progress.
			throw new RuntimeException(e);
		}
		finally {
			disconnect();
		}
	}

	/**
	 * Abort import process
	 * @param message
	 *            Reason to abort
	 */
	public void abortImport(String message) {
		// Which rollback runs depends on the reset flag given to the constructor.
		if (fAppendTestCases) {
			abortAppendImport();
		} else {
			abortResetImport();
		}
		abort(null, message);
	}

	/**
	 * Abort an import that was started with 'append' enabled. Nothing is rolled back.
	 */
	private void abortAppendImport() {
	}

	/**
	 * Abort an import that was started with 'reset' specified by deleting the test object from the database.
	 */
	private void abortResetImport() {
		// Only imports that reset the test object delete it again; imports that append keep
		// everything already written.
		TestDatabase database = (TestDatabase) connect();
		try{
			database.deleteTestobject(fTestObject.getId());
			database.commit();
		} finally {
			disconnect();
		}
		
	}

	/**
	 * Save single test case
	 * @param testcase
	 *            Testcase
	 */
	@Override
	public void saveTestCase(ImportTestCase testcase) {
		// Bits are OR-ed over all steps, so a single step with a non-zero mask marks the whole
		// test case.
		long state_mask = 0;
		for (ImportTestStep i : testcase.getTestSteps()) {
			state_mask |= saveImportTestStep(i);
			// fCurrent counts steps across all test cases of this import, not per test case.
			sendMessage(String.format("#%d", Integer.valueOf(++fCurrent)));
		}
		if (0 != state_mask) {
			testcase.getTestCase().setTestDataState(TestDataState.TESTDATA,
					TestDataState.EXECUTEABLE);
		}
	}

	/**
	 * Computes tessy state flags but only if no input values are missing
	 * 
	 * @return long
	 *         mask
	 */
	private long getStateMask() {
		long result;
		StateComputionVisitor visitor;

		result = 0;
		// The visitor keeps its mask across inputs, so one incomplete input clears the result for
		// good.
		visitor = new StateComputionVisitor(DataType.Input);
		Collection<? extends TDBObject> tdb_object_list;
		// With no inputs, or a null list, the result is 0.
		if ((tdb_object_list = fTDBTestObject.getInputs()) != null) {
			for (TDBObject i : tdb_object_list) {
				i.accept(visitor);
				result = visitor.getStateMask();
				// A zero mask cannot become non-zero again, so the loop stops early.
				if (0 == result) break;
			}
		}
		return result;
	}

	/**
	 * Update passing direction of all testobject's modules
	 */
	@Override
	public void updatePassdirection() {
		// This runs at most once per importer, because the flag is cleared right after the check.
		if (fUpdatePassing == false) {
			return;
		}
		
		fUpdatePassing = false;
		if (fInterfaceObjects != null) {
			for (Map.Entry<IFObject, IFPass> i : fInterfaceObjects.entrySet()) {
				// Union objects keep their passing direction unchanged.
				if (i.getKey().getType() != IFType.UNION) {
					i.getKey().updatePassing(i.getValue());
				}
			}
		}
		
		// Do we have to define objects?
		if (fDefineObjects) {
			defineObjects();
		}

		// save interface
		try {
			// A null function name is passed when no IDB function is set.
			IDBDatabaseFactory.getInstance().commitDatabase(fModule, fIDBFunction == null ? null : fIDBFunction.getName());
		} catch (Exception e) {
			e.printStackTrace();
			// A failed save is reported through abort() and is not rethrown.
			abort(e, "Error saving interface; " + e.getMessage());
		}
	}

	/**
	 * Defines all objects that should be defined
	 */
	private void defineObjects() {
		for (IDBFunction i : super.fIDBDatabase.getExternalFunctions()) {
			// Only non-stub external functions switch to normal module usage; stubs keep their
			// usage.
			if (false == i.getModuleStubUsage().isStub()) {
				i.setModuleStubUsage(IFStubUsage.NORMAL_MOD);
			}
		}
		for (IFObject i : super.fIDBDatabase.getExternals()) {
			i.setShouldDefine(true);
		}
	}

	/* ************************************************************************** *
	 * ******************** Helper methods **************************************** *
	 * ************************************************************************** */

	/**
	 * Do an incremental test case save
	 * @param teststep
	 *            Teststep to save
	 * @return Returns status of testcase, when it is executeable or with testdata
	 */
	private long saveImportTestStep(ImportTestStep teststep) {
		// The database is locked for the whole step and unlocked in the finally block, even on
		// failure.
		TestDatabase database = (TestDatabase) connect();
		try {
			TestStep ite_teststep = teststep.getTestStep();	
			long user_code_mask = 0;
			String prolog = teststep.getProlog();
			String epilog = teststep.getEpilog();

			if (prolog != null) {
				user_code_mask = 0;
			}
			if (epilog != null) {
				user_code_mask = 0;
			}
			
			//lock the Database, read/write, until commiting the transaction.
			database.lock();

			// A raw import writes through startImport and commitImport; otherwise an update
			// transaction is used, and the step is inserted first if missing.
			if (fUseRawImport) {
				database.startImport(ite_teststep);
			} else {
				database.startUpdateTransaction(ite_teststep, false);
				if (!database.exists((TestItem) ite_teststep)) {
					database.insert((TestItem) ite_teststep);
				}
			}

			// reset the test object ID in order to get a new ID when the object is saved
			fTDBTestObject.resetId();

			// first, we prepare the inputs
			PrepareInputsVisitor inputs_visitor = new PrepareInputsVisitor();
			PrepareSaveVisitor save_visitor = new PrepareSaveVisitor(teststep);
			// Every input is first reset to default values, then overwritten with the step's
			// values only if the variable is in use.
			for (TDBInterfaceObject i : fInputInterfaceVariables) {
				doTrace(i);
				i.accept(inputs_visitor);
				if (fVariables.contains(i)) {
					i.accept(save_visitor);
				}
				// Input data is saved for every input, used or not.
				i.getVariable().saveData(fTDBTestObject, 0);
			}

			// then, we prepare the outputs
			try {
				// Every output is saved each step. Both branches act the same way, so unused
				// outputs are also saved with their ignore or default values.
				for (TDBInterfaceObject i : fOutputInterfaceVariables) {
					doTrace(i);
					if (fVariables.contains(i)) {
						// prepare, we only need to prepare outputs for variables that are currently in use
						i.accept(save_visitor);
						i.getVariable().saveData(fTDBTestObject, 0);
					} else if (fOutputInterfaceVariables.contains(i)) {
						// prepare outputs for all other variables, so that all outputs of a test step are always prepared
						i.accept(save_visitor);
						i.getVariable().saveData(fTDBTestObject, 0);
					}
				}
			}
			catch(Throwable t) {
				// Output errors are printed and skipped, so the step is still committed with the
				// inputs already saved.
				t.printStackTrace();
			}

			if(fUseRawImport) {
				database.commitImport();
			}
			else {
				database.commitUpdateTransaction();
				database.commit();
			}
			long 
			state_mask = getStateMask();
			state_mask |= user_code_mask;
			//write the updated TestDataState into the test step
			if (0 != state_mask){
				// The step's data state is only set when the mask is non-zero; otherwise the
				// existing state stays.
				ite_teststep.setTestDataState(TestDataState.TESTDATA, TestDataState.EXECUTEABLE);
			}
			return state_mask;
		} finally {
			//unlock the database locked above
			database.unlock();
			disconnect();
		}
	}

	private void doTrace(TDBInterfaceObject tdb_interface_object) {
	}

	/* **************************************************************************** *
	 * ******************** Helper classes **************************************** *
	 * **************************************************************************** */

	/**
	 * Prepare variables for TONS
	 * 
	 */
	private class PrepareInputsVisitor implements TDBNodeVisitor {
		/**
		 * Only pointers, scalars and enums are reset to defaults; any other node returns true so
		 * that its children are visited.
		 */
		@Override
		public boolean visit(TDBObject object) {
			if (!(object instanceof TDBPointer || object instanceof TDBScalar || object instanceof TDBEnum)) {
				return true;
			}
			TDBInterfaceObject tdb_interface_object;
			IFObject if_object;

			tdb_interface_object = (TDBInterfaceObject) object;
			if_object = tdb_interface_object.getInterfaceObject();

			// first, reset all pointer values in order to avoid dangling pointers
			if (object instanceof TDBPointer) {
				((TDBPointer)object).setPointerTarget(null, null);
			}
			// Inputs start as "none" and expected values as "ignore", so cells left empty in the
			// file keep those defaults.
			if (if_object != null) {
				// set initial values
				DataType data_type = tdb_interface_object.getDataType();
				if (DataType.Input == data_type) {
					tdb_interface_object.setValue(ImportObjectFactory.getInstance().createNoneValue());
				} else if (DataType.Expected == data_type) {
					tdb_interface_object.setValue(ImportObjectFactory.getInstance().createIgnoreValue());
				}
			}

			// remember that the interface contains a pointer, so a warning can be issued
			if (object instanceof TDBPointer) {
				if (fInterfaceHasPointer == false) {
					fInterfaceHasPointer = true;
				}
			}
			// Leaf nodes have no children to visit.
			return false;
		}
	}

	/**
	 * Copies the values of the current import step into the test object's interface variables.
	 */
	private class PrepareSaveVisitor implements TDBNodeVisitor {
		private boolean fIgnoreAbsValues;// ignore *abs cycle values
		/**
		 * The map key is the interface object; for array elements the array type is used as the
		 * key.
		 */
		private final Map<TDBInterfaceObject, TDBValue> fValues;// values of current test step
		private final TDBValue fIgnoreValue;

		PrepareSaveVisitor(ImportTestStep teststep) {
			fValues = teststep.getValues();
			fIgnoreValue = ImportObjectFactory.getInstance().createIgnoreValue();
			fIgnoreAbsValues = teststep.getIgnoreAbsCycleValues();

		}

		@Override
		public boolean visit(TDBObject tdb_object) {

			final TDBInterfaceObject tdb_interface_object;
			if (tdb_object instanceof TDBArrayElement) {
				// Array elements look up their value through their array type, so all elements
				// share one map entry.
				tdb_interface_object = ((TDBArrayElement) tdb_object).getArrayType();
			} else {
				tdb_interface_object = (TDBInterfaceObject) tdb_object;
			}
			final DataType data_type = tdb_interface_object.getDataType();
			final ImportTDBValue tdb_import_value = (ImportTDBValue) fValues.get(tdb_interface_object);
			TDBValue tdb_ignore_value = fIgnoreValue;
			if (tdb_import_value != null) {
				String vector;
				TDBValue tdb_value = tdb_import_value;
				boolean use_value = false;
				// use right vector
				if (DataType.Input == data_type) {
					if ((vector = tdb_import_value.getInputVector()) != null) {
						tdb_value.setInputValue(vector);
						// The value was set from a vector, so the 0x04 flag is set.
						tdb_value.setFlags(0x04);
						use_value = true;
					}
				} else if (DataType.Expected == data_type) {
					if ((vector = tdb_import_value.getOutputVector()) != null) {
						tdb_value.setExpectedValue(vector);
						tdb_value.setFlags(0x04);
						use_value = true;
					}
				}
				// check if we have to ignore the value for teststeps *abs
				if (fIgnoreAbsValues && !use_value) {
					// ignore input values
					if (DataType.Input == data_type) {
						// In *abs steps an input with no vector is skipped and keeps the "none"
						// default set by PrepareInputsVisitor.
						return true;
					} // if
					// abs rule applies to expected
					if (tdb_import_value.isAbsCycleValue()) {
						// An expected *abs cycle value with no vector is replaced by "ignore".
						tdb_value = tdb_ignore_value;
					} // if
				} // if
				// set the value to our test object
				if (tdb_interface_object instanceof TDBPointer) {
					// Pointers take the proxy instead of the value.
					tdb_interface_object.setValue(tdb_import_value.getProxy());
				} else {
					tdb_interface_object.setValue(tdb_value);
				}
				doTrace(tdb_interface_object);
			} else if (DataType.Expected == data_type) {
				// ignore expected if no value exists
				tdb_interface_object.setValue(fIgnoreValue);
			}				
				
			// Always returns true, so child nodes are always visited.
			return true;
		}
	}

	/**
	 * Computes tessy state flags
	 * 
	 */
	private class StateComputionVisitor implements TDBNodeVisitor {

		/**
		 * The mask starts as TESTDATA and drops to 0 as soon as any visited variable is incomplete
		 * for fDataType.
		 */
		private long fStateMask = TestDataState.toLong(TestDataState.TESTDATA);
		private DataType fDataType;

		StateComputionVisitor(DataType data_type) {
			fDataType = data_type;
		}

		long getStateMask() {
			return fStateMask;
		}

		public boolean visit(TDBObject object) {
			// Once the mask is cleared, the rest of the walk is skipped.
			if (0 == fStateMask) { return false; }
			if (object instanceof TDBInterfaceObject) {
				if (!((TDBInterfaceObject) object).getVariable().isComplete(fDataType)) {
					fStateMask = 0;
				}
				// The check is made per variable, so children of an interface object are not
				// visited.
				return false;
			}
			return true;
		}
	}
}
