/*
 * Rebuilds a test object's test cases and test steps from its testobject.xml, and remaps the rows
 * in the test database from the old ids to the new ones. A TestItemImporter is built once per
 * module, which prepares the database. It then serves repeated importTestItems calls, which reset
 * the per-object fields and drive the SAX callbacks. startElement and endElement share the current
 * test case, step and scenario buffer, and follow TC_<id>.xml files by parsing them recursively.
 * In non-3.0 mode each test object's mapping from new items to their old ids is kept, so
 * convertTestItems can only use it after that object's importTestItems has run; completeImport
 * finishes the database side.
 */
package com.obbebex.tessy.services.importer;

import com.obbebex.tessy.model.common.api.DefaultTestCase;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.services.common.ProgressAdapter;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TestItemImporter extends DefaultHandler
{
	/**
	 * Each database step connects through this accessor and disconnects in a finally block, so no
	 * connection stays open between SAX callbacks.
	 */
	private TDBDatabaseAccessor 						fTDBDatabaseAccessor;

	private File 										fCurrentFile;
	private TessyTreeItem 								fCurrentObject;
	private TestObject 									fTestObject;
	private TestCase 									fTestCase;
	private TestStep 									fTestStep;
	/**
	 * The id attribute of the testobject element, or 0 when it is absent; database calls use its
	 * negation as the old test object key.
	 */
	private long 										fOldTestObjectId;
	/**
	 * Counts steps of the current test case, starting at 1 per case; every 300th value forces a
	 * flush, and a slow element resets it to 0.
	 */
	private long 										fTestStepCount;
	/**
	 * When true, rows are rewritten in place with updateTestData and state masks are applied;
	 * otherwise changeTestData is used and old ids are recorded in fTestItemMap for a later
	 * convert.
	 */
	private final boolean 								fImport30;
	private final boolean 								fConvert;
	/**
	 * Maps each created case or step to a MyTestCase or MyTestStep that carries its old id; it is
	 * null in 3.0 mode.
	 */
	private Map<TestItem<?>, TestItem<?>> 				fTestItemMap;
	private Map<TestObject, Map<TestItem<?>, TestItem<?>>> 				fTestObjectTestItemMaps;
	/**
	 * CTE object id to kind (CTE_TEST_CASE, CTE_TEST_SEQUENCE or CTE_TEST_STEP); it is null unless
	 * the test object has a CTE file.
	 */
	private Map<Integer, Integer> 						fCTEObjectMap;
	private boolean 									fHasCTEFile;
	private boolean 									fComponentTest;
	private ScenarioTestCase 							fScenarioTestCase;
	private Set<TestDataState> 							fTestDataState;
	private ProgressAdapter 							fProgress;
	/**
	 * Negated new ids written during the current test object; the testobject end tag turns each
	 * one positive again.
	 */
	private Set<Long> 									fTestItemIds;
	/**
	 * Major, minor and patch from the version element, defaulting to 3.0.0; a minor below 1
	 * selects the legacy type codes.
	 */
	private int[] 										fVersion = new int[]{3, 0, 0};
	
	/**
	 * These codes are the values stored in fCTEObjectMap and also the legacy type attribute
	 * values.
	 */
	private static final int CTE_TEST_CASE		 		= 1;
	private static final int CTE_TEST_SEQUENCE 			= 2;
	private static final int CTE_TEST_STEP 				= 3;
	
	/**
	 * True from an opening project or scenario element until its end tag; meanwhile sb collects
	 * the elements written back out as XML.
	 */
	private boolean inscenario = false;
	private StringBuilder sb;
	
	/**
	 * Prepares the database for import with the module's component-test flag and commits; the
	 * disconnect runs even if preparation throws.
	 */
	public TestItemImporter(Module module, boolean import30, boolean convert)
	{
		fTDBDatabaseAccessor = new TDBDatabaseAccessor(module, this);
		fImport30 = import30;
		fConvert = convert;
		fComponentTest = module.getTestType() == TestType.COMPONENT;
		fProgress = ProgressAdapter.newInstance();
		fTestObjectTestItemMaps = new HashMap<TestObject, Map<TestItem<?>,TestItem<?>>>();
		TestDatabase database;
		try
		{
			database = (TestDatabase) fTDBDatabaseAccessor.connect();
			database.prepareImport(fComponentTest);
			database.commit();
		}
		finally
		{
			fTDBDatabaseAccessor.disconnect();
		}
	}

	/**
	 * Lets the database finish the import and commits, always disconnecting afterwards.
	 */
	public void completeImport()
	{
		TestDatabase database;
		try
		{
			database = (TestDatabase) fTDBDatabaseAccessor.connect();
			database.completeImport();
			database.commit();
		}
		finally
		{
			fTDBDatabaseAccessor.disconnect();
		}
	}
	
	/**
	 * Creates a SAX parser factory that does not resolve external entities.
	 */
	private static SAXParserFactory newParserFactory() throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory;
	}

	/**
	 * @param testobject
	 *            A non-null valid test-object.
	 */
	public void importTestItems(TestObject testobject, IProgressMonitor monitor)
	{
		Assert.isNotNull(testobject, "test object is null");

		File cte_file;
		
		// The importer is reused across test objects, so every per-object field is reset before
		// parsing.
		fCTEObjectMap = null;
		fTestObject = testobject;
		fHasCTEFile = false;
		fTestCase = null;
		fTestStep = null;
		fScenarioTestCase = null;
		fTestDataState = null;
		fCurrentObject = null;
		fOldTestObjectId = 0;
		fTestStepCount = 0;
		fProgress = ProgressAdapter.convert(monitor);
		
		cte_file = fTestObject.getFile("CTE File");
		if(cte_file != null && cte_file.isFile())
		{
			fHasCTEFile = true;
			fCTEObjectMap = new CTEObjectMapBuilder(cte_file).getObjectMapping();
		}
		
		// The fresh map is registered under this test object so that convertTestItems can look it
		// up later.
		if(fImport30 == false)
		{
			fTestItemMap = new HashMap<TestItem<?>, TestItem<?>>();
			fTestObjectTestItemMaps.put(fTestObject, fTestItemMap);
		}
		else
		{
			//not needed but keep safety
			fTestItemMap = null;
		}
		
		fTestItemIds = new HashSet<Long>();
		
		try
		{
			File file = new File(testobject.getDatabaseFolder(), "testobject.xml");
			// A separate counting pass sizes the progress task; a count of 0, which includes a
			// missing or unreadable file, gives an indeterminate task.
			int total = new ItemCouter(file).getCount();
			
			fProgress.beginTask(
					String.format("Importing test items for test object `%s`...", testobject.getName()), 
					total == 0 ? IProgressMonitor.UNKNOWN : total);
			
			TestDatabase database = (TestDatabase) fTDBDatabaseAccessor.connect();
			try
			{
				PersistenceHelper.getInstance().flush();
				database.startTransaction();
				// A test object without a testobject.xml has no test items to import.
				if(file.isFile())
				{
					parse(file);
				}
				
				// Only the user-code states of the testobject state_mask survive onto the test
				// object.
				if(fImport30)
				{
					fTestDataState.retainAll(TestDataState.getUserCodeStates());
					fTestObject.setTestDataState(fTestDataState);
				}
			}
			catch(OperationCanceledException e) {} // method was canceled!
			finally
			{
				// Whatever was imported before a cancel or an error is still flushed and
				// committed; the outer catch then hands any error to the progress adapter instead
				// of throwing.
				PersistenceHelper.getInstance().flush();
				fTestObject.commit();
				database.commit();
				fTDBDatabaseAccessor.disconnect();
			}
		}
		catch(Throwable t)
		{
			fProgress.setException(t);
		}
		finally
		{
			fProgress.done();
		}
	}

	/**
	 * Test objects with no items are skipped. Otherwise the map recorded for this object is passed
	 * on, which HashMap.get returns as null if none was registered, as in 3.0 mode.
	 */
	public void convertTestItems(TestObject testobject)
	{
		if(testobject.getTestItems().isEmpty() == false)
		{			
			TDBFactory.createTestObject(testobject).convert(fTestObjectTestItemMaps.get(testobject));
		}
	}
	
	/**
	 * fCurrentFile lets startElement recognise the file being read, so a TC file is parsed only
	 * when it differs from the current one.
	 */
	private void parse(File file)
	{
		InputStream input = null;
		try
		{
			fCurrentFile = file;
			input = new FileInputStream(file);
			SAXParser parser = newParserFactory().newSAXParser();
			parser.parse(input, this);
		}
		catch(final OperationCanceledException e)
		{
			throw e;
		}
		catch(final Throwable t)
		{
			// A cancel passes through unchanged; runtime exceptions are rethrown as they are, and
			// checked ones are wrapped so the SAX callbacks' caller sees one unchecked type.
			t.printStackTrace();
			if(t instanceof RuntimeException)
			{
				throw (RuntimeException) t;
			}
			throw new RuntimeException(t);
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(IOException ioe)
				{
				}
			}
		}
	}
	
	/**
	 * Container elements that the scenario capture writes as an open tag and later closes; any
	 * other element is written self-closing, and since no characters callback exists, text content
	 * is not copied.
	 */
	private boolean checkScenarioClosingTag(String qname) {
		if(
			("worktasks".equals(qname)) ||
			("project".equals(qname)) ||
			("scenario".equals(qname)) ||
			("step".equals(qname)) ||
			("calledfunction".equals(qname)) ||
			("functioncall".equals(qname)) ||
				("calltraces".equals(qname))
				) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Rewrites a start tag into sb with escaped names and values. Each step element also advances
	 * progress, which matches the step count of ItemCouter in component 3.0 mode.
	 */
	private void handleScenarioData(String qname, Attributes attributes) {
		if("step".equals(qname)) {
			fProgress.worked(1);
		}
		sb.append(new StringBuilder("<").append(escape(qname)).toString());
		
		StringBuilder tmpStringBuilder = new StringBuilder();
		
		for(int x = 0; x < attributes.getLength(); x++) {
			tmpStringBuilder.append(String.format(" %s=\"%s\"", escape(attributes.getQName(x)), escape(attributes.getValue(x))));
		}
		
		String toAppend = tmpStringBuilder.toString();
		
		if("scenario".equals(qname)) {
			if(fScenarioTestCase != null) {
				// Only the first id attribute is replaced, so scenario id="17" becomes id="42"
				// when the new scenario test case has id 42.
				toAppend = toAppend.replaceFirst("id *= *\"[0-9]+\"", String.format("id=\"%s\"", Long.toString(fScenarioTestCase.getId())));
			}
		}
		
		sb.append(toAppend);
		
		// Container tags stay open here and get their closing tag in endElement.
		if(checkScenarioClosingTag(qname)) {
			sb.append(">");
		} else {
			sb.append("/>");
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException
	{
		// Cancellation is checked once per element; the exception escapes parse and is swallowed
		// in importTestItems after committing.
		if(fProgress.isCanceled())
		{
			throw new OperationCanceledException();
		}
		
		if("testobject".equals(qname))
		{
			if(fImport30)
			{
				fTestDataState = TestDataState.toSet(XMLHelper.getLong("state_mask", attributes, 0));
			}
			fOldTestObjectId = XMLHelper.getLong("id", attributes, 0);
			updateTestObject(fTestObject);
			fTestObject.getTestItems();
			fCurrentObject = fTestObject;
		} 
		else if("project".equals(qname) || "scenario".equals(qname))
		{
			// Capture starts before the inscenario check below, so the project or scenario tag
			// itself is the first thing written to sb.
			inscenario = true;
			sb = new StringBuilder();
		}
		
		if(inscenario)
		{
			handleScenarioData(qname, attributes);
		} 
		else if("version".equals(qname))
		{
			// For example, "3.1" gives {3, 1, 0}; a part that is not a number leaves its default,
			// and parts beyond three are ignored.
			String[] version = XMLHelper.getString("value", attributes).split("\\.");
			for(int i = 0; i < version.length && i < fVersion.length; ++i)
			{
				try
				{
					fVersion[i] = Integer.parseInt(version[i]);
				}
				catch(Throwable t)
				{
				}
			}
		}
		else if("testcase".equals(qname) || "teststep".equals(qname))
		{
			Object item = null;
			String description = 		XMLHelper.getAttribute("description", attributes);
			String specification = 	XMLHelper.getAttribute("specification", attributes);
			String comment = 			XMLHelper.getAttribute("comment", attributes);
			long id = 				XMLHelper.getLong("id", attributes);
			long foreign_id = 		XMLHelper.getLong("foreign_id", attributes, 0);
			long state_mask = 		XMLHelper.getLong("state_mask", attributes, 0);
			String name = 			XMLHelper.getAttribute("name", attributes, "");
			// The start time lets a slow element trigger a flush further down.
			long started = 			System.currentTimeMillis();
			int type = 				XMLHelper.getInt("type", attributes);
			Set<TestItemType> type_set = EnumSet.noneOf(TestItemType.class);
			
			// Before version x.1 the type is a single code, where 1 to 3 mean CTE and any other
			// value means USER; later versions store a bitmask decoded by fromMask.
			if(fVersion[1] < 1)
			{
				switch(type)
				{
				case CTE_TEST_CASE:
				case CTE_TEST_SEQUENCE:
				case CTE_TEST_STEP:
					type_set.add(TestItemType.CTE);
					break;
				default:
					type_set.add(TestItemType.USER);
					break;
				}
			}			
			else
			{
				type_set = TestItemType.fromMask(type);
			}
			
			// In non-3.0 imports a CTE item falls back to USER when it has no foreign id, when
			// there is no CTE file or CTE File attribute, or, for a step, when its case is a USER
			// item.
			if(fImport30 == false && type_set.contains(TestItemType.CTE))
			{
				if("testcase".equals(qname) == true)
				{
					if((0 == foreign_id) || (fHasCTEFile == false))
					{
						type_set = EnumSet.of(TestItemType.USER);
					}
					else if(fTestObject.getAttribute("CTE File") == null)
					{
						//no internal CTE object! Force User Item.
						type_set = EnumSet.of(TestItemType.USER);
					}
					
					if(type_set.contains(TestItemType.CTE))
					{
						// fCTEObjectMap is non-null here because a CTE type only survives with
						// fHasCTEFile set. For example, foreign id 12 mapped to CTE_TEST_CASE in a
						// non-component test has its foreign id cleared, while a sequence or step
						// keeps it.
						Integer cte_type = fCTEObjectMap.get((int)foreign_id);
						if(null != cte_type) 
						{
							switch(cte_type) 
							{
								case CTE_TEST_STEP:	
								case CTE_TEST_SEQUENCE:
									//don't set foreign_id to 0
									break;
								default:
									if(fComponentTest == false)
									{
										foreign_id = 0;
									}
							}
						}
					}
				}
				else if(fTestCase != null)
				{
					if((0 == foreign_id) || fTestCase.getTestItemType().contains(TestItemType.USER))
					{
						type_set = EnumSet.of(TestItemType.USER);
					}
				}
			}
			
			if("testcase".equals(qname))
			{
				// If a separate TC file exists for this case, it is parsed recursively and this
				// element is skipped; inside that file the same element matches fCurrentFile and
				// is created.
				File file = new File(fTestObject.getDatabaseFolder(), String.format("TC_%s.xml", XMLHelper.hexString(id)));
				
				if(file.exists() == true && fCurrentFile.equals(file) == false)
				{
					parse(file);
					return;
				}
				
				if(fComponentTest == true)
				{
					item = fScenarioTestCase = fTestObject.createScenarioTestCase(name);
					fCurrentObject = fScenarioTestCase;
				}
				else
				{
					item = fTestCase = fTestObject.createTestCase(name, type_set);
					fCurrentObject = fTestCase;
				
					// After creation a foreign id that the CTE file lists as a plain test case is
					// cleared, so only sequence and step ids are assigned.
					if(fHasCTEFile == true && type_set.contains(TestItemType.CTE))
					{
						if(foreign_id != 0 && fCTEObjectMap.containsKey((int)foreign_id))
						{
							if(CTE_TEST_CASE == fCTEObjectMap.get((int)foreign_id))
							{
								foreign_id = 0;
							}
						}
					}
				}
				
				// A new case starts without a current step, which lets the first teststep below
				// choose between reusing and creating.
				fTestStep = null;
				fTestStepCount = 1L;
			}
			else if(fComponentTest == false)
			{
				// The first step of a non-master case reuses the case's first existing item, cast
				// to TestStep, while master cases and later steps create new ones.
				if(fTestStep == null)
				{
					if(fTestCase.getTestItemType().contains(TestItemType.MASTER)) 
					{
						item = fTestStep = fTestCase.createTestStep(name, type_set);
						++fTestStepCount;
					}
					else
					{
						item = fTestStep = (TestStep) fTestCase.getTestItems().get(0);
					}
				}
				else
				{
					item = fTestStep = fTestCase.createTestStep(name, type_set);
					++fTestStepCount;
				}
				fTestStep.setRepeatCount(XMLHelper.getInt("repeat_count", attributes, 1));
				// Bit 1 of the mask gives TESTDATA, and bit 2 gives EXECUTEABLE plus TESTDATA, so
				// masks 2 and 3 both yield both states.
				if(fConvert)
				{
					Set<TestDataState> state = new HashSet<TestDataState>();
					if((1L & state_mask) == 1L)
					{
						state.add(TestDataState.TESTDATA);
					}
					if((2L & state_mask) == 2L)
					{
						state.add(TestDataState.EXECUTEABLE);
						state.add(TestDataState.TESTDATA);
					}
					fTestStep.setTestDataChanged(state.toArray(new TestDataState[0]));
				}
				fCurrentObject = fTestStep;
			}
			
			// item stays null for a teststep in a component test, which then gets no properties
			// and no database update.
			if(null != item) 
			{
				if(0 != foreign_id)
				{
					((TestItem<?>)item).assignForeignId(foreign_id);
				}
				
				((TestItem<?>)item).setName(name);
				((TestItem<?>)item).setDescription(description);
				((TestItem<?>)item).setSpecification(specification);
				((TestItem<?>)item).setComment(comment);				
			}
			
			// An element taking over 250 ms forces a flush and restarts the count; otherwise a
			// flush happens whenever the step count reaches a multiple of 300.
			if((System.currentTimeMillis() - started) > 250)
			{
				System.out.println("Flushing execution time");
				PersistenceHelper.getInstance().flush();
				fTestStepCount = 0;
			}
			else if(fTestStepCount % 300 == 0)
			{
				System.out.println("Flushing execution count");
				PersistenceHelper.getInstance().flush();
			}

			if(item instanceof TestStep)
			{
				updateTestStep((TestStep) item, id, state_mask);
			}
			else if(item instanceof TestCase || item instanceof ScenarioTestCase)
			{
				updateTestCase((TestItem<?>)item, id, state_mask);
			}
			// Progress counts test cases in component non-3.0 imports and teststeps otherwise,
			// matching what ItemCouter counted.
			if(fComponentTest == true && fImport30 == false)
			{
				if("testcase".equals(qname))
	    	    {
					fProgress.worked(1);
				}
			}
	    	else 
    	    {
		    	if("teststep".equals(qname))
		    	{
					fProgress.worked(1);						    			
		    	}
    	    }
		}
		else if("requirement".equals(qname))
		{
			// The requirement is linked to whichever test object, case or step was opened most
			// recently.
			ImportHelper.getInstance().linkRequirement(fCurrentObject, attributes);
		}
	}
	
	private void updateTestObject(TestObject testobject)
	{
		if(fImport30 == true)
		{
			testobject.removeTestDataState(TestDataState.getExecutionStates());
		}
	}

	/**
	 * In 3.0 mode a mask of -1 gives no state, execution states are dropped, and an empty result
	 * leaves the item's state untouched. Scenario test cases stop there; other cases have their
	 * test data re-keyed in the database.
	 */
	private void updateTestCase(TestItem<?> testcase, long old_testcase_id, long state_mask)
	{
		if(fImport30)
		{
			Set<TestDataState> state = -1L != state_mask ? 
					TestDataState.toSet(state_mask) : 
					new HashSet<TestDataState>(0);			
			state.removeAll(TestDataState.getExecutionStates());
			if(false == state.isEmpty())
			{
				testcase.setTestDataState(state);
			}
			if(testcase instanceof ScenarioTestCase)
			{
				return;
			}
			
			TestDatabase database;
			try
			{
				database = (TestDatabase) fTDBDatabaseAccessor.connect();
				// The foreign id is preferred, so foreign id 7 gives -7, and foreign id 0 with id
				// 120 gives -120; the testobject end tag later flips these to positive.
				long new_testcase_id = -(testcase.getForeignId() != 0 ? testcase.getForeignId() : testcase.getId());				
				fTestItemIds.add(new_testcase_id);
				database.updateTestData(-fOldTestObjectId, -fOldTestObjectId, old_testcase_id, new_testcase_id);
				database.commit();				
			}
			finally
			{
				fTDBDatabaseAccessor.disconnect();
			}
		}
		else
		{
			// keep the old id so the test data can be converted later
			MyTestCase my_testcase = new MyTestCase(old_testcase_id);
			fTestItemMap.put(testcase, my_testcase);
		}
	}
	/**
	 * Re-keys a step's test data from its old id to its negated new id and sets its data state:
	 * CALLTRACE in non-3.0 mode, or the mask minus execution states in 3.0 mode.
	 */
	private void updateTestStep(TestStep teststep, long old_teststep_id, long state_mask)
	{
		TestDatabase database;
		try
		{
			database = (TestDatabase) fTDBDatabaseAccessor.connect();
			long new_teststep_id;
			Set<TestDataState> state = new HashSet<TestDataState>();
			if(fImport30 == false)
			{				
				new_teststep_id = -(teststep.getForeignId() == 0 ? teststep.getId() : teststep.getForeignId());				
				database.changeTestData(-fOldTestObjectId, -fOldTestObjectId, old_teststep_id, new_teststep_id);
				fTestItemIds.add(new_teststep_id);
				
				// The parent's entry exists because the testcase element was handled, through
				// updateTestCase, before any of its steps.
				MyTestCase my_testcase = (MyTestCase) fTestItemMap.get(teststep.getTestCase());				
				MyTestStep my_teststep = new MyTestStep(my_testcase, old_teststep_id);
				fTestItemMap.put(teststep, my_teststep);
				
				String calltrace = database.getExpectedCalltrace(-fOldTestObjectId, new_teststep_id);
				if(null != calltrace && calltrace.isEmpty() == false)
				{
					state.add(TestDataState.CALLTRACE);
				}
			}
			else
			{
				// In 3.0 mode a foreign id replaces the XML id as the old key, so foreign id 9
				// maps rows from 9 to -9.
				if(teststep.getForeignId() != 0)
				{
					old_teststep_id = teststep.getForeignId();
					new_teststep_id = -old_teststep_id;
				}
				else
				{
					new_teststep_id = -teststep.getId();
				}				
				database.updateTestData(-fOldTestObjectId, -fOldTestObjectId, old_teststep_id, new_teststep_id);				
				fTestItemIds.add(new_teststep_id);
				state = TestDataState.toSet(state_mask);				
				state.removeAll(TestDataState.getExecutionStates());
			}
			database.commit();

			if(false == state.isEmpty())
			{
				teststep.setTestDataState(state);
			}
		}
		finally
		{
			fTDBDatabaseAccessor.disconnect();
		}
	}
	
	/**
	 * Besides the XML entities, CR, LF and tab become character references so they survive inside
	 * attribute values, for example "a<b\n" becomes "a&lt;b&#10;".
	 */
	private String escape(String string) {
		return StringEscapeUtils.escapeXml(string).replaceAll("\\r", "&#13;").replaceAll("\\n", "&#10;").replaceAll("\\t", "&#9;");
	}

	@Override
	public void endElement(String uri, String localName, String qname) throws SAXException
	{

		// Closing tags are written only for container names while capturing, matching the open
		// tags left by handleScenarioData.
		if(checkScenarioClosingTag(qname) && inscenario) {
			sb.append(String.format("</%s>", escape(qname)));
		}
		
		if("project".equals(qname)) {
			inscenario = false;
			if(fTestObject != null) {
				fTestObject.setCustomData(sb.toString());
			}
		} else if("scenario".equals(qname)) {
			inscenario = false;
			if(fScenarioTestCase != null) {
				fScenarioTestCase.setScenario(sb.toString());
			}
		} else if("testcase".equals(qname)) {
			fTestCase = null;
			fTestStep = null;
			fScenarioTestCase = null;
		} else if("testobject".equals(qname)) {
			TestDatabase database;
			try
			{
				database = (TestDatabase) fTDBDatabaseAccessor.connect();
				if(fImport30 == true)
				{
					database.fixTestObject(-fOldTestObjectId);
				}
				if(fImport30 == false)
				{
					for(long old_teststep_id : fTestItemIds)
					{
						database.changeTestData(-fOldTestObjectId, -fOldTestObjectId, old_teststep_id, -old_teststep_id);
					}
				}
				else
				{
					for(long old_teststep_id : fTestItemIds)
					{
						database.updateTestData(-fOldTestObjectId, -fOldTestObjectId, old_teststep_id, -old_teststep_id);
					}
				}
				database.updateTestData(-fOldTestObjectId, fTestObject.getId(), 0, 0);
				database.commit();
			}
			finally
			{
				fTDBDatabaseAccessor.disconnect();
			}				
		}
	}
	
	/**
	 * Only getId is overridden, so the object carries nothing but the old test case id used for
	 * the later conversion.
	 */
	private class MyTestCase extends DefaultTestCase
	{
		final long 						fId;
		
		public MyTestCase(long id) 
		{
			fId = id;
		}
		
		@Override
		public long getId()
		{
			return fId;
		}
	}

	/**
	 * Carries the old step id and its parent's old-id case, so the conversion can find both old
	 * keys.
	 */
	private class MyTestStep extends DefaultTestStep
	{
		final long 						fId;
		final MyTestCase 				fParent;
		
		/* package */ MyTestStep(MyTestCase testcase, long id) 
		{
			fId = id;
			fParent = testcase;
		}

		@Override
		public long getId()
		{
			return fId;
		}
		@Override
		public TestCase getTestCase()
		{
			return fParent;
		}
	}
	
	/**
	 * A counting pass over the same files; any parse error is swallowed, so the count may be
	 * partial or 0.
	 */
	private class ItemCouter extends DefaultHandler
	{
		private int fCount = 0;
		private File fFile;
		
		/* package */ ItemCouter(File file)
		{
			fFile = file;
			InputStream input = null;
			try
			{
				input = new FileInputStream(file);
			    newParserFactory().newSAXParser().parse(input, this);
			}
			catch(final Throwable t)
			{
			}
			finally
			{
				if(input != null)
				{
					try
					{
						input.close();
					}
					catch(IOException ioe)
					{
					}
				}
			}
		}
		
		/* package */ int getCount()
		{
			return fCount;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// In component tests it counts scenario step elements for 3.0 and testcase elements
			// otherwise; in other tests it counts teststeps and follows TC files recursively, as
			// the import does.
			if(fComponentTest == true)
			{
				if(fImport30)
				{
					if("step".equals(qName))
					{
						++fCount;
					}
				}
				else
				{
					if("testcase".equals(qName))
					{
						++fCount;
					}
				}
			}
			else
			{
				if("testcase".equals(qName))
				{
					long id = XMLHelper.getLong("id", attributes);
			    	File file = new File(fTestObject.getDatabaseFolder(), String.format("TC_%s.xml", XMLHelper.hexString(id)));
		    		if(file.exists() == true && fFile.equals(file) == false)
		    		{
		    			fCount += new ItemCouter(file).getCount();
		    			return;
		    		}
				}
				else if("teststep".equals(qName))
				{
					++fCount;
				}
			}
		}
	}

	/**
	 * Reads a CTE text file line by line: a line reading TestCase, TestSequence or TestStep
	 * followed by a line like "  Id : 12" records 12 with that kind.
	 */
	private class CTEObjectMapBuilder
	{
	    private final Pattern fIdPattern                 = Pattern.compile("^\\s+Id\\s+:\\s+(\\d+)");
	    
	    private final Pattern fTestCasePattern           = Pattern.compile("^TestCase\\s*$");
	    private final Pattern fTestSequencePattern       = Pattern.compile("^TestSequence\\s*$");
	    /**
	     * Only the TestStep line may be indented; TestCase and TestSequence must start at the
	     * line's beginning.
	     */
	    private final Pattern fTestTestStepPattern 	 	 = Pattern.compile("^\\s*TestStep\\s*$");
	    
	    private final Map<Integer, Integer> fObjectMaping = new HashMap<Integer, Integer>();

	    /* package */ CTEObjectMapBuilder(File file)
		{
	    	parse(file);
		}
		
		/* package */ Map<Integer, Integer> getObjectMapping()
		{
			return fObjectMaping;
		}
		
    	private void parse(File file)
    	{
    		FileReader reader = null;
			try
			{
				BufferedReader br = new BufferedReader(reader = new FileReader(file));
				
				String line;
				// The line after a keyword is consumed as the id line, so it is never itself
				// tested as a keyword.
				while( (line = br.readLine()) != null)
				{
				    if(fTestCasePattern.matcher(line).find())
				    {
				    	addObject(br.readLine(), CTE_TEST_CASE);
				    	continue;
				    }
				    if( fTestSequencePattern.matcher(line).find() )
				    {
				    	addObject(br.readLine(), CTE_TEST_SEQUENCE);
				    	continue;
				    }
				    if(fTestTestStepPattern.matcher(line).find() )
				    {
				    	addObject(br.readLine(), CTE_TEST_STEP);
				    	continue;
				    }
				}
			}
			catch(final IOException e) 
			{
			}
			finally
			{
				if(null != reader)
				{
					try
					{
						reader.close();
					}
					catch(Throwable t)
					{				
					}
				}
			}
    	}
    	
    	/**
    	 * A null line, a line not matching the id pattern, or a number too large for int is
    	 * ignored; a repeated id keeps the last kind read.
    	 */
    	private void addObject(String line_with_id, int object_type)
    	{
    		if(null != line_with_id)
    		{
    			Matcher matcher = fIdPattern.matcher(line_with_id);
    			if(matcher.find())
    			{
    				try
    				{
	    				int id = Integer.parseInt(matcher.group(1));
	    				fObjectMaping.put(id, object_type);
    				}
    				catch(Throwable t)
    				{
    				    	// catch the exception but do nothing here
    				}
    			}
    		}
    		
    	}

	}
}
