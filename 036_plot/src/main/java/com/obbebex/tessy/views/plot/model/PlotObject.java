/*
 * Tree node wrapping a Plot under a TreeRoot, whose children are VariableObjects that in turn hold
 * SignalObjects. It keeps a data-valid flag together with the test case (test step plots) or test
 * step (array plots) the data was loaded for, and isDataValid(TestItem) combines these according
 * to the plot mode. Invalidating through setDataValid(false) drops both loaded references, so the
 * loaded item has to be set again before data counts as valid for it.
 */
package com.obbebex.tessy.views.plot.model;

import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotHelper;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestStep;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * A tree object representing a {@link Plot} within a plot configuration view.
 * 
 */
public class PlotObject extends TreeParent {

    /**
     * <code>true</code> if plot is correctly filled and valid
     **/
    protected boolean isDataValid;

    /**
     * (test case plot, test step plot) test case currently loaded
     */
    protected TestCase loadedTestCase;

    /**
     * (array plot) test step currently loaded
     */
    protected TestStep loadedTestStep;

    /**
     * The super constructor also registers this node in the parent's child list.
     */
    public PlotObject(TreeRoot parent, Plot object) {
        super(parent, object);

        isDataValid = false;
        loadedTestCase = null;
        loadedTestStep = null;
    }

    public Plot getPlot() {
        return (Plot) object;
    }

    /**
     * Walks exactly two levels, skipping any direct child that is not a VariableObject;
     * getChildren(Class) matches the exact class, so subclasses of SignalObject would not be
     * collected.
     */
    public List<SignalObject> getSignalObjects() {
        List<SignalObject> result = new LinkedList<>();
        for (TreeObject child : children) {
            if (!(child instanceof VariableObject)) {
                continue;
            }
            VariableObject variableObject = (VariableObject) child;
            for (TreeObject object : variableObject
                    .getChildren(SignalObject.class)) {
                if (object instanceof SignalObject) {
                    result.add((SignalObject) object);
                }
            }
        }
        return result;
    }

    public void clearSignalObjects() {
        // The signals are gathered into a separate list first, so removing them does not disturb
        // iteration over the tree's child lists.
        List<SignalObject> signals = getSignalObjects();
        for (SignalObject signalObject : signals) {
            TreeParent parent = signalObject.getParent();
            parent.removeChild(signalObject);
        }
        // Sets the flag directly rather than through setDataValid(false), so loadedTestCase and
        // loadedTestStep are kept.
        isDataValid = false;
    }

    @Override
    public long getId() {
        return ((Plot) object).getId();
    }

    @Override
    public String toString() {
        Plot plot = (Plot) object;
        String title = plot.getTitle();

        // no title saved from user or its the default title
        if (title == null || title.length() == 0 || title.equals("DEFAULT")) {

            // Only test step plots take the loaded test case into the default title, which may
            // still be null here.
            if (plot.getMode() == PlotMode.TS_PLOT) {
                title = PlotHelper.getDefaultTitle(plot, loadedTestCase);
            } else {
                // arrayplot, testcaseplot => testobject title
                title = PlotHelper.getDefaultTitle(plot);
            }
        }
        return title;
    }

    public boolean isDataValid() {
        return isDataValid;
    }

    public boolean isDataValid(TestItem<?> testItem) {
        boolean valid = false;

        Plot plot = getPlot();

        if (plot == null) {
            return false;
        }

        // No default case: a mode not listed leaves valid false.
        switch (plot.getMode()) {

        case TC_PLOT:

            // Must be valid, TestObjects and TestCases does not matter!
            return isDataValid;

        case TS_PLOT:

            TestCase testCase = null;

            if (testItem instanceof TestCase) {
                testCase = (TestCase) testItem;
            } else if (testItem instanceof TestStep) {
                // A test step is mapped to its test case, so every step of the loaded case
                // matches; e.g. with tc1 loaded and data valid, a step of tc1 gives true and tc2
                // gives false.
                testCase = ((TestStep) testItem).getTestCase();
            }

            // Items are compared by identity; an item of any other type leaves testCase null and
            // fails the non-null check.
            valid = isDataValid && (testCase == loadedTestCase)
                    && (loadedTestCase != null);
            break;

        case ARRAY_PLOT:

            TestStep testStep = null;

            // Only a TestStep can match in an array plot; a TestCase item leaves testStep null and
            // yields false.
            if (testItem instanceof TestStep) {
                testStep = (TestStep) testItem;
            }
            valid = (isDataValid) && (testStep == loadedTestStep)
                    && (loadedTestStep != null);
            break;
        }
        return valid;
    }

    /**
     * Sets if this plot data is valid and plot-dependent informations.
     * <p>
     * This call will clear {@link #loadedTestCase} and {@link #loadedTestStep}
     * if <code>isValid</code> is <code>false</code>.
     * 
     * @param isValid
     */
    public void setDataValid(boolean isValid) {
        // Clearing here keeps a stale test case or step from matching after data is marked
        // invalid.
        if (!isValid) {
            loadedTestCase = null;
            loadedTestStep = null;
        }
        isDataValid = isValid;
    }

    public TestCase getTestCase() {
        return loadedTestCase;
    }

    public TestStep getTestStep() {
        return loadedTestStep;
    }

    public void setTestCase(TestCase testCase) {
        loadedTestCase = testCase;
    }

    public void setTestStep(TestStep testStep) {
        loadedTestStep = testStep;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlotObject)) {
            return false;
        }

        // Two PlotObjects are equal when they wrap the same Plot instance.
        if (((PlotObject) obj).getPlot() != this.getPlot()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        int hash = 31;
        // Derived only from the wrapped Plot, so nodes that are equal by the check above share a
        // hash.
        hash = hash * this.getPlot().hashCode();
        return hash;
    }

}
