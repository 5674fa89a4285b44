package com.obbebex.tessy.idb.api.plots;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Plot definition. A null include list and a null exclude list together mean every test step is
 * plotted.
 */
public interface Plot {

	/**
	 * Set title which should be display in User Interface. 
	 * @param title
	 */
	void setTitle(String title);
	int getId();
	String getTitle();
	void setMode(PlotMode plotType);
	PlotMode getMode();

	/** 
	 * Test Case or Test Step IDs which will be ignored
	 */
	void setExcludeList(long[] excludeList);
	long[] getExcludeList();

	/** 
	 * Test Case or Test Step IDs which will be used
	 */
	void setIncludeList(long[] includeList);
	long[] getIncludeList();
	
	void setUseForReport(boolean useForReport);
	boolean useForReport();

	/**
	 * Returns plot filename which will correspond to given testCaseId 
	 * @param testCaseId
	 * @return filename
	 */
	String getFilename(long testCaseId, long testStepId);


	PlotParameter createParameter(IFObject ifObject,
			                                 IFPass ifPass,
			                                 int[] arrayIndex,
			                                 String name,
			                                 String dynamic,
			                                 boolean logAllDynamic);

	void updateParameter(PlotParameter plotParameter, IFPass passing);

	void removeParameter(PlotParameter plotParameter);

	List<PlotParameter> getParameter();

	PlotParameter findParameter(IFObject ifObject, int[] arrayIndex, String name, String dynamic);


	/* Helper Classes */

	/**
	 * Helper static method to get default Plot title for Browser etc.
	 */
	static final class Title {
		public static String getDefault(Plot plot){
			return getDefault(plot, null);
		}
		public static String getDefault(Plot plot, TestItem<?> item){
			// Example: two parameters give Variable "a", "b"; five give Variable "a", "b", "c",
			// ... followed by the test case or step suffix.
			StringBuffer buf = new StringBuffer();
			List<PlotParameter> parameters = plot.getParameter();
			if (parameters == null || parameters.size() == 0){
				buf.append("[no variables]");
			} else {
				// variable "x", "y", "z"
				// variable "x", "y"...
				buf.append("Variable ");
				boolean varCountGreaterThetwo = false;
				// The last parameter is held back and written after the loop unless the list was
				// cut short.
				for (int i = 0; i < parameters.size()-1; i++) {
					buf.append('"');
					buf.append(parameters.get(i));
					buf.append('"');
					buf.append(", ");
					// The break fires after the third name has been written, so at most three
					// names appear before the ellipsis. With exactly four parameters the loop ends
					// naturally, since i only reaches 2, and all four are printed.
					if (i >= 2){
						varCountGreaterThetwo = true;
						break;
					}
				}
				if(varCountGreaterThetwo){
					buf.append("...");
				} else {
					buf.append('"');
					buf.append(parameters.get(parameters.size()-1));
					buf.append('"');					
				}
			}
			PlotMode mode = plot.getMode();
			// An item that is neither a TestCase nor a TestStep, including null, adds no suffix
			// here.
			if (mode == PlotMode.TS_PLOT) {
				// for test case {x}
				TestCase tc = null;
				if (item instanceof TestCase){
					tc = (TestCase) item;
				} else if (item instanceof TestStep) {
						tc = ((TestStep) item).getTestCase();
				}
				if (tc != null){
					// for test case cc:1
					buf.append(" for Test Case ");
					buf.append(tc.getTestCaseNumber());
				}
			} else if (mode == PlotMode.ARRAY_PLOT && item instanceof TestStep) {
				TestStep ts = (TestStep) item;
				// for test step 1.1
				buf.append(" for Test Step ");
				buf.append(ts.getTestCaseNumber());
				buf.append('.');
				buf.append(ts.getTestStepNumber());
			}
			return buf.toString();
		}
	}

	/**
	 * Get included or excluded <code>TestCases</code> or <code>TestSteps</code> for a Plot.
	 * @see Includes#getIncludedTestCases(Plot, TestObject)<br>
	 * {@link Includes#getExclucedTestCases(Plot, TestObject)}<br>
	 * {@link Includes#getIncludedTestSteps(Plot, TestCase)}<br>
	 * {@link Includes#getIncludedTestSteps(Plot, TestObject)}<br>
	 * {@link Includes#getExcludedTestSteps(Plot, TestCase)}
	 * {@link Includes#getExcludedTestSteps(Plot, TestObject)}
	 */
	static final class Includes{
		/**
		 * A test case counts as included only if at least one of its steps is included, so a case
		 * with no steps is never included.
		 */
		public static List<TestCase> getIncludedTestCases(Plot plot, TestObject testObject) {
			List<TestCase> testCases = new ArrayList<TestCase>();
			for(TestItem<?> testItem: testObject.getTestCaseList()){
				if(testItem instanceof TestCase){
					TestCase testCase = (TestCase) testItem;
					List<TestStep> testSteps = getIncludedTestSteps(plot, testCase);
					if(!testSteps.isEmpty()){
						// test case is included if it has at least one test step included.
						testCases.add(testCase);
					}
				}
			}
			return testCases;
		}
		public static List<TestCase> getExclucedTestCases(Plot plot, TestObject testObject) {
			List<TestCase> testCases = new ArrayList<TestCase>();
			for(TestItem<?> testItem: testObject.getTestCaseList()){
				if(testItem instanceof TestCase){
					testCases.add((TestCase) testItem);
				}
			}
			// removeAll depends on equals of TestCase.
			testCases.removeAll(Includes.getIncludedTestCases(plot, testObject));
			return testCases;
		}
		public static List<TestStep> getIncludedTestSteps(Plot plot, TestObject testObject) {
			List<TestStep> testSteps = new ArrayList<TestStep>();
			for(TestItem<?> testItem: testObject.getTestCaseList()){
				if(testItem instanceof TestCase){
					testSteps.addAll(getIncludedTestSteps(plot, (TestCase) testItem));
				}
			}
			return testSteps;
		}
		public static List<TestStep> getExcludedTestSteps(Plot plot, TestObject testObject) {
			List<TestStep> testSteps = new ArrayList<TestStep>();
			for(TestItem<?> testItem: testObject.getTestCaseList()){
				if(testItem instanceof TestCase){
					testSteps.addAll(((TestCase)testItem).getTestStepList());
				}
			}
			testSteps.removeAll(getIncludedTestSteps(plot, testObject));
			return testSteps;
		}
		/**
		 * If both lists are set, a case id in the include list wins over the exclude list. At step
		 * level only the include list is consulted, and the exclude list is ignored. Every path
		 * returns a new list the caller may modify.
		 */
		public static List<TestStep> getIncludedTestSteps(Plot plot, TestCase testCase) {
			
			Set<Long> includeList = getIncludes(plot);
			Set<Long> excludeList = getExcludes(plot);
			
			if (includeList == null && excludeList == null){
				// all are in
				return new ArrayList<TestStep>(testCase.getTestStepList());
			} else {
				// only some are in
				long testCaseId = testCase.getId();
				if( includeList != null && includeList.contains(testCaseId)){
					// testCase is included complete
					return new ArrayList<TestStep>(testCase.getTestStepList());
				} else if( excludeList != null && excludeList.contains(testCaseId)){
					// testCase is excluded complete
					return new ArrayList<TestStep>();
				} else {
					// subset of testSteps in testCase
					List<TestStep> testSteps = new ArrayList<TestStep>();
					if(includeList != null) {
						for (TestStep testStep : testCase.getTestStepList()) {
							if(includeList.contains(testStep.getId()) ){
								testSteps.add(testStep);
							}
						}
					} else if(excludeList != null) {
						for (TestStep testStep : testCase.getTestStepList()){
							if(!excludeList.contains(testStep.getId()) ){
								testSteps.add(testStep);
							}
						}
					}
					return testSteps;
				}
					
			}
		}
		public static List<TestStep> getExcludedTestSteps(Plot plot, TestCase testCase) {
			List<TestStep> testSteps = new ArrayList<TestStep>(testCase.getTestStepList());
			testSteps.removeAll(getIncludedTestSteps(plot, testCase));
			return testSteps;
		}
		/**
		 * Get first included testCase for a given Plot.
		 * It can return null if all testCases are excluded and only some testSteps included!
		 * @param plot
		 * @param testObject
		 * @return
		 */
		public static TestCase getFirstIncludedTestCase(Plot plot, TestObject testObject){
			TestStep testStep = getFirstIncludedTestStep(plot, testObject);
			if (testStep == null){
				return null;
			} else {
				return testStep.getTestCase();
			}
		}
		/**
		 * Unlike getIncludedTestSteps, this requires the case id itself to pass isIncluded. So
		 * with an include list that names only steps, it returns null even when steps are
		 * included.
		 */
		public static TestStep getFirstIncludedTestStep(Plot plot, TestObject testObject){
			Set<Long> includeList = getIncludes(plot);
			Set<Long> excludeList = getExcludes(plot);
			
			for (TestItem<?> testItem : testObject.getTestCaseList()) {
				if (testItem instanceof TestCase) {
					TestCase testCase = (TestCase) testItem;
					if (isIncluded(plot, includeList, excludeList, testCase)) {
						for (TestStep  testStep : testCase.getTestStepList()){
							if (isIncluded(plot, includeList, excludeList, testStep)) {
								return testStep;
							}
						}
					}
				}
			}
			return null;
		}
		/**
		 * Check whether a TestItem is included in a plot.
		 * @see Plot
		 * @param plot
		 * @param includeList including list from plot
		 * @param excludeList excluding list from plot
		 * @param testItem TestItem to check inclusion
		 * @return
		 */
		private static boolean isIncluded(Plot plot,
		        								Set<Long> includeList,
		        								Set<Long> excludeList,
		         								TestItem<?>  testItem) {
			Long id = testItem.getId();
			// The include list takes precedence: when present, the exclude list is not consulted.
			if (includeList != null){
				return includeList.contains(id);
			} else if (excludeList != null){
				return !excludeList.contains(id);
			}
			return true;
		}
		/**
		 * Null means no include list at all. An empty array gives an empty set, which then
		 * includes nothing.
		 */
		private static Set<Long> getIncludes(Plot plot) {
			long[] iL = plot.getIncludeList();
			if(iL == null){
				return null;
			} else {
				Set<Long>includeList = new HashSet<Long>();
				for(long includeId: iL){
					includeList.add(includeId);
				}
				return includeList;
			}
		}
		private static Set<Long> getExcludes(Plot plot) {
			long[] eL = plot.getExcludeList();
			if(eL == null){
				return null;
			} else {
				Set<Long>excludeList = new HashSet<Long>();
				for(long excludeId : eL){
					excludeList.add(excludeId);
				}
				return excludeList;
			}
		}
		
	}
}
