package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.views.plot.model.TreeRoot;

import java.util.List;

/**
 * The Test Helper class allows to hande special cases for test cases and test
 * steps faster and easier.
 * 
 */
public class TestItemHelper {

    /*
     * Util stuff
     */
    
    /**
     * Checks if there are specific includes/excludes of {@link TestCase} from
     * {@link Plot}.
     * 
     * @param testCase
     * @param plot
     * @return <code>false</code> if plot or test case is <code>null</code>
     */
    public static boolean isIncluded(TestCase testCase, Plot plot) {

        if (plot == null) {
            return false;
        }
        if (testCase == null) {
            return false;
        }

        // check filter
        long[] includeList = plot.getIncludeList();
        long[] excludeList = plot.getExcludeList();

        // A non-empty include list decides alone; the exclude list is then never consulted, so an
        // id in both lists counts as included.
        if (includeList != null && includeList.length > 0) {
            // Be aware: includeList has priority over excludeList!!!

            for (long id : includeList) {
                if (testCase.getId() == id) {
                    return true;
                }
            }
            return false;
        } else if (excludeList != null && excludeList.length > 0) {

            // if we are here there is no includeList, but a valid
            // excludeList !
            for (long id : excludeList) {
                if (testCase.getId() == id) {
                    return false;
                }
            }
            // With only an exclude list, every test case not named in it is included.
            return true;
        } else {
            // No include and no exclude entries means every test case is included.
            return true;
        }
    }

    /**
     * Inclusion is decided per test case only, so all steps of an included case are included; a
     * null testStep throws.
     */
    public static boolean isIncluded(TestStep testStep, Plot plot) {

        // checking includes and excludes from ts plots
        TestCase testCase = testStep.getTestCase();
        return isIncluded(testCase, plot);
    }

    /**
     * Returns the index of a {@link TestItem} for the range of represented
     * {@link TestObject}.
     * 
     * @return -1 if test item is not within list
     */
    public static int getTestStepIndex(TreeRoot root, TestStep testStep,
            Plot plot) {

        // The index counts steps across all included test cases in list order, so steps of
        // excluded cases take no index; e.g. included cases with 3 and 2 steps give the second
        // case's first step index 3.
        int index = 0;
        List<TestItem<?>> testCases = root.getTestObject().getTestCaseList();
        for (TestItem<?> item : testCases) {
            if (item instanceof TestCase) {
                TestCase testCase = (TestCase) item;

                if (!isIncluded(testCase, plot)) {
                    continue;
                }

                for (TestStep ts : testCase.getTestStepList()) {
                    // Steps are matched by identity, not equals.
                    if (ts == testStep) {
                        return index;
                    }
                    index++;
                }

            }
        }
        // something wrong
        return -1;
    }

    /**
     * Returns the index of a {@link TestItem} for the range of represented
     * {@link TestCase}.
     * 
     * @return index of test step in test case, -1 if not found or not included
     */
    public static int getTestStepIndex(TestCase testCase, TestStep testStep,
            Plot plot) {

        // An excluded test case yields -1 even when the step belongs to it.
        if (!isIncluded(testCase, plot)) {
            return -1;
        }

        int index = 0;
        List<TestStep> testSteps = testCase.getTestStepList();
        for (TestStep ts : testSteps) {
            if (ts == testStep) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Returns the highest index of a {@link TestStep} for the range of
     * represented {@link TestObject}.
     * 
     * @param root
     * @param plot
     * @return -1 if there is no included test step
     */
    public static int getHighestTestStepIndex(TreeRoot root, Plot plot) {

        // Starts at -1 so the result is the zero-based index of the last included step; e.g. 5
        // included steps give 4, none give -1.
        int index = -1;
        List<TestItem<?>> testCases = root.getTestObject().getTestCaseList();
        for (TestItem<?> item : testCases) {
            if (item instanceof TestCase) {
                TestCase testCase = (TestCase) item;

                // check test case
                if (!isIncluded(testCase, plot)) {
                    continue;
                }

                for (TestStep testStep : testCase.getTestStepList()) {

                    // check test step
                    if (!isIncluded(testStep, plot)) {
                        // Never taken for steps of a case that passed the check above, since step
                        // inclusion follows its test case.
                        continue;
                    }

                    index++;
                }
            }
        }
        return index;
    }

    /**
     * Walks the same order as getTestStepIndex(TreeRoot, ...), so the two map index and step back
     * and forth; returns null if index is negative or past the last included step.
     */
    public static TestStep getTestStep(TreeRoot root, int index, Plot plot) {

        int currentIndex = 0;
        List<TestItem<?>> testCases = root.getTestObject().getTestCaseList();
        for (TestItem<?> item : testCases) {
            if (item instanceof TestCase) {
                TestCase testCase = (TestCase) item;

                // check test case
                if (!isIncluded(testCase, plot)) {
                    continue;
                }

                for (TestStep testStep : testCase.getTestStepList()) {

                    if (currentIndex == index) {
                        return testStep;
                    }

                    currentIndex++;
                }
            }
        }
        return null;
    }

    /**
     * Counts from list lengths, not by checking ids against the test cases, so ids in the lists
     * that match no test case still change the result.
     */
    public static int getNumberOfIncludedTestCases(TreeRoot root, Plot plot) {

        long[] includeList = plot.getIncludeList();
        long[] excludeList = plot.getExcludeList();

        // Same priority as isIncluded: a non-empty include list decides and the exclude list is
        // ignored.
        if (includeList == null || includeList.length <= 0) {
            if (excludeList == null || excludeList.length <= 0) {
                return root.getTestObject().getTestCaseList().size();
            } else {
                // Can be wrong or negative when excludeList holds ids not in this test object or
                // holds duplicates.
                return root.getTestObject().getTestCaseList().size()
                        - excludeList.length;
            }
        } else {
            // includeList has priority over excludeList
            return includeList.length;
        }
    }

    public static TestCase getFirstIncludedTestCase(TreeRoot root, Plot plot) {

        // Unlike the other lookups here, a null root, test object or case list yields null instead
        // of throwing.
        if (root == null) {
            return null;
        }

        TestObject testObject = root.getTestObject();

        if (testObject == null) {
            return null;
        }
        List<TestItem<?>> testCases = testObject.getTestCaseList();

        if (testCases == null) {
            return null;
        }

        for (TestItem<?> item : testCases) {
            if (item instanceof TestCase) {
                TestCase testCase = (TestCase) item;
                if (isIncluded(testCase, plot)) {
                    return testCase;
                }
            }
        }
        return null;
    }

    /**
     * Only the first included test case is examined; if it has no steps the result is null even
     * when a later included case has steps.
     */
    public static TestStep getFirstIncludedTestStep(TreeRoot root, Plot plot) {

        TestCase testCase = getFirstIncludedTestCase(root, plot);

        if (testCase == null) {
            return null;
        }

        List<TestStep> testSteps = testCase.getTestStepList();

        if (testSteps == null) {
            return null;
        } else if (testSteps.size() == 0) {
            return null;
        } else {
            // first!
            return testSteps.get(0);
        }
    }

    public static TestStep[] getFirstAndLastIncludedTestStep(TestCase testCase,
            Plot plot) {

        // A null testCase throws here, before the inclusion check runs.
        List<TestStep> testSteps = testCase.getTestStepList();
        if (testSteps == null) {
            return null;
        } else if (testSteps.size() == 0) {
            return null;
        } else {

            if (!isIncluded(testCase, plot)) {
                return null;
            }
            // first and last
            return new TestStep[] { testSteps.get(0),
                    testSteps.get(testSteps.size() - 1) };
        }
    }
}
