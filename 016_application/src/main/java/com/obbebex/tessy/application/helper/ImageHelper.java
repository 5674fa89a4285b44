/*
 * Maps tree items, test results, coverage percentages and TDB values to SWT images and decorator
 * sets for display. getImage picks a base Icon from the item's runtime type. It can then collect
 * overlays from the matching getDecorators overload and apply the CUT style when the clipboard
 * service holds the item in cut mode, before asking the Icon for the combined image. The getIcon
 * overloads choose colour variants from the item's state sets. The getDecorators overloads choose
 * overlays, and their chained else-if branches let only the first matching left-side overlay
 * apply. Every method is static and no state is kept.
 */
package com.obbebex.tessy.application.helper;

import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemGroup;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestResult;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.ui.edit.common.api.ClipboardService;
import com.obbebex.ui.icons.common.Decorator;
import com.obbebex.ui.icons.common.Icon;
import com.obbebex.ui.icons.common.ImageStyle;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class ImageHelper {

    /**
     * Chooses between the two plain result icons, with no percentage band involved.
     */
    public static Image getResultImage(boolean passed) {
        Icon icon = passed ? Icon.PASSED : Icon.FAILED;
        return icon.getImage();
    }

    /**
     * Return coverage "icon" for the given percentage.
     *
     * @param percentage - calculated coverage percentage to be shown in icon.
     * @param passed     - is result passed or not to specify icon color of coverage result.
     * @return image of icon, or null if there is no matching icon.
     */
    public static Image getCoverageImage(int percentage, boolean passed) {
        Icon icon = null;

        // Integer division groups the percentage into ten-point bands, so 47 gives 4 and the 40 to
        // 50 icon. Values 100 to 109 give 10, and values above 109 match no case and leave icon
        // null.
        switch (percentage / 10) {
        case 0:
            // Exactly 0 percent on a failed result uses the plain FAILED icon instead of the 0 to
            // 10 band. A passed 0, and 1 to 9 either way, use the band icon.
            if (percentage == 0 && !passed) {
                icon = Icon.FAILED;
            } else {
                icon = passed ? Icon.PASSED_0_10_PERCENT : Icon.FAILED_0_10_PERCENT;
            }
            break;
        case 1:
            icon = passed ? Icon.PASSED_10_20_PERCENT : Icon.FAILED_10_20_PERCENT;
            break;
        case 2:
            icon = passed ? Icon.PASSED_20_30_PERCENT : Icon.FAILED_20_30_PERCENT;
            break;
        case 3:
            icon = passed ? Icon.PASSED_30_40_PERCENT : Icon.FAILED_30_40_PERCENT;
            break;
        case 4:
            icon = passed ? Icon.PASSED_40_50_PERCENT : Icon.FAILED_40_50_PERCENT;
            break;
        case 5:
            icon = passed ? Icon.PASSED_50_60_PERCENT : Icon.FAILED_50_60_PERCENT;
            break;
        case 6:
            icon = passed ? Icon.PASSED_60_70_PERCENT : Icon.FAILED_60_70_PERCENT;
            break;
        case 7:
            icon = passed ? Icon.PASSED_70_80_PERCENT : Icon.FAILED_70_80_PERCENT;
            break;
        case 8:
            icon = passed ? Icon.PASSED_80_90_PERCENT : Icon.FAILED_80_90_PERCENT;
            break;
        case 9:
            icon = passed ? Icon.PASSED_90_100_PERCENT : Icon.FAILED_90_100_PERCENT;
            break;
        // The full band only has an icon when passed, so a failed 100 leaves icon null.
        case 10:
            if (passed) {
                icon = Icon.PASSED;
            }
            break;
        }

        // Null tells the caller there is no matching icon, for example for a percentage of 150 or
        // a failed 100.
        if (icon == null) {
            return null;
        }
        return icon.getImage();
    }

    /**
     * Overload with both the clipboard cut style and the decorators enabled.
     */
    public static Image getImage(TessyTreeItem item) {
        return getImage(item, true, true);
    }

    /**
     * Returns null for a null item or for a type that none of the branches recognise.
     */
    public static Image getImage(TessyTreeItem item, boolean applyStyle, boolean applyDecorators) {
        if (item == null) {
            return null;
        }

        Icon icon = null;
        // Starts empty, so groups and calls with applyDecorators false still pass a valid set to
        // the icon.
        Set<Decorator> decorators = EnumSet.noneOf(Decorator.class);

        // For an item matching several types the first instanceof that holds wins, so
        // ScenarioTestCase is tested before TestCase.
        if (item instanceof Document) {
            icon = Icon.PACKAGE;
            if (applyDecorators) {
                decorators = getDecorators((Document)item);
            }
        } else if (item instanceof Folder) {
            icon = Icon.FOLDER;
            if (applyDecorators) {
                decorators = getDecorators((Folder)item);
            }
        } else if (item instanceof Module) {
            icon = Icon.MODULE;
            if (applyDecorators) {
                decorators = getDecorators((Module)item);
            }
        } else if (item instanceof TestObject) {
            icon = getIcon((TestObject)item);
            if (applyDecorators) {
                decorators = getDecorators((TestObject)item);
            }
        } else if (item instanceof TestRun) {
            icon = getIcon((TestRun)item);
            if (applyDecorators) {
                decorators = getDecorators((TestRun)item);
            }
        } else if (item instanceof TestItemGroup) {
            // Groups get a fixed icon and never any decorators.
            icon = Icon.CUBES_GROUP;
        } else if (item instanceof ScenarioTestCase) {
            icon = getIcon((ScenarioTestCase)item);
            if (applyDecorators) {
                decorators = getDecorators((ScenarioTestCase)item);
            }
        } else if (item instanceof TestCase) {
            icon = getIcon((TestCase)item);
            if (applyDecorators) {
                decorators = getDecorators((TestCase)item);
            }
        } else if (item instanceof TestStep) {
            icon = getIcon((TestStep)item);
            if (applyDecorators) {
                decorators = getDecorators((TestStep)item);
            }
        }

        // An unrecognised type, or a getIcon overload that returned null, yields no image.
        if (icon == null) {
            return null;
        }

        ImageStyle style = ImageStyle.NONE;
        if (applyStyle) {
            // The clipboard service is only looked up when styling is requested. The item is drawn
            // as cut only while the clipboard is in cut mode and its elements contain this item.
            final ClipboardService clipboardService = (ClipboardService)Services.require(ClipboardService.class);
            if (clipboardService.isCut() && clipboardService.getElements().contains(item)) {
                style = ImageStyle.CUT;
            }
        }

        return icon.getImage(style, decorators);
    }

    /**
     * Result overlays come first and the lock overlay is added to that same set, so a locked
     * document with a failed result shows both READONLY_LEFT and FAILED. This works because
     * getDecorators(TestResult) returns a new mutable EnumSet.
     */
    public static Set<Decorator> getDecorators(Document document) {
        if (document == null) {
            return EnumSet.noneOf(Decorator.class);
        }

        Set<Decorator> decorators = getDecorators(document.getTestResult());
        if (document.getLocked()) {
            decorators.add(Decorator.READONLY_LEFT);
        }
        return decorators;
    }

    /**
     * Same rule as for documents: result overlays, plus READONLY_LEFT when the folder is locked.
     */
    public static Set<Decorator> getDecorators(Folder folder) {
        if (folder == null) {
            return EnumSet.noneOf(Decorator.class);
        }

        Set<Decorator> decorators = getDecorators(folder.getTestResult());
        if (folder.getLocked()) {
            decorators.add(Decorator.READONLY_LEFT);
        }
        return decorators;
    }

    public static Set<Decorator> getDecorators(Module module) {
        if (module == null) {
            return EnumSet.noneOf(Decorator.class);
        }

        Set<Decorator> decorators = getDecorators(module.getTestResult());
        final Set<ModuleState> state = module.getModuleState();
        // Only one left overlay is added, in priority order: locked, then analysis failure or
        // unknown environment, then suspicious. A locked module with ANALYZE_FAILED shows only
        // READONLY_LEFT.
        if (module.getLocked()) {
            decorators.add(Decorator.READONLY_LEFT);
        } else if (state.contains(ModuleState.ANALYZE_FAILED) || state.contains(ModuleState.UNKNOWN_ENVIRONMENT)) {
            decorators.add(Decorator.SPECIAL_ERROR_LEFT);
        } else if (module.isSuspicious()) {
            decorators.add(Decorator.WARNING_LEFT);
        }

        return decorators;
    }

    /**
     * Precedence: artificial, then closed when the INTERFACE state is missing, then yellow, gray,
     * white and finally the plain icon.
     */
    public static Icon getIcon(TestObject testObject) {
        if (testObject == null) {
            return null;
        }

        if (testObject.getType() == TestObject.Type.ARTIFICIAL) {
            return Icon.TESTOBJECT_ARTIFICIAL;
        }

        final Set<TestObjectState> testObjectState = testObject.getTestObjectState();
        if (!testObjectState.contains(TestObjectState.INTERFACE)) {
            return Icon.TESTOBJECT_CLOSED;
        }

        final Set<TestDataState> testDataState = testObject.getTestDataState();
        // The copy keeps retainAll from changing the set returned by the test object. Afterwards
        // dataState holds only states also listed by TestDataState.getDataStates().
        final Set<TestDataState> dataState = new HashSet<TestDataState>(testDataState);
        dataState.retainAll(TestDataState.getDataStates());

        // Executed or executable data wins over the other data states, so an object with EXECUTED
        // and another data state is yellow.
        if (testDataState.contains(TestDataState.EXECUTED) || testDataState.contains(TestDataState.EXECUTEABLE)) {
            return Icon.TESTOBJECT_YELLOW;
        } else if (!dataState.isEmpty()) {
            return Icon.TESTOBJECT_GRAY;
        } else if (testObjectState.contains(TestObjectState.TESTITEMS)) {
            return Icon.TESTOBJECT_WHITE;
        } else {
            return Icon.TESTOBJECT;
        }
    }

    /**
     * Artificial objects never get decorators. Otherwise at most one left overlay is chosen by
     * priority, a warning is added only when no left overlay was chosen, and a result overlay is
     * added independently.
     */
    public static Set<Decorator> getDecorators(TestObject testObject) {
        if (testObject == null || testObject.getType() == TestObject.Type.ARTIFICIAL) {
            return EnumSet.noneOf(Decorator.class);
        }

        Set<Decorator> decorators = EnumSet.noneOf(Decorator.class);
        final Set<TestObjectState> testObjectState = testObject.getTestObjectState();

        // one of the top most important items - testObject is read only
        if (testObject.getLocked()) {
            decorators.add(Decorator.READONLY_LEFT);
        } else if (testObjectState.contains(TestObjectState.ADDED)) {
            // TestObject was added to module
            decorators.add(Decorator.ADD_LEFT);
        } else if (testObjectState.contains(TestObjectState.REMOVED)) {
            // TestObject was removed from module
            decorators.add(Decorator.SPECIAL_ERROR_LEFT);
        } else if (testObjectState.contains(TestObjectState.INTERFACE_CHANGED)) {
            decorators.add(Decorator.OUT_OF_SYNC_LEFT);
        }

        // add final warning decorator
        if (testObject.isSuspicious() && decorators.isEmpty()) {
            decorators.add(Decorator.WARNING_LEFT);
        }

        // testobject result decorators block
        if (testObject.getTestExceutionState().contains(TestExecutionState.TEST_ABORTED)) {
            decorators.add(Decorator.FAILED_BLACK);
        } else if (testObject.getTestDataState().contains(TestDataState.EXECUTED)) {
            TestResult tr = testObject.getTestResult();
            if (tr != null) {
                if (tr.isPassed()) {
                    decorators.add(Decorator.PASSED);
                } else {
                    decorators.add(Decorator.FAILED);
                }
            }
        }

        return decorators;
    }

    public static Icon getIcon(TestRun testRun) {
        if (testRun == null) {
            return null;
        }

        return Icon.GEAR;
    }

    /**
     * An invalid run shows only INVALID. Otherwise CLOSED and the active-run overlays are
     * independent, so a closed active run can carry CLOSED, WARNING_LEFT and PASSED together.
     */
    public static Set<Decorator> getDecorators(TestRun testRun) {
        if (testRun == null) {
            return EnumSet.noneOf(Decorator.class);
        }

        // initialize decorators
        Set<Decorator> decorators = EnumSet.noneOf(Decorator.class);
        if (testRun.isInvalid()) {
            decorators.add(Decorator.INVALID);
        } else {
            // check here is testrun closed. Show decorator on it if yes
            if (testRun.isClosed()) {
                decorators.add(Decorator.CLOSED);
            }
            // warning and result decorators are only shown for an active testRun
            if (testRun.isActive()) {
                if (testRun.isSuspicious()) {
                    decorators.add(Decorator.WARNING_LEFT);
                }

                final TestObject tobj = testRun.getTestObject();
                // check here should be decorator based on testRun test execution results:
                TestResult result = testRun.getTestResult();
                // The result overlay needs both a non-null result and EXECUTED in the data state
                // of the run's test object.
                boolean hasExecutedValue = tobj.getTestDataState().contains(TestDataState.EXECUTED);
                if (result != null && hasExecutedValue) {
                    if (result.isPassed()) {
                        decorators.add(Decorator.PASSED);
                    } else {
                        decorators.add(Decorator.FAILED);
                    }
                }
            }
        }

        return decorators;
    }

    /**
     * A foreign id of 0 selects the VARIABLE_TIME variants and any other id selects the tree
     * variants. Only executed or executable data changes the colour; the other two branches return
     * the same icons.
     */
    public static Icon getIcon(ScenarioTestCase testCase) {
        if (testCase == null) {
            return null;
        }
        final Set<TestDataState> testDataState = testCase.getTestDataState();
        final Set<TestDataState> dataState = new HashSet<TestDataState>(testDataState);
        dataState.retainAll(TestDataState.getDataStates());

        if (testDataState.contains(TestDataState.EXECUTED) || testDataState.contains(TestDataState.EXECUTEABLE)) {
            return 0L == testCase.getForeignId() ? Icon.VARIABLE_TIME_YELLOW : Icon.VARIABLE_TREE_YELLOW_TIME;
        } else if (!dataState.isEmpty()) {
            return 0L == testCase.getForeignId() ? Icon.VARIABLE_TIME : Icon.VARIABLE_TREE_WHITE_TIME;
        } else {
            return 0L == testCase.getForeignId() ? Icon.VARIABLE_TIME : Icon.VARIABLE_TREE_WHITE_TIME;
        }
    }

    /**
     * Delegates to the shared TestItem rule, which also adds the suspicious warning.
     */
    public static Set<Decorator> getDecorators(ScenarioTestCase testCase) {
        return getDecorators((TestItem<?>)testCase);
    }

    /**
     * Executed or executable data gives yellow, any other data state gives gray, and none gives
     * white. A CTE item type picks the tree variant of each colour.
     */
    public static Icon getIcon(TestCase testCase) {
        if (testCase == null) {
            return null;
        }
        final Set<TestDataState> testDataState = testCase.getTestDataState();
        final Set<TestDataState> dataState = new HashSet<TestDataState>(testDataState);
        dataState.retainAll(TestDataState.getDataStates());
        final TestItemType type = testCase.getTestItemType();

        if (testDataState.contains(TestDataState.EXECUTED) || testDataState.contains(TestDataState.EXECUTEABLE)) {
            return type == TestItemType.CTE ? Icon.CUBE_TREE_YELLOW : Icon.CUBE_YELLOW;
        } else if (!dataState.isEmpty()) {
            return type == TestItemType.CTE ? Icon.CUBE_TREE_GRAY : Icon.CUBE_GRAY;
        } else {
            return type == TestItemType.CTE ? Icon.CUBE_TREE_WHITE : Icon.CUBE_WHITE;
        }
    }

    public static Set<Decorator> getDecorators(TestCase testCase) {
        return getDecorators((TestItem<?>)testCase);
    }

    /**
     * Same colour precedence as for test cases, using the variable icons; CTE again selects the
     * tree variants.
     */
    public static Icon getIcon(TestStep testStep) {
        if (testStep == null) {
            return null;
        }
        final Set<TestDataState> testDataState = testStep.getTestDataState();
        final Set<TestDataState> dataState = new HashSet<TestDataState>(testDataState);
        dataState.retainAll(TestDataState.getDataStates());

        final TestItemType type = testStep.getTestItemType();

        if (testDataState.contains(TestDataState.EXECUTED) || testDataState.contains(TestDataState.EXECUTEABLE)) {
            return type == TestItemType.CTE ? Icon.VARIABLE_TREE_YELLOW : Icon.VARIABLE_YELLOW;
        } else if (!dataState.isEmpty()) {
            return type == TestItemType.CTE ? Icon.VARIABLE_TREE_GRAY : Icon.VARIABLE_GRAY;
        } else {
            return type == TestItemType.CTE ? Icon.VARIABLE_TREE_WHITE : Icon.VARIABLE_WHITE;
        }
    }

    public static Set<Decorator> getDecorators(TestStep testStep) {
        return getDecorators((TestItem<?>)testStep);
    }

    /**
     * Shared decorator rule for test cases, scenario test cases and test steps; only the two case
     * types can carry a warning.
     */
    private static Set<Decorator> getDecorators(TestItem<?> item) {
        Set<Decorator> decorators = EnumSet.noneOf(Decorator.class);
        if (item == null) {
            return decorators;
        }

        if (item instanceof TestCase) {
            if (((TestCase)item).isSuspicious()) {
                decorators.add(Decorator.WARNING_LEFT);
            }
        } else if (item instanceof ScenarioTestCase) {
            if (((ScenarioTestCase)item).isSuspicious()) {
                decorators.add(Decorator.WARNING_LEFT);
            }
        }

        // When the owning test object's data is OBSOLETE, result overlays are suppressed and only
        // a possible warning is returned.
        if (item.getTestObject().getTestDataState().contains(TestDataState.OBSOLETE)) {
            return decorators;
        }

        final Set<TestDataState> testDataState = item.getTestDataState();

        // PASSED needs PASSED present and FAILED absent, so both {EXECUTED, PASSED, FAILED} and
        // {EXECUTED} alone yield FAILED. Without EXECUTED no result overlay is added.
        if (testDataState.contains(TestDataState.EXECUTED)) {
            if (testDataState.contains(TestDataState.PASSED) && !testDataState.contains(TestDataState.FAILED)) {
                decorators.add(Decorator.PASSED);
            } else {
                decorators.add(Decorator.FAILED);
            }
        }

        return decorators;
    }

    /**
     * isPassed returns a nullable Boolean. Null means no verdict and gives an empty set, and
     * checking it here keeps the later unboxing from failing.
     */
    public static Set<Decorator> getDecorators(TestResult testResult) {
        if (testResult == null || testResult.isPassed() == null) {
            return EnumSet.noneOf(Decorator.class);
        }

        Set<Decorator> decorators = EnumSet.noneOf(Decorator.class);

        // An incomplete result keeps its verdict overlay and also gains INCOMPLETE_TOP_LEFT.
        if (!testResult.isComplete()) {
            decorators.add(Decorator.INCOMPLETE_TOP_LEFT);
        }

        if (testResult.isPassed()) {
            decorators.add(Decorator.PASSED);
        } else {
            decorators.add(Decorator.FAILED);
        }

        return decorators;
    }

    /**
     * A null value, a null result or any result other than Passed or Failed gives null, so callers
     * must handle having no decorator.
     */
    public static Decorator getDecorator(TDBValue tdbValue) {
        if (tdbValue == null) {
            return null;
        }
        TDBValue.Result result = tdbValue.getResult();
        if (result == null) {
            return null;
        }

        if (result == TDBValue.Result.Passed) {
            return Decorator.PASSED;
        }
        if (result == TDBValue.Result.Failed) {
            return Decorator.FAILED;
        }

        return null;
    }

}
