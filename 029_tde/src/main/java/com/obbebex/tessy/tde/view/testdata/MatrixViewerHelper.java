/*
 * Static helpers that the test data matrix view calls to decide, per cell, whether a value is
 * active, editable, marked or modified, and what text and tooltip it shows. Cell elements arrive
 * as SWT items, tree objects or interface objects, and getObject and getInterfaceObject narrow
 * them before a test data provider is asked for the value. Text is built through getText, getValue
 * and getExpectedValue, which format input or expected values with the test object's converter and
 * can put the actual value in front when the show-actual-values toggle is on. Modification checks
 * and original values come from the test object's history for its active test run, which
 * loadHistory fills under a busy cursor. Several answers depend on UI toggle states and on the
 * active perspective, both read again at each call.
 */
package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.tessy.cte.api.CteTestItemTestdataProvider;
import com.obbebex.tessy.cte.api.CteTreeNodeTestdataProvider;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTestobjectHistory;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.Activator;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.ui.commons.UI;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Item;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class MatrixViewerHelper {

    /**
     * Display strings that replace boolean values. getText maps "1", "0x1" or "0b1" to
     * BOOL_VALUE_TRUE and "0", "0x0" or "0b0" to BOOL_VALUE_FALSE.
     */
    public static final String BOOL_VALUE_TRUE = "true";
    public static final String BOOL_VALUE_FALSE = "false";
    
    /**
     * True only when the workbench has an active window and page and the active part is a
     * TestdataView. It is false when there is no active window or page.
     */
    public static boolean isActivePart() {
        IWorkbenchWindow active_window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        if (active_window != null) {
            IWorkbenchPage active_page = active_window.getActivePage();
            if (active_page != null) {
                return active_page.getActivePart() instanceof TestdataView;
            }
        }
        return false;
    }
    
    /**
     * Delegates to the viewer found by getViewer, so the result is null whenever the test data
     * view cannot be found in the active page.
     */
    public static Object getActiveElement(){
        MatrixViewer viewer=getViewer();
        if(viewer!=null){
            return viewer.getActiveElement();
        } else {
            return null;
        }
    }
    
    /**
     * Looks the test data view up by its view id in the active page instead of requiring it to be
     * the active part, so the viewer is found even while another part has focus. Returns null if
     * there is no window, page or view.
     */
    public static MatrixViewer getViewer() {
        IWorkbenchWindow active_window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        if (active_window != null) {
            IWorkbenchPage active_page = active_window.getActivePage();
            if (active_page != null) {
                IViewPart view_part = active_page.findView("com.obbebex.tessy.perspective.tde.TestdataView");
                if(view_part!=null){
                    return ((TestdataView)view_part).getViewer();
                }
            }
        }
        return null;
    }
    
    /**
     * A value counts as active when a test step or classification tree node provider holds a value
     * for the element's interface object. A test item provider reports every element active, and
     * any other provider reports none. For example, an element whose interface object has no value
     * in a TDBTestStep gives false.
     */
    public static boolean isActive(TDBTestdataProvider tdb_test_data_provider, Object element) {
        if(tdb_test_data_provider instanceof TDBTestStep) {
            return ((TDBTestStep)tdb_test_data_provider).hasValue(getInterfaceObject(element));
        } else if (tdb_test_data_provider instanceof CteTreeNodeTestdataProvider) {
            return ((CteTreeNodeTestdataProvider)tdb_test_data_provider).hasValue(getInterfaceObject(element));
        } else if (tdb_test_data_provider instanceof CteTestItemTestdataProvider) {
            return true;
        }
        return false;
    }
    
    /**
     * A union is editable only if it has at least two components to choose from and the step has a
     * selected component object. The visitor then walks that component and vetoes editing if any
     * enum, scalar or pointer value it reaches has its lowest flag bit set. For example, a union
     * with a single component returns false at once.
     */
    private static boolean canEditUnion(TDBTestStep tdb_teststep, TDBUnion tdb_union) {
        if(tdb_union.getComponents().size()<=1) {
            return false;
        }
        TDBInterfaceObject active_object=tdb_teststep.getComponentObject(tdb_union);
        if(active_object==null) {
            return false;
        }
        return new CanEditUnionVisitor(tdb_teststep,active_object).canEdit();
    }
    
    /**
     * Read-only providers are rejected first, whatever the element. For a test step, editing needs
     * a value for the element: unions defer to canEditUnion, and other objects are editable when
     * they have no stored TDBValue or its lowest flag bit is clear. For example, flags 3 gives 3&1
     * = 1, so the value is not editable, while flags 2 gives 0, so it is. Classification tree node
     * providers allow editing wherever they hold a value, and test item or other providers never
     * do.
     */
    public static boolean canEdit(TDBTestdataProvider tdb_test_data_provider, Object element) {
        if (tdb_test_data_provider.isReadOnly()){
            return false;
        }
        TDBInterfaceObject tdb_object=getInterfaceObject(element);
        if(tdb_test_data_provider instanceof TDBTestStep) {
            TDBTestStep tdb_provider= (TDBTestStep) tdb_test_data_provider;
            TestStep teststep =  tdb_provider.getTestStep();
            // Generated test steps are never editable, whatever their values; in the classification
            // tree's perspective neither are those of its test cases, which its save sets from the tree.
            if (teststep.getTestItemType().contains(TestItemType.GENERATED) || (isCTE() && teststep.getTestCase().getTestItemType().contains(TestItemType.CTE))) {
                return false;
            } 
            // A test step element without a value falls through to the final return false.
            if(tdb_provider.hasValue(tdb_object)) {
                if(tdb_object instanceof TDBUnion) {
                    return canEditUnion(tdb_provider,(TDBUnion) tdb_object);
                }
                TDBValue tdb_value=tdb_test_data_provider.getValue(tdb_object);
                if(tdb_value==null){
                    return true;
                } else if ((tdb_value.getFlags()&1)==0) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (tdb_test_data_provider instanceof CteTreeNodeTestdataProvider) {
            return tdb_test_data_provider.hasValue(tdb_object);
        } else if (tdb_test_data_provider instanceof CteTestItemTestdataProvider) {
            return false;
        } 
        return false;
    }
    
    /**
     * Only test step providers get tooltips. getObject narrows the element so that SWT items are
     * unwrapped before the TreeObject overload runs.
     */
    public static String getTooltipText(TDBTestdataProvider tdb_test_data_provider, Object element) {
        if (tdb_test_data_provider instanceof TDBTestStep){
            return getTooltipText(tdb_test_data_provider,getObject(element));
        }
        return null;
    }
    
    /**
     * Builds the tooltip in one of two modes. With CTRL held, it returns only the define text, or
     * null if there is none. Otherwise it may show the actual value of an executed expected value,
     * optionally preceded by the expected value, and it adds the original value when history
     * highlighting is on and the value was modified. Returns null when nothing applies.
     */
    public static String getTooltipText(TDBTestdataProvider tdb_test_data_provider, TreeObject tree_object) {
        if (tdb_test_data_provider instanceof TDBTestStep) {
            TDBTestStep tdb_test_step= (TDBTestStep) tdb_test_data_provider;
            TDBTestobject tdb_testobject = tdb_test_step.getTDBTestObject();
            
            TDBInterfaceObject tdb_object=getInterfaceObject(tree_object);
            if ( tdb_object == null ) {
                return null;
            }
            String ret = null;
            // 17 is the CTRL key; while it is held down the define name is shown
            if((OS.GetKeyState(17) & 0xF000) == 0xF000) {
                TDBValue tdb_val=tdb_test_step.getValue(tdb_object);
                if(tdb_val!=null){
                    int flags=tdb_val.getFlags();
                    // With the second flag bit set, the stored string is split on '#'. Only a
                    // split into exactly two parts with a non-empty second part yields a tooltip.
                    // For example, "5#MAX" gives "Define: MAX", while "5" or "5#" gives a split of
                    // length 1 and so null.
                    if((flags&2)==2){
                        String ds=tdb_val.getValue(tdb_object.getDataType());
                        if(ds!=null){
                            String tmp[]=ds.split("#");
                            if(tmp.length==2){
                                if(tmp[1]!=null && !tmp[1].isEmpty()) {
                                    return "Define: "+tmp[1];
                                }
                            }
                        }
                    }
                }
            } else {
                // Actual values are shown only for expected data of a step whose data state
                // includes EXECUTED. Input values and unexecuted steps get no actual-value line.
                if (DataType.Expected == tdb_object.getDataType()) {
                    if (tdb_test_step.getTestStep().getTestDataState().contains(TestDataState.EXECUTED)) {
                        TDBValue tdb_value = tdb_test_step.getValue(tdb_object);
                        if (tdb_value!=null) {
                            String actual_value=tdb_value.getActualValue(tdb_object, tdb_testobject.getConverter());
                            if (actual_value != null && !actual_value.isEmpty()) {
                                // Boolean actual values map "0" to false and anything else to
                                // true, a looser rule than the one getText uses for displayed
                                // values.
                                if (tdb_object.getInterfaceObject().getType()==IFType.BOOLEAN) {
                                    if("0".equals(actual_value)) {
                                        actual_value=BOOL_VALUE_FALSE;
                                    } else {
                                        actual_value=BOOL_VALUE_TRUE;
                                    }
                                }
                                // The trailing space stays part of the returned text.
                                ret="Actual Value: " + actual_value+" ";
                                if(UI.getToggleState("TDE.showActualValues")) {
                                    // Passing false for actualValue makes getExpectedValue return
                                    // just the expected value, not the combined "actual ==
                                    // expected" form.
                                    String expected_value=getExpectedValue(tdb_testobject, tdb_object, tdb_value, false);
                                    if (expected_value!=null && !expected_value.isEmpty()) {
                                        ret="Expected Value: "+expected_value+"\n"+ret;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // When the value is modified but no original value is known, the tooltip built so
                // far is returned unchanged, possibly null. For example, ret "Actual Value: 4 "
                // with original value "3" yields two lines joined by the platform line separator
                // from %n.
                if (isHistoryEnabled()) {
                    if (isModified(tdb_test_step, tdb_object)) {
                        String originalValue = getOriginalValue(tdb_test_step, tdb_object);
                        if (originalValue == null) {
                            return ret;
                        }
                        
                        if (ret != null) {
                            return String.format("%s%nOriginal Value: %s", ret, originalValue);
                        } else {
                            return String.format("Original Value: %s", originalValue);
                        }
                    }
                }
                return ret;                
            }
        }
        return null;
    }
    
    /**
     * Unwraps SWT items or tree objects. Any other element ends up as an empty string through the
     * interface object overload.
     */
    public static String getText(TDBTestdataProvider tdb_test_data_provider, Object element, boolean actualValue) {
        return getText(tdb_test_data_provider, getObject(element), actualValue);
    }
    
    /**
     * A null provider gives an empty string before any lookup.
     */
    public static String getText(TDBTestdataProvider tdb_test_data_provider, TreeObject tree_object, boolean actualValue) {
        if(tdb_test_data_provider==null) {
            return "";
        }
        return getText(tdb_test_data_provider, getInterfaceObject(tree_object), actualValue);
    }
    
    /**
     * Array elements are displayed through their array type object instead of themselves. Scalars,
     * pointers and enums show the formatted value from getValue, which falls back to "-". Unions
     * show the provider's name for the selected component, and any other or null object shows an
     * empty string. The test object, and with it the converter, is only known for test step
     * providers.
     */
    public static String getText(TDBTestdataProvider tdb_test_data_provider, TDBInterfaceObject tdb_object, boolean actualValue) {
        if(tdb_object==null){
            return "";
        }
        
        if(tdb_object instanceof TDBArrayElement ) {
            tdb_object=((TDBArrayElement)tdb_object).getArrayType();
        }
        
        TDBTestobject tdb_testobject=null;
        TDBValue tdb_value = getValue(tdb_test_data_provider, tdb_object, actualValue);
        if(tdb_test_data_provider instanceof TDBTestStep){
            tdb_testobject=((TDBTestStep)tdb_test_data_provider).getTDBTestObject();
        }
        
        if( tdb_object instanceof TDBScalar) {
            String ret=getValue(tdb_testobject, tdb_object, tdb_value, actualValue);
            // Only the exact listed text forms are mapped. For example, "1" becomes true, while
            // "2" or "-" is shown as it is.
            if( tdb_object.getInterfaceObject().getType() == IFType.BOOLEAN ) {
                if( Arrays.asList(new String[]{"1","0x1","0b1"}).contains(ret) ) {
                    ret=BOOL_VALUE_TRUE;
                } else if (Arrays.asList(new String[]{"0","0x0","0b0"}).contains(ret)) {
                    ret=BOOL_VALUE_FALSE;
                }
            }
            return ret;
        } else if( tdb_object instanceof TDBPointer) {
            return getValue(tdb_testobject, tdb_object, tdb_value, actualValue);
        } else if( tdb_object instanceof TDBEnum) {
            return getValue(tdb_testobject, tdb_object, tdb_value, actualValue);
        } else if( tdb_object instanceof TDBUnion) {
            return tdb_test_data_provider.getComponentName((TDBUnion)tdb_object);
        }
        return "";
    }
    
    /**
     * SWT items are replaced by their data before the type check. Anything that is not a
     * TreeObject, including null, yields null.
     */
    public static TreeObject getObject(Object element){
        if( element instanceof Item) {
            element =((Item)element).getData();
        }
        if( element instanceof TreeObject ) {
            return (TreeObject)element;
        }
        return null;
    }
    
    /**
     * Accepts an interface object directly, or a tree object or SWT item whose wrapped object is
     * one. Otherwise it returns null.
     */
    public static TDBInterfaceObject getInterfaceObject(Object element) {
        if(element instanceof TDBInterfaceObject ){
            return (TDBInterfaceObject)element;
        } else {
            TreeObject tree_object=getObject(element);
            if(tree_object!=null ) {
                TDBObject tdb_object= tree_object.getObject();
                if(tdb_object instanceof TDBInterfaceObject){
                    return (TDBInterfaceObject)tdb_object;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns whatever the provider stores for the object, which may be null.
     */
    public static TDBValue getValue(TDBTestdataProvider tdb_data_provider, TDBInterfaceObject tdb_object, boolean actualValue) {
        return tdb_data_provider.getValue(tdb_object);
    }
    
    /**
     * Formats by the object's data type: input objects go through getInputValue, expected objects
     * through getExpectedValue, and other data types are not formatted. A null value, a null
     * formatted string or another data type all give "-", so callers never receive null. Without a
     * test object, the converter passed on is null.
     */
    public static String getValue(   TDBTestobject tdb_testobject,
                                    TDBInterfaceObject tdb_object,
                                    TDBValue  tdb_value,
                                    boolean actualValue ) {
        String ret=null;
        if(tdb_value!=null){
            switch(tdb_object.getDataType()){
                case Input:
                    ret=tdb_value.getInputValue(tdb_object, tdb_testobject==null?null:tdb_testobject.getConverter());
                    break;
                case Expected:
                    ret=getExpectedValue(tdb_testobject, tdb_object, tdb_value, actualValue);
                    break;
                default:
                    break;
            }
        }
        return ret==null?"-":ret;
    }
    
    /**
     * Returns null for a missing value or a non-expected object. The plain expected value is
     * returned unless all of these hold: actualValue is requested, the show-actual-values toggle
     * is on, the expected value is neither null nor "-", the evaluation mode is not Ignore, and an
     * actual value exists. In that case Equal, Range and Diff modes give "actual == expected",
     * such as "4 == 5", while other modes join both with a space, so actual 4 and expected "> 3"
     * give "4 > 3".
     */
    private static String getExpectedValue(TDBTestobject tdb_testobject, TDBInterfaceObject tdb_object, TDBValue tdb_value, boolean actualValue){
        if (tdb_value == null) {
            return null;
        }
        if (tdb_object.getDataType()!=DataType.Expected) {
            return null;
        }
        
        String expectedValue = tdb_value.getExpectedValue(tdb_object, tdb_testobject==null?null:tdb_testobject.getConverter());
        if (!actualValue) {
            return expectedValue;
        }
        
        if (!UI.getToggleState("TDE.showActualValues")) {
            return expectedValue;
        }
        
        if(expectedValue == null || "-".equals(expectedValue)) {
            return expectedValue;
        }
        
        TDBEvaluationMode evaluationMode = tdb_value.getEvaluationMode();
        if (evaluationMode == TDBEvaluationMode.Ignore) {
            return expectedValue;
        }
    
        String actualValue2 = tdb_value.getActualValue(tdb_object, tdb_testobject==null?null:tdb_testobject.getConverter());
        if (actualValue2 == null) {
            return expectedValue;
        }
        
        if(EnumSet.of(TDBEvaluationMode.Equal, TDBEvaluationMode.Range, TDBEvaluationMode.Diff).contains(evaluationMode)){
            return String.format("%s == %s", actualValue2, expectedValue);
        } else {
            return String.format("%s %s", actualValue2, expectedValue);
        }
    }
    
    /**
     * A cell is marked only when the viewer exists, the element is a TreeObject, the visible test
     * step list is present and the column maps to one of its steps.
     */
    public static boolean isMarked(ViewerCell viewercell) {
        if(getViewer() == null || viewercell == null) {
            return false;
        }
        
        Object element = viewercell.getElement();
        if(!(element instanceof TreeObject)) {
            return false;
        }
        
        List<TDBTestStep> testSteps = getViewer().getVisibleTestSteps();
        if(testSteps == null) {
            return false;
        }
        
        // Column indices are shifted down by one, so column 0 gives -1 and is rejected, and column
        // 1 maps to the first visible step. With three visible steps, columns 1 to 3 are checked
        // and column 4 returns false.
        int columnIndex = viewercell.getColumnIndex() - 1;
        
        if(columnIndex < 0 || columnIndex >= testSteps.size()) {
            return false;
        }
        
        TreeObject treeObject = (TreeObject) element;
        TDBTestStep testStep = testSteps.get(columnIndex);
        return getViewer().isMarked(treeObject, testStep);
    }
    
    /**
     * History is consulted only for interface objects of unit-test modules. Other test types, a
     * null provider or an element without an interface object report the value as unmodified. The
     * check runs against the history that TDBFactory returns for the test object, for its active
     * test run.
     */
    public static boolean isModified(TDBTestdataProvider tdbTestdataProvider, Object object) {
        if (tdbTestdataProvider == null) {
            return false;
        }
        
        TDBTestobject tdbTestObject = tdbTestdataProvider.getTDBTestObject();
        TestObject testObject = tdbTestObject.getTestObject();
        
        TDBInterfaceObject tdbInterfaceObject = getInterfaceObject(object);
        if (tdbInterfaceObject == null) {
            return false;
        }
        
        if (testObject.getModule().getTestType() != TestType.UNIT) {
            return false;
        }
        
        TestRun activeTestRun = testObject.getActiveTestRun();
        TDBTestobjectHistory history = TDBFactory.getHistory(testObject);
        return history.isModified(activeTestRun, tdbTestdataProvider, tdbInterfaceObject);
    }
    
    /**
     * Uses the same guards as isModified but yields null instead of false. The original value
     * comes from the same history for the active test run.
     */
    public static String getOriginalValue(TDBTestdataProvider tdbTestdataProvider, Object object) {
        if (tdbTestdataProvider == null) {
            return null;
        }
        
        TDBTestobject tdbTestObject = tdbTestdataProvider.getTDBTestObject();
        TestObject testObject = tdbTestObject.getTestObject();
        
        TDBInterfaceObject tdbInterfaceObject = getInterfaceObject(object);
        if (tdbInterfaceObject == null) {
            return null;
        }
        
        if (testObject.getModule().getTestType() != TestType.UNIT) {
            return null;
        }
        
        TestRun activeTestRun = testObject.getActiveTestRun();
        TDBTestobjectHistory history = TDBFactory.getHistory(testObject);
        return history.getOriginalValue(activeTestRun, tdbTestdataProvider, tdbInterfaceObject);
    }
    
    /**
     * The highlight-modified-values toggle gates both history loading and the tooltip's
     * original-value line.
     */
    public static boolean isHistoryEnabled() {
        return UI.getToggleState("TDE.highlightModifiedValues");
    }

    /**
     * Loads history only when highlighting is on and the object is a writable test object with an
     * active test run; otherwise it returns without doing anything. The load runs through the
     * workbench progress service's busyCursorWhile, which blocks the caller until the runnable
     * ends.
     */
    public static void loadHistory(TessyObject<?> tessyObject) {
        if (!isHistoryEnabled()) {
            return;
        }
        
        if (!(tessyObject instanceof TestObject)) {
            return;
        }
        
        final TestObject testObject = (TestObject) tessyObject;
        if (testObject.isReadOnly()) {
            return;
        }
        
        final TestRun testRun = testObject.getActiveTestRun();
        if (testRun == null) {
            return;
        }
        
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException,
                    InterruptedException {
                
                // The history is fetched from TDBFactory inside the runnable and loaded for the
                // run captured outside it, reporting progress through the given monitor.
                TDBTestobjectHistory history = TDBFactory.getHistory(testObject);
                history.load(testRun, monitor);
            }
        };
        
        try {
            UI.getWorkbench().getProgressService().busyCursorWhile(runnable);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            IStatus errorStatus = new Status(IStatus.ERROR, "com.obbebex.tessy.perspective.tde", "Failed to load test data history", e.getCause());
            Activator.getDefault().getLog().log(errorStatus);
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * Each perspective check compares the current perspective id from UI, so the results change
     * when the user switches perspectives.
     */
    public static boolean isTDE() {
        return "com.obbebex.tessy.perspective.tde".equals(UI.getPerspectiveId());
    }
    
    public static boolean isSCE() {
        return "com.obbebex.tessy.perspective.sce".equals(UI.getPerspectiveId());
    }
    
    public static boolean isCTE() {
        return "com.obbebex.tessy.perspective.cte".equals(UI.getPerspectiveId());
    }
    
    /**
     * True only in the test data perspective, for an executed and failed test object, with the
     * show-failed-test-cases toggle on.
     */
    public static boolean isFailedTestCasesOnly(TestObject testObject) {
        if (isTDE() && isExecuted(testObject) && isFailed((TestItem) testObject)
                && UI.getToggleState("TDE.ShowFailedTestCases"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Same conditions as isFailedTestCasesOnly, but gated by the show-failed-test-steps toggle
     * instead.
     */
    public static boolean isFailedTestStepsOnly(TestObject testObject) {
        if (isTDE() && isExecuted(testObject) && isFailed((TestItem) testObject)
                && UI.getToggleState("TDE.ShowFailedTestSteps"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * A test object counts as executed when its execution state includes TEST_EVALUATED and its
     * data state does not include OBSOLETE. A null object counts as not executed.
     */
    public static boolean isExecuted(TestObject testObject) {
        if(testObject == null) {
            return false;
        }
        if(!testObject.getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED)) {
            return false;
        }
        if(testObject.getTestDataState().contains(TestDataState.OBSOLETE)) {
            return false;
        }
        return true;
    }
    
    /**
     * Failure needs both EXECUTED and TESTDATA_FAILED in the data state. A null item is not
     * failed.
     */
    public static boolean isFailed(TestItem<?> testItem) {
        if(testItem == null) {
            return false;
        }
        Set<TestDataState> testDataState = testItem.getTestDataState();
        
        if(!testDataState.contains(TestDataState.EXECUTED)) {
            return false;
        }
        
        if(!testDataState.contains(TestDataState.TESTDATA_FAILED)) {
            return false;
        }
        return true;
    }

    /**
     * The visitor starts walking the given object in its constructor, so canEdit has its final
     * answer as soon as construction returns. fCanEdit begins true and can only change to false.
     */
    private static class CanEditUnionVisitor extends TDBTypedNodeVisitor {
        private final TDBTestStep fTDBProvider;
        
        private boolean fCanEdit = true;

        CanEditUnionVisitor(TDBTestStep tdb_teststep, TDBInterfaceObject tdb_object) {
            fTDBProvider = tdb_teststep;
            tdb_object.accept(this);
        }
        
        boolean canEdit() {
            return fCanEdit;
        }
        
        /**
         * Enums, scalars and pointers each pass the step's stored value to checkValue.
         */
        @Override
        public boolean visitEnum(TDBEnum tdb_object) {
            return checkValue(fTDBProvider.getValue(tdb_object));
        }

        @Override
        public boolean visitScalar(TDBScalar tdb_object) {
            return checkValue(fTDBProvider.getValue(tdb_object));
        }

        @Override
        public boolean visitPointer(TDBPointer tdb_object) {
            return checkValue(fTDBProvider.getValue(tdb_object));
        }
        
        /**
         * Sets fCanEdit to false when a value's lowest flag bit is set; a null value leaves it
         * unchanged. Once fCanEdit is false, later values are not examined. The method returns
         * false in every case.
         */
        private boolean checkValue(final TDBValue value) {
            if(!fCanEdit) {
                return false;
            }
            
            if(value != null) {
                if((value.getFlags()&1)!=0) {
                    fCanEdit=false;
                }
            }
            return false;
        }
    }

}
