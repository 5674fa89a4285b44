/*
 * Writes one test object's data into a workbook through the ExportAdapter: general values, test
 * object user code and stubs, per test case and per step properties, prologs and epilogs, stubs
 * and call traces, then a values table. exportData drives everything in a fixed order. While each
 * step's TDB objects are visited, visit() collects their values into per-kind maps keyed by
 * variable name and then by step label. Once all steps are visited, setupValuesTab() turns those
 * maps into two header rows and one row per step. Progress goes to an optional IServletProgress,
 * with step sizes computed in the constructor and again in setupValuesTab.
 */
package com.obbebex.tessy.impex;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.impex.api.ExportAdapter;
import com.obbebex.tessy.impex.api.ImpExExportHandler;
import com.obbebex.tessy.impex.api.ImpExProvider;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBStubCode;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as the TDBNodeVisitor for each step's inputs, outputs and dynamic objects, so accept(this)
 * calls back into visit() below.
 */
public class ExportHandler implements ImpExExportHandler, TDBNodeVisitor {

	private ExportAdapter			fExportAdapter;
	private ImpExProvider			fImpExProvider;
	private TestObject				fTestObject;
	private TDBTestobject						fTDBTestObject;


	/**
	 * Parallel header rows for the values sheet: index 0 is an empty placeholder, and each later
	 * index pairs a variable name with a passing tag starting with "i" or "o".
	 */
	private List<String>									fVariableNames		= new ArrayList<String>();
	private List<String>									fVariablePassings	= new ArrayList<String>();
	/**
	 * Label of the step being visited, such as "tc3.2"; visit() files each value under this key,
	 * so it must be set before saveTestStepValues runs.
	 */
	private String											fCurrentTestStep;
	private List<String>									fTestSteps			= new ArrayList<String>();
	/**
	 * Each kind uses a map from variable name to (step label to value) and a list holding each
	 * name once; setupValuesTab may sort that list.
	 */
	private Map<String, Map<String, String>>				fInputMap			= new HashMap<String, Map<String, String>>();
	private List<String>									fInputList			= new ArrayList<String>();
	private Map<String, Map<String, String>>				fExpectedMap		= new HashMap<String, Map<String, String>>();
	private List<String>									fExpectedList		= new ArrayList<String>();
	private Map<String, Map<String, String>>				fActualMap			= new HashMap<String, Map<String, String>>();
	private List<String>									fActualList			= new ArrayList<String>();



	/**
	 * Position in this list, plus one, is the test case number written to every sheet, not
	 * getTestCaseNumber().
	 */
	private List<TestItem<?>>								fTestCaseList;
	protected IServletProgress			fProgress = null;
	/**
	 * fPercentage is the running progress value; fStep is the amount added per increasePecentage
	 * call; the two fAfter values are fixed checkpoints set in the constructor.
	 */
	private double								fPercentage	= 0;
	private double								fStep		= 0;
	private double								fAfterGeneral;
	private double								fAfterCallTrace;
	private TDBUsercodeProvider				fUsercodeProvider;
	/**
	 * Never changed in the shown code, so the three variable lists are always sorted before the
	 * header is built.
	 */
	private boolean								fsortAlphabetically	= true;


	// Remember variables that use synthetic types - their data types are
	// put into the header of the values sheet
	private Map<String,String> 					fSyntheticVariables = new HashMap<String,String>();


	// =====================================================================
	public ExportHandler(ImpExProvider impexProvider, ExportAdapter adapter, IServletProgress progress)
			throws IOException {
		// =====================================================================
		fImpExProvider = impexProvider;
		fProgress =  progress;
		fTDBTestObject =impexProvider.getTestObject();

		// Reports 0 before fStep is known; without a progress object this and every later progress
		// call does nothing.
		setPercentage(0);

		fExportAdapter = adapter;
		fTestObject = fImpExProvider.getTestObject().getTestObject();
		fUsercodeProvider = TDBFactory.createUsercodeProvider(fTestObject);
		fTestCaseList 	= fTestObject.getTestCaseList();

		// The progress budget is 6 general increments plus 5 per test case. For 2 test cases fStep
		// is 100/16 = 6.25, fAfterGeneral is 37.5, and fAfterCallTrace is 6.25*14 = 87.5.
		int numtc = fTestCaseList.size();
		if ( fProgress!=null ) {
			fStep = 100.0 / (6+numtc*5);
			fAfterGeneral = fStep*(6) ;
			fAfterCallTrace = fStep*(6+numtc*4);
		}
	}

	// =====================================================================
	public void exportData(String fileName) {
		// =====================================================================
		//Do that each time for new export data
		fInputList.clear();
		fExpectedList.clear();
		fActualList.clear();
		fInputMap.clear();
		fExpectedMap.clear();
		fActualMap.clear();
		fTestSteps.clear();

		// This and the five increments below make up the 6 general units counted in the
		// constructor.
		increasePecentage();

		final Module module = fTestObject.getModule();

		fExportAdapter.saveGeneralValue("PDB File",getPDBFile());
		increasePecentage();


		fExportAdapter.saveGeneralValue("Module", module.getName());
		increasePecentage();

		fExportAdapter.saveGeneralValue("Project", module.getProject().getName());
		increasePecentage();

		fExportAdapter.saveGeneralValue("Testobject", fTestObject.getName());
		increasePecentage();

		//Tessy Version
		fExportAdapter.saveGeneralValue("Tessy Version", FileUtilities.getTessyVersion());
		increasePecentage();

		// Formats the current local date as year-month-day.
		Date date = Calendar.getInstance().getTime();
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		fExportAdapter.saveGeneralValue("Export Date", formatter.format(date));
		// Snaps progress to the checkpoint, so rounding in the increments above cannot drift.
		setPercentage(fAfterGeneral);
		// Test object user code and stubs are written before any test case rows, numbered case "0"
		// and step "0".
		saveTestObjectData();

		// Items that are not TestCase objects write nothing but still take one progress increment
		// at the end of the loop.
		for (TestItem<?> object : fTestCaseList) {
			if ( object instanceof TestCase ) {
				final TestCase testcase = (TestCase) object;
				int testcaseNumber = testcase.getTestCaseNumber();
				// A null step writes the test case level properties row, with step number "0".
				addPropertiesEntry(testcase, null);
				increasePecentage();

				addUserCodeEntry(testcase,testcaseNumber,0);
				increasePecentage();

				addStubsEntry(testcase,testcaseNumber,0);
				increasePecentage();

				List<TestStep> list = testcase.getTestStepList();
				for (TestStep step : list) {
					int sttepNumber = step.getTestStepNumber();
					// Uses list position, not the stored number: test case number 7 at index 2
					// with step 3 gives "tc3.3". The label is also queued as a row key for the
					// values sheet.
					fCurrentTestStep = "tc" + getTestCaseOrderNumber(testcaseNumber) + "." + sttepNumber;
					fTestSteps.add(fCurrentTestStep);

					addPropertiesEntry(testcase, step);
					addUserCodeEntry(step, testcaseNumber, sttepNumber);
					addStubsEntry(step,testcaseNumber,sttepNumber);

					addCallTraceEntry(step,testcaseNumber,sttepNumber);
					// Must follow the label assignment above, since visit() stores values under
					// fCurrentTestStep.
					saveTestStepValues(step);

				}
			}
			increasePecentage();

		}
		setPercentage(fAfterCallTrace);
		// Runs only after every step has been visited, because it reads the complete value maps.
		setupValuesTab();

		try {
			fExportAdapter.saveWorkbook(fileName);
		} catch (IOException e) {
			// A failed save is reported through the progress object, or to the provider when
			// there is none. Progress is still set to 100 afterwards.
			if ( fProgress!=null ) {
				fProgress.setErrorMessage("Failed to save the export file");
				fProgress.setException(e);
			} else {
				fImpExProvider.abort(e, "Failed to save the export file");
			}
		}
		// Still reached after a failed save, so progress always ends at 100 when a progress object
		// exists.
		setPercentage(100);
	}

	private String getPDBFile() {
		// Goes three folders above the database folder and names tessy.pdbx there; only the path
		// is built, and nothing checks that the file exists.
		File file = fTestObject.getProject().getDatabaseFolder().getParentFile().getParentFile().getParentFile();
		file  = new File(file,"tessy.pdbx");
		return file.getAbsolutePath();
	}



	// =====================================================================
	private String getTestCaseOrderNumber(TestCase testcase) {
		// =====================================================================
		int nr = fTestCaseList.indexOf(testcase);
		// indexOf returns -1 for an item not in the list, which yields "0".
		return Integer.toString( nr +1);
	}

	// =====================================================================
	private String getTestCaseOrderNumber(int testcase) {
		// =====================================================================

		if ( 0 == testcase ) {
			// Number 0 marks test object level rows and maps to "0" without a search.
			return new String("0");
		}

		// Returns the position of the first TestCase whose number matches.
		for (TestItem<?> object : fTestCaseList) {
			if ( !(object instanceof TestCase ) ) {
				continue;
			}

			TestCase caseObject = (TestCase) object;
			if ( caseObject.getTestCaseNumber() == testcase ) {
				return Integer.toString( fTestCaseList.indexOf(caseObject) +1);
			}
		}

		// An unknown number gives an empty string, not an error.
		return new String("");
	}


	// =====================================================================
	private void saveTestObjectData() {
		// =====================================================================

		final TDBDeclarationsDefinitionsProvider ddProvider =
				TDBFactory.createDeclarationDefinitionsProvider(fTestObject, TDBProvider.Representation.DISPLAY);

		//get usc code definitions
		final String definitions 	= ddProvider.getDefinitions();
		//get usc code declarations
		final String declarations 	= ddProvider.getDeclarations();

		// Test object definitions and declarations go to the user code sheet as labelled values,
		// ahead of the prolog and epilog rows.
		fExportAdapter.saveUserCodeValue("Definition:" , definitions);

		fExportAdapter.saveUserCodeValue("Declaration:" , declarations);

		// Case and step 0 make both number columns "0" for test object rows.
		addUserCodeEntry(fTestObject,0,0);

		//add stub code functions
		addStubsEntry(fTestObject,0,0);
	}

	// =====================================================================
	private void addPropertiesEntry(TestCase testcase,TestStep testStep) {
		// =====================================================================

		final String testcaseNumber = getTestCaseOrderNumber(testcase);

		String repeat = null;
		String stepName = null;
		String stepDescription = null;
		String teststepSpecification = null;
		String teststepComment = null;

		String testcaseName = null;
		String testcaseDescription = null;
		String testcaseSpecification = null;
		String testcaseComment = null;

		if ( testStep!=null ) {
			int repeatCount = testStep.getRepeatCount();
			// A repeat count of 1 is the normal case and is left blank, so it alone does not force
			// a row.
			if ( repeatCount != 1 ) {
				repeat = Integer.toString(repeatCount);
			}
			stepName = testStep.getName();
			stepDescription = testStep.getDescription();
			teststepSpecification = testStep.getSpecification();
			teststepComment = testStep.getComment();
		} else {
			testcaseName = testcase.getName();
			testcaseDescription = testcase.getDescription();
			testcaseSpecification = testcase.getSpecification();
			testcaseComment = testcase.getComment();
		}


		// Row layout: case number, step number (0 for the test case row), repeat, then name,
		// description, specification and comment of the step or the test case.
		List<String> propertiesList = new ArrayList<String>();
		propertiesList.add(testcaseNumber!=null?testcaseNumber:"");
		if ( testStep!=null ) {
			propertiesList.add(Integer.toString(testStep.getTestStepNumber()));
		}
		else {
			propertiesList.add("0");
		}
		propertiesList.add(repeat!=null?repeat:"");

		if ( testStep!=null ) {
			propertiesList.add(stepName!=null?stepName:"");
			propertiesList.add(stepDescription!=null?stepDescription:"");
			propertiesList.add(teststepSpecification!=null?teststepSpecification:"");
			propertiesList.add(teststepComment!=null?teststepComment:"");
		} else {
			propertiesList.add(testcaseName!=null?testcaseName:"");
			propertiesList.add(testcaseDescription!=null?testcaseDescription:"");
			propertiesList.add(testcaseSpecification!=null?testcaseSpecification:"");
			propertiesList.add(testcaseComment!=null?testcaseComment:"");
		}
		// identify if there is something else - exclude these extra numbers first
		int numofentries = propertiesList.size();
		// Starts at index 2 to skip the two numbers. A row is added only if the repeat or one of
		// the four text fields is non-empty; a step with repeat 1 and empty texts writes nothing.
		for ( int i=2 ;i<numofentries; ++i ) {
			if ( !("".equals(propertiesList.get(i))) ) {
				fExportAdapter.addPropertiesRow(propertiesList);
				break;
			}
		}
	}


	// =====================================================================
	private void addUserCodeEntry(TestItem<?> testItem,int testcaseNum,int testStepNum) {
		// =====================================================================

		final TDBPrologEpilogProvider prologEpilogProvider = TDBFactory.createPrologEpilogProvider(testItem, TDBProvider.Representation.DISPLAY);


		final String prolog = prologEpilogProvider.getProlog();
		final String epilog = prologEpilogProvider.getEpilog();

		// Null or empty prologs and epilogs write no row. Each row holds the case number, step
		// number, "C-Code", the kind, and the code.
		if ( prolog!=null && prolog.length()>0 ) {
			List<String> list = new ArrayList<String>();
			list.add(getTestCaseOrderNumber(testcaseNum));
			list.add(Integer.toString(testStepNum));
			list.add("C-Code");
			list.add("Prolog");
			list.add(prolog);
			fExportAdapter.addUserCodeRow(list);
		}
		if ( epilog!=null && epilog.length()>0 ) {
			List<String> list = new ArrayList<String>();
			list.add(getTestCaseOrderNumber(testcaseNum));
			list.add(Integer.toString(testStepNum));
			list.add("C-Code");
			list.add("Epilog");
			list.add(epilog);
			fExportAdapter.addUserCodeRow(list);
		}


	}

	// =====================================================================
	private TDBStubCodeProvider getStubCodeProvider(TestItem<?> testItem) {
		// =====================================================================
		TDBStubCodeProvider codeProvider = null;
		// A null item selects the module's stub code provider instead of one for a test item.
		if ( null == testItem ) {
			final Module module = fTestObject.getModule();
			codeProvider = TDBFactory.createStubCodeProvider(module, TDBProvider.Representation.DISPLAY);
		} else {
			codeProvider = TDBFactory.createStubCodeProvider(testItem, TDBProvider.Representation.DISPLAY);
		}
		return codeProvider;
	}

	// =====================================================================
	private void addStubsEntry(TestItem<?> testItem, int testcase, int sttep) {
		// =====================================================================

		// this is just where we store the data to
		final TreeMap<IDBFunction,TDBStubCode> stubCode = new TreeMap<IDBFunction,TDBStubCode>(new Comparator<IDBFunction>() {

			// =====================================================================
			@Override
			public int compare(IDBFunction o1, IDBFunction o2) {
				// =====================================================================
				return o1.getName().compareTo(o2.getName());
			}
		});

		//obtain stub codes
		final TDBStubCodeProvider stubCodeProvider = getStubCodeProvider(testItem);
		List<TDBStubCode> stubFunctions = stubCodeProvider.getStubFunctionList();

		// Without an item, both number columns are "-1"; otherwise the case number is mapped to
		// its list position.
		String num_testcase = testItem==null?"-1":getTestCaseOrderNumber(testcase);
		String num_sttep = testItem==null?"-1":Integer.toString(sttep);

		// fill the list up with all available functions and associate the according TDBStubCode object
		// (for which there may not be one yet)
		for (final IDBFunction function : stubCodeProvider.getFunctionList() ) {
			// Every function listed by the provider gets a row, even with no stub code, and its
			// content is then written as "".
			stubCode.put(function, null);
		}

		// now associate all TDBStubCode objects with their functions...
		for (final TDBStubCode stubCodeEntry : stubFunctions) {
			final String body = stubCodeEntry.getBody();
			// Empty bodies are skipped, so their functions keep the null placeholder and write an
			// empty cell.
			if ( null == body || body.isEmpty() ) {
				continue;
			}

			// A stub whose function is not in getFunctionList() is added here as a new key and
			// still gets a row.
			stubCode.put(stubCodeEntry.getFunction(), stubCodeEntry);
		}

		// add each function
		for (Map.Entry<IDBFunction, TDBStubCode> entry : stubCode.entrySet()) {
			final List<String> list = new ArrayList<String>();
			final String name = entry.getKey().getName();
			String content = null;

			if ( null != entry.getValue() ) {
				content = entry.getValue().getBody();
			}

			list.add(num_testcase);
			list.add(num_sttep);
			list.add(name);
			list.add(((content!=null)?content:""));
			fExportAdapter.addStubsRow(list);
		}
	}

	// =====================================================================
	private void addCallTraceEntry(final TestStep testStepObj,int testcase, int sttep) {
		// =====================================================================

		final String testcaseNum = getTestCaseOrderNumber(testcase);
		final String sttepNum = Integer.toString(sttep);

		final TDBCalltraceProvider callTraceProvider = TDBFactory.createCalltraceProvider(fUsercodeProvider, testStepObj);

		final List<TDBCalltraceEntry> calltrace = callTraceProvider.getExpectedCalltrace();
		// A null or empty expected call trace writes no rows for this step.
		if ( null == calltrace || 0 >= calltrace.size() ) {
			return;
		}

		// save it
		for ( TDBCalltraceEntry callTraceEntry : calltrace )
		{
			final List<String> list = new ArrayList<String>();
			// Row layout: case number, step number, call count, function name, one row per trace
			// entry in the provider's order.
			final String count		= Integer.toString(callTraceEntry.getCount());
			final String function	= callTraceEntry.getFunctionName();

			list.add(testcaseNum);
			list.add(sttepNum);
			list.add(count);
			list.add(function);
			fExportAdapter.addCallTraceRow(list);
		}
	}

	private void saveTestStepValues(TestStep testStep) {

		// Selects the step on the shared TDB test object before reading its objects. Inputs,
		// outputs and dynamic IN and OUT objects are then visited in that order, which sets
		// first-seen order in the lists before any sorting.
		fTDBTestObject.setTestStep(testStep);

		for ( TDBObject tdbObject : fTDBTestObject.getInputs() )
		{
			tdbObject.accept(this);
		}

		for ( TDBObject tdbObject : fTDBTestObject.getOutputs() )
		{
			tdbObject.accept(this);
		}


		for ( TDBObject tdbObject : fTDBTestObject.getDynamicObjects(IFPass.IN) )
		{
			tdbObject.accept(this);
		}

		for ( TDBObject tdbObject : fTDBTestObject.getDynamicObjects(IFPass.OUT) )
		{
			tdbObject.accept(this);
		}

	}


	/**
	 * For a union in any mode, returns the selected component's name instead of a value. Otherwise
	 * the data type picks the input, expected or actual getter, and any type other than Input or
	 * Expected is read as Actual.
	 */
	private String getValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter,
			                TDBValue tdb_value, DataType data_type) {

		if ( DataType.Input == data_type ) {
			if ( tdb_object instanceof TDBUnion ) {

				TDBUnion tdbUnion = (TDBUnion) tdb_object;
				return tdbUnion.getSelectedComponent().getName();
			} else {

				return tdb_value.getInputValue(tdb_object, tdb_converter);
			}
		} else if ( DataType.Expected == data_type ) {

			if ( tdb_object instanceof TDBUnion ) {
				TDBUnion tdbUnion = (TDBUnion) tdb_object;
				return tdbUnion.getSelectedComponent().getName();
			} else {
				return tdb_value.getExpectedValue(tdb_object, tdb_converter);
			}

		} else { // Actual

			if ( tdb_object instanceof TDBUnion ) {
				TDBUnion tdbUnion = (TDBUnion) tdb_object;
				return tdbUnion.getSelectedComponent().getName();
			} else {
				return tdb_value.getActualValue(tdb_object, tdb_converter);
			}
		}
	}

	@Override
	public boolean visit(TDBObject tdbObject) {

		// Objects that are not interface objects are ignored, and visiting continues.
		if ( tdbObject instanceof TDBInterfaceObject ) {

			final TDBInterfaceObject tdbIObject = (TDBInterfaceObject) tdbObject;
			TDBConverter tdbConverter = fTDBTestObject.getConverter();
			// Objects without data are skipped but still return true; false is returned only for
			// an unknown data type.
			if ( tdbIObject.hasData() == false ) {
				return true;
			}
			TDBValue tdbValue = tdbIObject.getValue();
			if( tdbValue != null ) {

				final String name		= getName(tdbObject,tdbIObject);
				final DataType dataType = tdbIObject.getDataType();

				// in Actual export mode, expected values are exported as actual values
				final DataType newDataType = ((fImpExProvider.getExportMode() == ImpExProvider.ExportMode.Actual) && (DataType.Expected == dataType )) ? DataType.Actual : dataType;

				final String value = getValue(tdbIObject, tdbConverter, tdbValue, newDataType);

				Map<String, Map<String, String>>	map  = null;
				List<String>						list = null;


				switch ( newDataType ) {

				case Input:
					map = fInputMap;
					list= fInputList;
					break;

				case Expected:
					map = fExpectedMap;
					list= fExpectedList;
					break;

				case Actual:
					map = fActualMap;
					list= fActualList;
					break;

				default:
					System.err.println("WARNING: ExportHandler: Found unknown data type (" +newDataType + ") for variable '" + name + "'");
					return false;
				}

				if ( null != map ) {

					// The first value of a variable creates its step map and appends its name
					// once, so each list holds no duplicates.
					Map<String, String> vMap = map.get(name);
					if ( null == vMap ) {
						vMap = new HashMap<String, String>();
						map.put(name, vMap);

						list.add(name);
					}

					// A second value for the same variable in the same step overwrites the first.
					vMap.put(fCurrentTestStep, value);
				}
			}
		}

		return true;
	}


	private String getName(TDBObject tdbObject, TDBInterfaceObject tdb_iobject) {

		// Dynamic objects drop everything up to the first '.' and gain a '&' prefix: "a.b.c"
		// becomes "&b.c". A name without '.' gives indexOf -1, so the whole name is kept.
		String name = tdb_iobject.getQualifiedName();

		if ( ((TDBInterfaceObject) tdbObject).isDynamicObject() ) {
			name = String.format("&%s", name.substring(name.indexOf('.')+1) );
		} else {
			// check if this is a synthetic datatype
			final IFObject variable = isSynthetic( tdb_iobject );
			// Records the synthetic object's own name and trimmed type name. That object may be an
			// ancestor of this one, and only non-dynamic objects are checked.
			if ( null != variable ) {
				fSyntheticVariables.put( variable.getName(), variable.getTypeName().trim() );
			}
		}

		return name;

	}

	private IFObject isSynthetic(TDBInterfaceObject tdb_object) {
		IFObject if_object = tdb_object.getInterfaceObject();

		// Walks up the parent chain and returns the nearest synthetic interface object, or null if
		// the chain has none.
		while ( null != if_object ) {
			if ( if_object.isSynthetic() ) {
				return if_object;
			}

			if_object = if_object.getParent();
		}

		return null;
	}


	/**
	 * Appends the names to fVariableNames and one passing tag per name to fVariablePassings,
	 * keeping both lists index-aligned.
	 */
	private void addToVariableHeaderLists(List<String> list, String type) {
		// store into variables list
		fVariableNames.addAll(list);

		// strip any member or index suffix to get the base variable name
		// and append the type of variables with synthetic types

		final int numVariables = list.size();
		for ( int counter = 0; counter < numVariables; ++counter ) {

			String _type = type;
			String name = list.get(counter);
			int dot = name.indexOf('.');
			int bracket = name.indexOf('[');

			// Cuts at whichever of '.' or '[' comes first: "s.a[2]" gives "s", "arr[0].x" gives
			// "arr", and "v" stays "v".
			int pos = Math.min( (-1==dot ? Integer.MAX_VALUE : dot), (-1==bracket ? Integer.MAX_VALUE : bracket) );
			if ( Integer.MAX_VALUE != pos ) {
				name = name.substring(0, pos);
			}

			// append the synthetic type, if any (only once per variable)
			String variable_type = fSyntheticVariables.get(name);
			if ( null != variable_type ) {
				// Removing the entry makes the type appear only on the first matching column
				// across all three lists, such as "i(T)", while later columns get the bare tag.
				fSyntheticVariables.remove(name);
				_type += String.format("(%s)", variable_type);
			}
			fVariablePassings.add(_type);
		}
	}


	// **********************************************************************
	// *** Creates a table of values vs variable names
	// **********************************************************************
	private void setupValuesTab() {


		// reset the variable names with the first entry being placeholders
		fVariableNames.clear();
		// The empty first entries line up with the step label column in each data row.
		fVariableNames.add("");
		fVariablePassings.clear();
		fVariablePassings.add("");

		// sort the list if requested
		if ( fsortAlphabetically ) {
			Collections.sort(fInputList, new VariablesComparator());
		}
		// add it to the list of variables
		addToVariableHeaderLists(fInputList, "i");

		// sort the list if requested
		if ( fsortAlphabetically ) {
			Collections.sort(fExpectedList, new VariablesComparator());
		}
		// add it to the list of variables
		addToVariableHeaderLists(fExpectedList, "o");

		// sort the list if requested
		if ( fsortAlphabetically ) {
			Collections.sort(fActualList, new VariablesComparator());
		}
		// add it to the list of variables
		addToVariableHeaderLists(fActualList, "o");


		//Set width to 100
		fExportAdapter.createValuesSheets(  (int) ((float) fVariableNames.size()/100.0)+1 ,100);

		fExportAdapter.addValuesRow(fVariableNames);
		fExportAdapter.addValuesRow(fVariablePassings);

		final int numVariables = fVariableNames.size();

		// estimate the step size
		fStep = (100.0-fPercentage) / fTestSteps.size();

		for (String step : fTestSteps ) {

			List<String> list = new ArrayList<String>();
			list.add(step);


			increasePecentage();

			// add all variables in the order of the list
			for ( int counter = 1; counter < numVariables; ++counter ) {

				// get the variable of the given counter
				String variable = fVariableNames.get(counter);
				String passing = fVariablePassings.get(counter);
				Map<String, String> map = null;

				// find the corresponding map (input, expected, or actual)
				if ( null != passing && passing.charAt(0) == "i".charAt(0) ) {
					map = fInputMap.get(variable);
				} else if ( null != passing && passing.charAt(0) == "o".charAt(0) ) {
					map = fExpectedMap.get(variable);

					// if the expected value is not found we try again with the actual values
					if ( null == map ) {
						map = fActualMap.get(variable);
					}
				}

				if ( null != map ) {
					// get the value for the current step
					String value = map.get(step);

					if ( null != value ) {
						list.add(value);
					} else {
						// "*none*" marks a variable that has no value in this step, or no map at
						// all.
						list.add("*none*");
					}
				} else {
					list.add("*none*");
				}
			}

			fExportAdapter.addValuesRow(list);
		}


	}

	/**
	 * Adds fStep and reports the truncated integer, for example 37.5 becomes 37. Without a
	 * progress object the running value stays unchanged.
	 */
	private void increasePecentage() {
		if ( fProgress!=null ) {
			fPercentage += fStep;
			fProgress.setProgress((int) fPercentage);
		}
	}
	/**
	 * Sets the running value outright, so later increments continue from this point.
	 */
	private void setPercentage(double newPercentage) {
		if ( fProgress!=null ) {
			fPercentage = newPercentage;
			fProgress.setProgress((int) fPercentage);
		}
	}

}
