/*
 * Imports test data read by an ImportAdapter into the test object supplied by an ImpExProvider.
 * The constructor pulls every sheet (general data, properties, user code, stubs, call trace,
 * values) from the adapter up front, and importData then drives the import. The first two rows of
 * the values sheet name the columns and give their passing directions; setupVariables turns them
 * into a column list, and each later row is parsed against that list into one test step. Test
 * cases and steps are created in file order, and each new item picks up matching properties,
 * prolog/epilog code, stubs and expected call trace from the other sheets. The current test case
 * and step numbers plus several once-only flags are shared across these calls, so the per-row
 * steps must run in the order importData uses.
 */
package com.obbebex.tessy.impex;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.impex.api.AdapterConstants;
import com.obbebex.tessy.impex.api.ImpExImportHandler;
import com.obbebex.tessy.impex.api.ImpExProvider;
import com.obbebex.tessy.impex.api.ImportAdapter;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBImportDataColumn;
import com.obbebex.tessy.tdb.api.TDBImportDataRow;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectFactory;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBUnionComponentValue;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the parsed sheets between construction and importData, plus the import cursor (current
 * test case, test step and their numbers) that each data row advances.
 */
public class ImportHandler implements ImpExImportHandler
{
	// TDB Object - interface of data model
	protected ImpExProvider fImpExProvider;
	/**
	 * One entry per column of the values sheet, in column order, so index i lines up with value i
	 * of each parsed row; entries are null for columns marked x and for names the test object
	 * doesn't know.
	 */
	List<TDBInterfaceObject> fTDBObjectList;
    /**
     * Keyed by the base name of each & column (text before the first '.' or '['); handed to
     * TDBFactory before rows are parsed so dynamic objects can be sized and given passing
     * directions.
     */
    HashMap<String, TDBFactory.TDBDynamicObjectDescriptor> fDynamicObjectNameList;

	private ImportAdapter fImportAdapter;

	/**
	 * Each element is a row list whose item 0 is the source line number and item 1 the row text;
	 * row 0 holds column names, row 1 passing directions, and later rows the data.
	 */
	private List<?> fValues;
	private List<?> fTestItemProperties;
	private List<?> fStubs;
	private List<?> fCallTrace;
	/**
	 * Once-only guards: the first call of the related setter applies rows numbered test case 0 /
	 * test step 0 to the test object (or warns about them), then sets its flag so later calls skip
	 * those rows.
	 */
	private boolean fTestObjectPrologEpilogIsSet = false;
	private boolean fTestObjectDefinitionIsSet = false;
	private boolean fTestObjectStubIsSet = false;
	private boolean fTestObjectCallTraceIsSet = false;
	private boolean fTestCaseCallTraceIsSet = false;
	private TestCase fTestCase;
	private TestStep fTestStep;
	/**
	 * File numbers of the current test case and step; both start at 0, so the first row with a
	 * positive test case number opens a new test case, and a step number of 0 means no step has
	 * been taken in the current test case yet.
	 */
	long fCurrentTestCaseNumber;
	long fCurrentTestStepNumber;

	private Map<String, String> fGeneralData;
	private Map<String, Object> fUserCode;
	private List<?> fUserCodeList;
	/**
	 * Progress runs from 0 to 100: seven constructor steps and one in setupVariables at 100/16
	 * each give 50, matching fAfterAdapter, and the data rows share the remaining half.
	 */
	protected IServletProgress fProgress = null;
	private String fTessyVersion;
	private double fPercentage = 0;
	private double fStep = 0;
	private double fAfterAdapter = 50;

	// TDB Test Object - actual object imported info
	private TDBTestobject fTDBObject;

	private TDBUsercodeProvider fUsercodeProvider;
	/**
	 * Built lazily on the first data row from the call trace provider's available functions, keyed
	 * by function name; later rows only look names up here.
	 */
	private Map<String, IDBFunction> fAvailableCalltraceFunctions = null;
	/**
	 * Names of unknown call trace functions already warned about, so each is reported once per
	 * import.
	 */
	private Set<String> fReportedInvalidCalltraceFunctions = new HashSet<String>();
	private final boolean fVerbose;

	/**
	 * Matches a row starting with "tc", optional blanks and a number pair like "3.2";
	 * fNumberPattern then takes the first digit run as test case and the second as test step, e.g.
	 * "tc 12.4" gives 12 and 4.
	 */
	private static final Pattern fTestCasePattern = Pattern.compile("^\\s*tc\\s*[1-9]\\d*\\.\\d+");
	private static final Pattern fNumberPattern = Pattern.compile("\\d+");
	/**
	 * One passing token: optional blanks, one of i, o or x in either case, and an optional type in
	 * parentheses, so "i o(int) X" yields "i", "o(int)" and "X".
	 */
	private static final Pattern fPassingPattern = Pattern.compile("[\\t ]*[ioxIOX](\\([^\\)]+\\))?");

	/**
	 * A null general data or user code map just leaves the version or user code list unset, and
	 * sheets the adapter returns as null are treated by the setters below as nothing to import.
	 */
	public ImportHandler(ImpExProvider impExProvider, ImportAdapter importAdapter, IServletProgress progress, boolean verbose)
			throws Exception
	{
		fImpExProvider = impExProvider;
		fProgress = progress;
		fTDBObject = fImpExProvider.getTestObject();
		fVerbose = verbose;


		setPercentage(0);
		// 100/16 = 6.25 per step; the seven calls in this constructor end at 43.75.
		fStep = 100 / 16d;

		increasePecentage();
		fImportAdapter = importAdapter;

		increasePecentage();
		fGeneralData = fImportAdapter.retrieveGeneralData();
		if (fGeneralData != null)
			fTessyVersion = fGeneralData.get("Tessy Version");

		fTestItemProperties = fImportAdapter.retrievePropertiesData();
		increasePecentage();

		// The user code map carries both the per-item row list under "Test Item List" and the test
		// object's definition and declaration text used with the first test case.
		fUserCode = fImportAdapter.retrieveUserCodeData();
		if (fUserCode != null)
			fUserCodeList = (List<?>) fUserCode.get("Test Item List");
		increasePecentage();

		fStubs = fImportAdapter.retrieveStubsData();
		increasePecentage();

		fCallTrace = fImportAdapter.retrieveCallTraceData();
		increasePecentage();

		fValues = fImportAdapter.retrieveValuesData();
		increasePecentage();
	}

	/**
	 * Turns the two header rows into fTDBObjectList and fDynamicObjectNameList, creating any stub
	 * functions and synthetic variables the columns call for; it must run before any data row is
	 * parsed, and it throws if no column maps to an import target.
	 */
	private void setupVariables() throws Exception
	{
		if (fValues == null || fValues.size() == 0)
			throw new Exception("No data available from input file");

		List<?> namesList = (List<?>)fValues.get(0);
		List<?> passingsList = (List<?>)fValues.get(1);

		// A names row without text, or with empty text, returns before either column list is
		// built.
		if (namesList.size() < 2)
			return;

		String name = (String)namesList.get(1);
		if (name.isEmpty())
			return;

		// Names are split on single tabs or spaces and empty pieces dropped, so runs of blanks
		// count as one separator.
		String[] namesArray = name.split("[\t ]");
		List<String> names = new LinkedList<String>();
		List<String> passings = new LinkedList<String>();
		for (String n : namesArray)
			if (!n.isEmpty())
				names.add(n);

		String passingsLine = (String)passingsList.get(1);
		// The passing line must consist only of tokens: any text before the first match or between
		// two matches is reported as illegal; text after the last match is not checked by this
		// loop.
		Matcher passingsMatcher = fPassingPattern.matcher(passingsLine);
		int lastIndex = 0;
		while (passingsMatcher.find())
		{
			String passing = passingsLine.substring(passingsMatcher.start(), passingsMatcher.end());
			passings.add(passing.trim());

			if (passingsMatcher.start() > lastIndex)
			{
				throw new RuntimeException(String.format("Illegal characters in passing direction line: '%s'",
						passingsLine.substring(lastIndex, passingsMatcher.start())));
			}

			lastIndex = passingsMatcher.end();
		}

		TDBTestobject testObject = fImpExProvider.getTestObject();
		String testObjectName = testObject.getFunction().getName();
		// A name ending in _RETURN addresses a function's return value, e.g. "foo_RETURN" becomes
		// "foo()"; a name with "(...)" such as "foo(p).x" addresses a parameter and keeps its
		// text; in both cases the part before the match is the function name.
		Pattern RETURN_PATTERN = Pattern.compile("_RETURN$");
		Pattern PARAMETER_PATTERN = Pattern.compile("\\([\\w]*\\).*$");
		Pattern patterns[] =  { RETURN_PATTERN, PARAMETER_PATTERN };

		// Each name needs exactly one passing token; the message quotes the line number stored in
		// item 0 of the passing row.
		int numberOfVars = names.size();
		if (numberOfVars != passings.size())
		{
			if (numberOfVars < passings.size())
				throw new RuntimeException("Found too much passing directions in line " + passingsList.get(0));
			else
				throw new RuntimeException("Found too few passing directions in line " + passingsList.get(0));
		}

		// Every loop iteration adds exactly one entry, keeping list index equal to column index.
		fTDBObjectList = new ArrayList<TDBInterfaceObject>(numberOfVars);
        fDynamicObjectNameList = new HashMap<String, TDBFactory.TDBDynamicObjectDescriptor>();
		for (int i = 0; i < numberOfVars; i++)
		{
			name = names.get(i);
			String passing = passings.get(i);

			// create interface object
			TDBInterfaceObject tdbObject = null;

			// gain passing direction
			IFPass passingDirection;
			// Only the first character of a token decides the direction; x columns get a null
			// placeholder and skip all further handling.
			if (Character.toLowerCase(passing.charAt(0)) == 'i')
				passingDirection = IFPass.IN;
			else if (Character.toLowerCase(passing.charAt(0)) == 'o')
				passingDirection = IFPass.OUT;
			else if (Character.toLowerCase(passing.charAt(0)) == 'x') {
				fTDBObjectList.add(null);
				continue;
			}
			else
				throw new RuntimeException("Unknown passing direction '" + passing.charAt(0) + "'");

			boolean isDynamic;
			// A leading & marks a column for a dynamic object, which is resolved later through an
			// import column rather than looked up in the test object now.
			if (name.charAt(0) == '&')
				isDynamic = true;
			else
				isDynamic = false;

			// A type in the token, e.g. "i(int)", asks for a synthetic variable named by the
			// column's base name; if creation returns null, an existing variable of that name,
			// searched on the IN and then the OUT side, is accepted only when it is itself
			// synthetic.
			if (-1 != passing.indexOf('(')) {
				String objectName = getName(name);
				String type = passing.substring(passing.indexOf('(') + 1, passing.indexOf(')'));
				TDBInterfaceObject tdb_object;
				if (null == fTDBObject.createSyntheticVariable(objectName, type)) {
					tdb_object = fTDBObject.find(objectName, IFPass.IN);
					if (null == tdb_object)
						tdb_object = fTDBObject.find(objectName, IFPass.OUT);
					if (null == tdb_object)
						throw new RuntimeException(
								String.format("Failed to create variable `%s %s`", type, name));
					if (!tdb_object.getInterfaceObject().isSynthetic())
						throw new RuntimeException(String.format(
								"Failed to create variable `%s %s`; an interface object with that name already exists `%s`",
								type, objectName, tdb_object.getDeclaration()));
				}
				else if (!fImpExProvider.getUpdatePassing())
					FileUtilities.trace("Import#warning#Created synthetic variable '%s %s' will not be saved if "
							+ "`Update passing directions` isn't enabled.", type, objectName);
			}
			
			// Only the first matching pattern applies; functions other than the test object are
			// created as stubs with ADVANCED_TOBJ usage so their return value or parameter can be
			// found below.
			for (Pattern p : patterns)
			{
				Matcher matcher = p.matcher(name);

				if (matcher.find())
				{
					String stubfunction = name.substring(0, matcher.start());

					if(p.equals(RETURN_PATTERN))
						name = stubfunction + "()";

					if (!testObjectName.equals(stubfunction))
						fImpExProvider.createStubfunction(stubfunction, IFStubUsage.ADVANCED_TOBJ);

					break;
				}
			}

			// The bare test object name stands for its return value and is looked up as "name()";
			// a _RETURN name was already rewritten, so it gets no second "()".
			if(name.equals(testObjectName))
			{
				name += "()";
			}

			if (!isDynamic)
			{
				// An unknown name leaves a null entry, so its values are skipped in saveValues;
				// the warning is written only here, once per column.
				tdbObject = testObject.find(name, passingDirection);
				if (tdbObject != null)
					fImpExProvider.addVariable(tdbObject, passingDirection);
				else
				{
					FileUtilities.trace("Import#warning#Unknown variable '%s' detected. Variable values will be ignored.\n", name);
				}
			}
			else
			{
                // The & is dropped; the passing direction reaches the dynamic descriptor only when
                // passing directions are to be updated, otherwise it gets null.
                String dynamicName = name.substring(1);
				tdbObject = TDBInterfaceObjectFactory.createImportDataColumn(dynamicName, passingDirection);
                addToDynamicObjectNameList(dynamicName, fImpExProvider.getUpdatePassing() ? passingDirection : null);
			}

			fTDBObjectList.add(tdbObject);
		}

		increasePecentage();
		// Set explicitly so the data rows start from exactly 50 percent.
		setPercentage(fAfterAdapter);

        // At least one non-null entry is required; a header of only x columns or unknown names
        // fails here.
        for (TDBInterfaceObject tdbObject : fTDBObjectList)
			if (tdbObject != null)
				return;
		throw new Exception("No variables found to import");
	}

    /**
     * Cuts a column name at its first '.' or '[', e.g. "a[2].b" gives "a" and "s.x" gives "s"; a
     * name with neither comes back unchanged.
     */
    private String getName(String name)
    {
        int index = name.replace('[', '.').indexOf('.');
        if (-1 != index)
        {
            name = name.substring(0, index);
        }
        return name;
    }

    /**
     * Records one dynamic column in the descriptor of its base name, merging directions and array
     * sizes across all columns that share that base.
     */
    private void addToDynamicObjectNameList(String dynamicName, IFPass passing)
    {
        int dot = dynamicName.indexOf('.');
        int bracket = dynamicName.indexOf('[');
        int size = 0;
        String prefix = null;

        if (-1 != dot || -1 != bracket)
        {
            // When an index comes before any member access, the base ends at '[' and the size is
            // the first numeric index plus one, e.g. "buf[4].x" splits into "", "4", ".x", giving
            // base "buf" and size 5; in "s.a[2]" the dot comes first, so no size is set.
            if (-1 != bracket && (-1 == dot || bracket < dot))
            {
                prefix = dynamicName.substring(0, bracket);

                String dimhelper[] = dynamicName.substring(bracket).split("[\\[\\]]");
                for (String number : dimhelper)
                {
                    if (number.matches("[0-9]+"))
                    {
                        size = Integer.parseInt(number) + 1;
                        break;
                    }
                }
            }

            if (prefix == null && dot != -1)
            {
                prefix = dynamicName.substring(0, dot);
            }
        }
        // With no '.' or '[' the whole name is the base and the size stays 0.
        String name = prefix == null ? dynamicName : prefix;

        TDBFactory.TDBDynamicObjectDescriptor descriptor;
        descriptor = fDynamicObjectNameList.get(name);
        if (descriptor != null)
        {
            // An existing direction is widened: IN met with OUT, or OUT met with IN, becomes
            // INOUT; a descriptor created with a null direction keeps null.
            if (descriptor.Passing != null)
            {
                if (descriptor.Passing.isIN())
                {
                    if (passing.isOUT())
                        descriptor.Passing = IFPass.INOUT;
                    else
                        descriptor.Passing = IFPass.IN;
                }
                else if (descriptor.Passing.isOUT())
                {
                    if (passing.isIN())
                        descriptor.Passing = IFPass.INOUT;
                    else
                        descriptor.Passing = IFPass.OUT;
                }
            }

            // The size only grows, so the largest index across columns decides the length; e.g.
            // "buf[1]" and "buf[4]" leave size 5.
            if (descriptor.Size < size)
            {
                descriptor.Size = size;
            }
		}
		else
        {
            descriptor = new TDBFactory.TDBDynamicObjectDescriptor(size, passing);
            fDynamicObjectNameList.put(name, descriptor);
		}

		// Member columns also record a direction per component, keyed by the name with numeric
		// indices removed, so "buf[4].x" and "buf[0].x" both map to "buf.x", merged to INOUT the
		// same way.
		if (passing != null && -1 != dot)
		{
			String cleanName = dynamicName.replaceAll("\\[\\d*\\]", "");
			IFPass componentpassing = descriptor.StructComponents.get(cleanName);
			if (componentpassing != null)
			{
				if (componentpassing == IFPass.IN)
				{
					if (passing == IFPass.OUT)
						descriptor.StructComponents.put(cleanName, IFPass.INOUT);
				}
				else if (componentpassing == IFPass.OUT && passing == IFPass.IN)
				{
					descriptor.StructComponents.put(cleanName, IFPass.INOUT);
				}
			}
			else
			{
				descriptor.StructComponents.put(cleanName, passing);
			}
		}

    }

	/**
	 * Parses the header, then walks the data rows in order, creating test cases and steps,
	 * attaching user code, stubs and call trace, and saving each row's values; finally it updates
	 * passing directions and saves the test object once.
	 */
	@Override
	public void importData()
	{
		if (fVerbose)
			FileUtilities.trace("Parsing values ...\n");

		try
		{
			// Header errors stop the import before anything is created, with the message and
			// exception left on the progress object.
			setupVariables();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fProgress.setErrorMessage(e.getMessage());
			fProgress.setException(e);
			return;
		}

		// Setup global list of missing names list for dynamic objects
		TDBFactory.setDynamicObjectNameList(fDynamicObjectNameList);

		// Report columns that couldn't assigned to an interface object only once
		fColumnNamesAlreadyWarned = new HashSet<String>();

		try
		{
			int vCount;
			int sizeOfList = fValues.size();
			// The remaining percentage is split over all rows of the values sheet, header rows
			// included, so the loop ends short of 100 and setPercentage(100) closes the gap.
			fStep = (100 - fPercentage) / sizeOfList;
			for (vCount = 2; vCount < sizeOfList; vCount++)
			{
				// Aborting returns at once, skipping updatePassdirection and the final save.
				if (fProgress.isAborted())
					return;

				// Each row has its own handler: a failing row is recorded, the first exception
				// also on the progress object, and the loop moves on.
				try
				{
					List<?> currentList = (List<?>) fValues.get(vCount);
					int line_number = Integer.parseInt((String) currentList.get(0));
					String line = (String) currentList.get(1);
					long testcase_number = -1;
					long teststep_number = -1;
					TDBImportDataRow dataRow = null;
					Exception parse_exception = null;

					{ // Search for test case and test step number
						// The "tc n.m" prefix is read here only as a fallback; the parsed row's
						// own numbers win when parsing succeeds.
						Matcher matcher = fTestCasePattern.matcher(line);
						if (matcher.find()) {
							// search for test case number
							matcher = fNumberPattern.matcher(line);
							if (!matcher.find())
								throw new RuntimeException(
										String.format("Line %d: Failed to extract test case number from import row.",
												line_number));
							testcase_number = Long.parseLong(line.substring(matcher.start(), matcher.end()));
							// search for test step number
							if (!matcher.find())
								throw new RuntimeException(
										String.format("Line %d: Failed to extract test step number from import row.",
												line_number));
							teststep_number = Long.parseLong(line.substring(matcher.start(), matcher.end()));
						}
					}

					// A parse failure is held back so the row still creates its test case and step
					// and gets its user code before the error is raised below.
					try {
						dataRow = TDBFactory.parseImportDataRow(
								line, line_number, fTDBObjectList, fTDBObject.getConverter());
					}
					catch (Exception e) {
						parse_exception = e;
					}

					long testCase = null == dataRow ? testcase_number : dataRow.getTestCaseNumber();
					long testStep = null == dataRow ? teststep_number : dataRow.getTestStepNumber();

					// Rows without usable numbers go into a new virtual test case with step 1;
					// e.g. after test case 3 such a row opens test case 4.
					if (0 > testCase || 0 > testStep) {
						// Lines without proper test case number and test step number may still contain values.
						// In order to assign them to a node, create a virtual test case and test step.
						testCase = fCurrentTestCaseNumber + 1;
						testStep = 1;
					}

					// A step may advance by at most one, e.g. current step 1 and row step 3 fails;
					// test case numbers may not go down, though they may skip.
					if (fCurrentTestStepNumber + 1 < testStep)
						throw new Exception("Line " + line_number + ": Error - Test step numbers have to be in order!");
					if (fCurrentTestCaseNumber > testCase)
						throw new Exception("Line " + line_number
								+ ": Error - Wrong test case number - wrong order of test cases detected");
					
					// create a new test case, if necessary
					if (fCurrentTestCaseNumber != testCase)
					{
						// A changed test case number opens a new test case; every row then takes
						// one test step, reusing the first one of a new test case and creating the
						// rest.
						getNexTestCase(testCase);
					}
	
					// create a new test step
					getNextTestStep(testStep);
	
					// update Prolog/Epilog for test case/test step if necessary
					setPrologEpilog(fTestCase, fTestStep);
					// update stubs for test case/test step if necessary
					setStubs(fTestCase, fTestStep);
					// update call trace for test case/test step if necessary
					TDBCalltraceProvider callTraceProvider = null;
					// The first row builds the user code provider and the function name map from
					// its step's provider; later rows reuse that user code provider with a
					// provider for their own step.
					if (fAvailableCalltraceFunctions == null) {
						fUsercodeProvider = TDBFactory.createUsercodeProvider(fTDBObject.getTestObject());
						fAvailableCalltraceFunctions = new HashMap<String, IDBFunction>();
						callTraceProvider = TDBFactory.createCalltraceProvider(fUsercodeProvider, fTestStep);
						for(IDBFunction function : callTraceProvider.getAvailableFunctions()) {
							fAvailableCalltraceFunctions.put(function.getName(), function);
						}
					}
					else {
						callTraceProvider = TDBFactory.createCalltraceProvider(fUsercodeProvider, fTestStep);
					}
					setCallTrace(callTraceProvider, fTestStep);

					if (null != dataRow) {
						// retrieve tdb testobject - the real imported object
						TDBTestStep tdb_teststep = fTDBObject.getTestStep(fTestStep);

						// The step's test data is cleared first, so it ends up holding only this
						// row's values.
						tdb_teststep.clearTestData();
						if (fTDBObjectList != null) {
							saveValues(dataRow, tdb_teststep);
						}
					}

					increasePecentage();

					// Thrown after the progress step so the row still counts, then caught by the
					// per-row handler.
					if (null != parse_exception)
						throw parse_exception;
				}
				catch (Throwable t)
				{
					if (fProgress.getException() == null)
						fProgress.setException(t);
					StatusHelper.getDefaultHelper().add(t);
				}
			} // for

			// Runs once after all rows, whether or not some rows failed, followed by a single save
			// of the test object.
			fImpExProvider.updatePassdirection();
			fTDBObject.save(null);

			setPercentage(100);
		}
		catch (Throwable t)
		{
			// Reached only for failures outside the per-row handler, such as in
			// updatePassdirection or save.
			fProgress.setErrorMessage("Failed to import Excel file");
			fProgress.setException(t);
			StatusHelper.getDefaultHelper().add(t);
		}

		if (fVerbose)
			FileUtilities.trace("Import finished.");
	}

	// Report columns that couldn't assigned to an interface object only once
	private Set<String> fColumnNamesAlreadyWarned;

	/**
	 * Writes one parsed row into a test step, pairing fTDBObjectList with the row's values by
	 * index; dynamic objects are registered on the step as they are met, and union selections from
	 * union columns are applied last.
	 */
	private void saveValues(TDBImportDataRow dataRow, TDBTestStep tdb_teststep) {

		List<TDBValue> values = dataRow.getValues();
		int numberOfVariables = fTDBObjectList.size();
		// Dynamic objects added to this step during this call, so a pointer target isn't added
		// twice.
		Set<TDBDynamic> dynamics = new HashSet<TDBDynamic>();
        // Union columns are collected and applied after the loop, so an explicit union value
        // overrides the component index set implicitly by a member column in the same row.
        HashMap<TDBUnion, Integer> unionToComponentMap = new HashMap<TDBUnion, Integer>();

		// insert values into TDBTestdata object
		for (int counter = 0; counter < numberOfVariables; ++counter) {
			TDBInterfaceObject tdbObject = fTDBObjectList.get(counter);
			TDBValue tdbValue = values.get(counter);

			// A dynamic column is resolved to its interface object; columns that resolve to
			// nothing are warned about once per name for the whole import, using the set created
			// in importData.
			if (tdbObject instanceof TDBImportDataColumn) {

				TDBImportDataColumn tdbImportColumn = (TDBImportDataColumn)tdbObject;
				IFPass passing = tdbImportColumn.getPassing();
				tdbObject = tdbImportColumn.getfInterfaceObject();

				if (tdbObject == null) {
					String name = tdbImportColumn.getName();
					if (fColumnNamesAlreadyWarned.add(name)) {
						FileUtilities.trace("Import#warning#Column '%s' could not be assigned to an interface object. Values will be ignored.\n", name);
					}
					continue;
				}

                TDBDynamic tdbDynamic = tdbObject.getDynamicObject();

				// only add this dynamic object, if it was not already added to this test step
				if(!tdb_teststep.getDynamicObjects(passing).contains(tdbDynamic))
				{
					tdb_teststep.addDynamicObject(passing, tdbDynamic);
					dynamics.add(tdbDynamic);
				}
			}

			// Null entries from x or unknown columns, and empty values, skip the column.
			if (tdbObject != null && tdbValue != null) {
				DataType dataType = tdbObject.getDataType();

				if (tdbObject instanceof TDBPointer && tdbValue instanceof TDBPointerValue) {
					TDBInterfaceObject targetObject = ((TDBPointerValue) tdbValue).getTargetObject();

					// A null pointer target is stored as a plain value; any other target's dynamic
					// object, if it has one and isn't on the step yet, is added with IN for Input
					// data and OUT otherwise before the pointer value is set.
					if (targetObject instanceof TDBNullPointerTarget) {
						tdb_teststep.setValue(tdbObject, dataType, tdbValue);
					} else if (targetObject instanceof TDBInterfaceObject) {
						TDBInterfaceObject tdb_interface_object = targetObject;

						if (tdb_interface_object.isDynamicObject())
						{
                            TDBDynamic tdb_dynamic = tdb_interface_object.getDynamicObject();

							// only add this dynamic object, if it was not already added to this test step
							if(!dynamics.contains(tdb_dynamic)) {
								IFPass passing = (DataType.Input == tdb_dynamic.getDataType() ? IFPass.IN : IFPass.OUT);
								if (!tdb_teststep.getDynamicObjects(passing).contains(tdb_dynamic)) {
									tdb_teststep.addDynamicObject(passing, tdb_dynamic);
									dynamics.add(tdb_dynamic);
								}
							}
						}

						tdb_teststep.setPointerValue(tdbObject, dataType, tdbValue, null, (TDBObject) targetObject);
					}
				} else if (tdbObject instanceof TDBUnion) {
					// the union component will be set later
					if (tdbValue instanceof TDBUnionComponentValue) {
						unionToComponentMap.put((TDBUnion) tdbObject, ((TDBUnionComponentValue) tdbValue).getComponentIndex());
					}
				} else {
					// A value inside a union selects that union's branch: the parent chain is
					// walked to the nearest TDBUnion, and the index of the child on the path is
					// set as its component.
					if (tdbObject.getUnionComponent() != null) {
						TDBObject parent = tdbObject.getParent();
						Object current = tdbObject;
						while(parent != null) {
							if (parent instanceof TDBUnion) {
								int index = ((TDBUnion) parent).getComponentIndex((TDBObject) current);
								tdb_teststep.setComponentIndex((TDBUnion) parent, index);
								break;
							}
							current = parent;
							parent = parent.getParent();
						}
					}
					tdb_teststep.setValue(tdbObject, dataType, tdbValue);
				}
			}
		}
        for (TDBUnion union : unionToComponentMap.keySet()) {
            tdb_teststep.setComponentIndex(union, unionToComponentMap.get(union));
        }

	}

	/**
	 * With the step counter at 0 the test case's first existing step is reused, otherwise a new
	 * user step is created; the counter is updated before properties are applied because
	 * setTestItemProperties matches rows against it.
	 */
	private void getNextTestStep(long testStepNumber) {

		if (0 == fCurrentTestStepNumber)
			fTestStep = fTestCase.getTestStepList().get(0);
		else
			fTestStep = fTestCase.createTestStep("", EnumSet.of(TestItemType.USER));
		fCurrentTestStepNumber = testStepNumber;
		setTestItemProperties(fTestStep);
	}

	/**
	 * Opens a new user test case and resets the step counter to 0, so the next getNextTestStep
	 * reuses its first step, then applies test-case-level data.
	 */
	private void getNexTestCase(long testCaseNumber) throws Exception {

		fTestCase = fTDBObject.getTestObject().createTestCase("", EnumSet.of(TestItemType.USER));
		fTestStep = null;
		fCurrentTestCaseNumber = testCaseNumber;
		fCurrentTestStepNumber = 0;
		setupTestCaseData();

	}

	/**
	 * Definitions and declarations go to the test object with the first test case only;
	 * properties, user code and stubs are matched with step 0, i.e. test-case-level rows.
	 */
	private void setupTestCaseData()
	{
		if(fTestObjectDefinitionIsSet == false)
		{
			setTestObjectDefinitionAndDeclaration(fTestCase);
			fTestObjectDefinitionIsSet = true;
		}
		setTestItemProperties(fTestCase);
		setPrologEpilog(fTestCase, null);
		setStubs(fTestCase, null);
	}

	/**
	 * Each user code row with both numbers set selects a target: test case 0 / step 0 the test
	 * object (first call only), the current test case with step 0 the test case, and the current
	 * step's number the step. With a step given, step-0 rows still match and are written to the
	 * test case again.
	 */
	private void setPrologEpilog(TestCase testCase, TestStep testStep)
	{
		if (fUserCodeList == null)
			return;
		int currentTestStepNumber = 0;
		if(testStep != null)
			currentTestStepNumber = testStep.getTestStepNumber();

		int size = fUserCodeList.size();
		for(int i = 0; i < size; i++)
		{
			List<?> row = (List<?>) fUserCodeList.get(i);
			String testCaseNumber = (String) row.get(AdapterConstants.USER_CODE_TEST_CASE_ID);
			if(testCaseNumber.length() <= 0)
				continue;
			String testStepNumber = (String) row.get(AdapterConstants.USER_CODE_TEST_STEP_ID);
			if(testStepNumber.length() <= 0)
				continue;
			String line = (String) row.get(0);
			// Numbers may be written as decimals like "3.0"; parseLong truncates them.
			long tc = parseLong("User Code", line, testCaseNumber);
			long ts = parseLong("User Code", line, testStepNumber);
			String type = (String) row.get(AdapterConstants.USER_CODE_TYPE_ID);
			String part = (String) row.get(AdapterConstants.USER_CODE_PART_ID);
			String code = (String) row.get(AdapterConstants.USER_CODE_CODE_ID);
			TestItem<?> testItem = null;
			if(fTestObjectPrologEpilogIsSet == false && tc == 0 && ts == 0)
				testItem = testCase.getTestObject();
			else if(tc == fCurrentTestCaseNumber && ts == currentTestStepNumber)
				if(null != testStep && 0 != ts)
					testItem = testStep;
				else if (0 == ts)
					testItem = testCase;

			if(null == testItem)
				continue;

			// RepeatCount is read as a decimal and truncated, e.g. "2.0" gives 2; C-Code rows
			// write the Prolog or Epilog part and save at once; other types are ignored.
			if ("RepeatCount".equalsIgnoreCase(type)) {

				if (testItem instanceof TestStep)
					((TestStep)testItem).setRepeatCount(new BigDecimal(code).toBigInteger().intValue());
				else
					traceWarning("RepeatCount only supported for test steps.");

			} else if ("C-Code".equalsIgnoreCase(type)) {

				TDBPrologEpilogProvider prologEpilogProvider = null;
				if("Prolog".equalsIgnoreCase(part))
				{
					prologEpilogProvider = TDBFactory.createPrologEpilogProvider(testItem, TDBProvider.Representation.SOURCE);
					prologEpilogProvider.setProlog(code);
				}
				else if("Epilog".equalsIgnoreCase(part))
				{
					prologEpilogProvider = TDBFactory.createPrologEpilogProvider(testItem, TDBProvider.Representation.SOURCE);
					prologEpilogProvider.setEpilog(code);
				}
				else
					traceWarning(String.format("Illegal Part `%s` in line %s of User Code sheet.", part, line));

				if (null != prologEpilogProvider)
					prologEpilogProvider.save();

			}
		}

		// Set after the first call, so later calls skip test-object rows.
		fTestObjectPrologEpilogIsSet = true;
	}

	/**
	 * Collects the expected calls for the current test case and step into one list; test-object
	 * and test-case rows only produce a warning. The list replaces the step's expected call trace,
	 * clearing its actual trace, only when not empty.
	 */
	private void setCallTrace(TDBCalltraceProvider provider, TestStep testStep) {
		if (fCallTrace == null)
			return;

		List<TDBCalltraceEntry> list = new ArrayList<TDBCalltraceEntry>();

		int currentTestStepNumber = 0;
		if(testStep != null)
			currentTestStepNumber = testStep.getTestStepNumber();

		int size = fCallTrace.size();
		for(int i = 0; i < size; i++) {
			List<?> row = (List<?>) fCallTrace.get(i);
			String testCaseNumber = (String) row.get(AdapterConstants.CALL_TRACE_TEST_CASE_ID);
			if(testCaseNumber.length() <= 0)
				continue;
			String testStepNumber = (String) row.get(AdapterConstants.CALL_TRACE_TEST_STEP_ID);
			if(testStepNumber.length() <= 0)
				continue;
			String line = (String) row.get(0);
			long tc = parseLong("Call Trace", line, testCaseNumber);
			long ts = parseLong("Call Trace", line, testStepNumber);
			String count = (String) row.get(AdapterConstants.CALL_TRACE_COUNT_ID);
			String expectedFunction = (String) row.get(AdapterConstants.CALL_TRACE_EXPECTED_FUNCTION_ID);
			TestItem<?> testItem = null;
			if(fTestObjectCallTraceIsSet == false && tc == 0 && ts == 0)
				traceWarning("The call trace feature for test objects is currently not supported");
			else if(tc == fCurrentTestCaseNumber && ts == currentTestStepNumber)
				if(null != testStep && 0 != ts)
					testItem = testStep;
				else if (!fTestCaseCallTraceIsSet && 0 == ts)
					traceWarning("The call trace feature for test cases is currently not supported");

			if(null == testItem)
				continue;

			// Known names become an entry with the count read as a truncated decimal; "*none*" or
			// the provider's own no-call name adds the no-call entry; anything else is dropped and
			// warned about once per name.
			IDBFunction function = fAvailableCalltraceFunctions.get(expectedFunction);
			if (function != null) {
				// new call is expected
				list.add(
					TDBObjectFactory.createCalltraceEntry(
						function, new BigDecimal(count).toBigInteger().intValue()));

			} else if ("*none*".equals(expectedFunction)) {
				// no call is expected			
				list.add(provider.getNoCallExpected());

			} else if (expectedFunction.equals(provider.getNoCallExpected().getFunctionName())) {
				// no call is expected	
				list.add(provider.getNoCallExpected());

			} else if (!fReportedInvalidCalltraceFunctions.contains(expectedFunction)) {
				// don't report functions twice
				if (fReportedInvalidCalltraceFunctions.isEmpty()) {
					FileUtilities.trace(
						"Import#warning#Function `%s` removed from call trace. "
						+ "(All invalid functions are reported only once)\n",
						expectedFunction);
				}
				else {
					FileUtilities.trace(
						"Import#warning#Function `%s` removed from call trace.\n", expectedFunction);
				}
				fReportedInvalidCalltraceFunctions.add(expectedFunction);

			}
		}
		if (!list.isEmpty()) {
			provider.clearActualCalltrace();
			provider.setExpectedCalltrace(list);
			provider.save();
		}
		// Both flags are set after the first call, so the unsupported-level warnings can come only
		// from that call.
		fTestObjectCallTraceIsSet = true;
		fTestCaseCallTraceIsSet = true;
	}



	/**
	 * Applies stub bodies to the matching test item, creating the stub function for each name;
	 * bodies are grouped per item so each item's provider is saved once. The old format has no
	 * test case or step columns, so every row goes to the test object on every call.
	 */
	private void setStubs(TestCase testCase, TestStep testStep)
	{
		if (fStubs == null)
			return;

		boolean newStubFormat = !fImportAdapter.hasOldStubFormat();

		Map<TestItem<?>, TDBStubCodeProvider> providerMap = new HashMap<TestItem<?>, TDBStubCodeProvider>();
		int currentTestStepNumber = 0;
		if(testStep != null)
			currentTestStepNumber = testStep.getTestStepNumber();

		int size = fStubs.size();
		for(int i=0; i<size; i++) {
			List<?> row = (List<?>)fStubs.get(i);

			// Old and new formats keep the stub name and body in different columns.
			String stub = (String)row.get(newStubFormat ? AdapterConstants.STUBS_STUB_ID : AdapterConstants.OLD_STUBS_STUB_ID);
			String body = (String)row.get(newStubFormat ? AdapterConstants.STUBS_STUB_BODY_ID : AdapterConstants.OLD_STUBS_STUB_BODY_ID);
			TestItem<?> testItem = null;

			if (newStubFormat)
			{
				String testCaseNumber = (String)row.get(AdapterConstants.STUBS_TEST_CASE_ID);
				if(testCaseNumber.length() <= 0)
					continue;
				String testStepNumber = (String)row.get(AdapterConstants.STUBS_TEST_STEP_ID);
				if(testStepNumber.length() <= 0)
					continue;
				String line = (String)row.get(0);
				long tc = parseLong("Stubs", line, testCaseNumber);
				long ts = parseLong("Stubs", line, testStepNumber);

				// Matched as in setPrologEpilog: 0/0 for the test object once, step 0 for the
				// current test case, the current step's number for the step.
				if(fTestObjectStubIsSet == false && tc == 0 && ts == 0)
					testItem = testCase.getTestObject();
				else if(tc == fCurrentTestCaseNumber && ts == currentTestStepNumber)
					if(null != testStep && 0 != ts)
						testItem = testStep;
					else if (0 == ts)
						testItem = testCase;
			}
			else
			{
				testItem = testCase.getTestObject();
			}

			if(null != testItem && null != stub && null != body)
			{
				IDBFunction stubFunction = fImpExProvider.createStubfunction(stub, IFStubUsage.NORMAL_TOBJ);

				TDBStubCodeProvider stubCodeProvider = providerMap.get(testItem);
				// A name that can't be created as a stub function throws; in importData that fails
				// the current row.
				if(stubFunction == null )
				{
					throw new RuntimeException("Cannot stub function '" + stub + "': No such called function within test object");
				}
				if(stubCodeProvider == null)
				{
					stubCodeProvider = TDBFactory.createStubCodeProvider(testItem, TDBProvider.Representation.DISPLAY);
					providerMap.put(testItem, stubCodeProvider);
				}

				stubCodeProvider.createStubCode(stubFunction).setBody(body);
			}
		}

		if (!providerMap.isEmpty())
		{
			Iterator<TDBStubCodeProvider> iterator = providerMap.values().iterator();
			while(iterator.hasNext())
			{
				TDBStubCodeProvider stubCodeProvider = iterator.next();
				stubCodeProvider.save();
			}
		}

		fTestObjectStubIsSet = true;
	}

	/**
	 * Saves whichever of the "Definition:" and "Declaration:" entries of the user code map are
	 * present on the test object.
	 */
	private void setTestObjectDefinitionAndDeclaration(TestCase testCase)
	{
		if (fUserCode == null)
			return;

		String testObjectDefinition = (String)fUserCode.get("Definition:");
		String testObjectDeclarations = (String)fUserCode.get("Declaration:");
		TDBDeclarationsDefinitionsProvider provider = 
				TDBFactory.createDeclarationDefinitionsProvider(testCase.getTestObject(), TDBProvider.Representation.SOURCE);

		if(testObjectDefinition != null)
			provider.setDefinitions(testObjectDefinition);
		if(testObjectDeclarations != null)
			provider.setDeclarations(testObjectDeclarations);

		provider.save();
	}

	/**
	 * Applies the first properties row whose numbers equal the current counters: name,
	 * description, specification and comment always, the repeat count only for a step with a
	 * non-empty value. Rows with empty numbers are skipped.
	 */
	private void setTestItemProperties(TestItem<?> testItemObj)
	{
		if (fTestItemProperties == null)
			return;

		int size = fTestItemProperties.size();
		for(int i=0; i<size; i++) {
			List<?> testItemRow = (List<?>)fTestItemProperties.get(i);
			String testCaseNumber = (String)testItemRow.get(AdapterConstants.PROPERTIES_TEST_CASE_ID);
			String testStepNumber = (String) testItemRow.get(AdapterConstants.PROPERTIES_TEST_STEP_ID);
			if(testCaseNumber.length() <= 0)
				continue;
			if(testStepNumber.length() <= 0)
				continue;
			String line = (String) testItemRow.get(0);
			long tc = parseLong("Properties", line, testCaseNumber);
			long ts = parseLong("Properties", line, testStepNumber);
			// Compared with the counters rather than the item, so callers must set them first;
			// test-case calls run with the step counter at 0.
			if(tc != fCurrentTestCaseNumber || ts != fCurrentTestStepNumber)
				continue;
			String repeatCount = (String) testItemRow.get(AdapterConstants.PROPERTIES_REPEAT_COUNT_ID);
			String name = (String) testItemRow.get(AdapterConstants.PROPERTIES_NAME_ID);
			String description = (String) testItemRow.get(AdapterConstants.PROPERTIES_DESCRIPTION_ID);
			String specification = (String) testItemRow.get(AdapterConstants.PROPERTIES_SPECIFICATION_ID);
			String comment = (String) testItemRow.get(AdapterConstants.PROPERTIES_COMMENT_ID);

			if (testItemObj instanceof TestStep && repeatCount.length() > 0)
				((TestStep)testItemObj).setRepeatCount(new BigDecimal(repeatCount).toBigInteger().intValue());

			testItemObj.setName(name);
			testItemObj.setDescription(description);
			testItemObj.setSpecification(specification);
			testItemObj.setComment(comment);

			break;
		}
	}

	/**
	 * Adds fStep and reports the truncated integer; without a progress object nothing is tracked.
	 */
	private void increasePecentage()
	{
		if (fProgress == null)
			return;

		fPercentage += fStep;
		fProgress.setProgress((int)fPercentage);
	}
	private void setPercentage(double percentage)
	{
		if (fProgress == null)
			return;
		fPercentage = percentage;
		fProgress.setProgress((int)fPercentage);
	}

	/**
	 * Import produces no generated files.
	 */
	@Override
	public void writeRunnables(File outDir)
	{
		// nothing to do here
	}

	// Works for integers only; Float numbers as strings are truncated to integers 
	private Long parseLong(String sheet, String line, String text) {
		// Cuts the text at the first ".0" silently, e.g. "12.0" gives 12; any other '.' warns and
		// truncates, e.g. "3.5" gives 3; anything non-numeric throws NumberFormatException.
		int indexOf1 = text.indexOf(".0");
		int indexOf2 = text.indexOf(".");
		if (indexOf1 != -1) {
			text = text.substring(0, indexOf1);
		} else if (indexOf2 != -1) {
			traceWarning("In sheet " + sheet + ", line " + line + " integer expected, found " + text);
			text = text.substring(0, indexOf2);
		}
		return Long.parseLong(text);
	}

	/**
	 * Warnings sent through here appear only in verbose mode, unlike those written with
	 * FileUtilities.trace directly.
	 */
	private void traceWarning(String warning) {
		if (fVerbose) {
			FileUtilities.trace("Import#warning#" + warning + "\n");
		}
	}

}
