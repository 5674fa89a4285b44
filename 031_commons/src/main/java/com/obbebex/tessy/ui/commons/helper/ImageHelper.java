/*
 * Chooses the icon and overlay decorators shown for tree items, coverage values and test results.
 * getImage dispatches on the item's runtime type to a matching getIcon and getDecorators pair,
 * then asks the ClipboardService whether the item is part of a pending cut to pick the cut style,
 * and renders the icon with that style and decorator set. Decorator sets are built from lock
 * state, item state sets, suspicious flags, test results, and whether the item carries comments,
 * descriptions, specifications or notes. Every public getDecorators overload returns a newly
 * created EnumSet, so a caller may add to it without affecting other items.
 */
package com.obbebex.tessy.ui.commons.helper;

import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.tessy.model.common.api.AttributedObject;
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
import com.obbebex.tessy.ui.commons.service.ClipboardService;
import com.obbebex.ui.icons.common.Decorator;
import com.obbebex.ui.icons.common.Icon;
import com.obbebex.ui.icons.common.ImageStyle;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class ImageHelper {
	
	
	public static Image getResultImage(boolean passed) {
		return  (passed ? Icon.PASSED : Icon.FAILED).getImage();
	}
	 
	public static Image getCoverageImage(double deviationState, boolean passed) {
		
		Icon icon = null;
		
		// The cast binds before the division, so the value is truncated and then divided as an
		// int: 37.5 becomes 37, then 3, the 30 to 40 percent icon; 105 lands in case 10, and any
		// value from -9.99 to 9.99 lands in case 0 because integer division truncates toward zero.
		switch ((int)deviationState / 10) {
		case 0:
			// Only an exact zero with a failed result gets the plain failed icon; a failed 0.5
			// still gets the 0 to 10 percent failed icon.
			if (deviationState == 0 && !passed){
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
		// A failed result in this bucket leaves the icon null, and execution falls through into
		// default, which only breaks.
		case 10:
			if (passed){
				icon = Icon.PASSED;
			}
		default:
			break;
		}
		
		// Reached for a failed value of 100 to 109.99 and for anything at 110 or above or at -10
		// or below, which match no case.
		if (icon == null){
			return null;
		}
		
		return icon.getImage();
	}
	
	public static Image getImage(TessyTreeItem treeItem){
		// Draws the item with both the cut overlay and the state decorators.
		return getImage(treeItem, true, true);
	}
	
	public static Image getImage(TessyTreeItem treeItem, boolean applyCutOverlay, boolean applyDecorators){		
		
		if (treeItem == null) { return null; }
		
		Icon icon = null;
		// Starts empty so that, when decorators are off or the type adds none, the icon is drawn
		// without overlays.
		Set<Decorator> decoratorSet = EnumSet.noneOf(Decorator.class);
		if(treeItem instanceof Document) {
			icon = Icon.PACKAGE;
			if (applyDecorators){
				decoratorSet = getDecorators((Document)treeItem);
			}
		} else if(treeItem instanceof Folder) {
			icon = Icon.FOLDER;
			if (applyDecorators){
				decoratorSet = getDecorators((Folder)treeItem);
			}
		} else if (treeItem instanceof Module){
			icon = Icon.MODULE;
			if (applyDecorators){
				decoratorSet = getDecorators((Module)treeItem);
			}
		} else if (treeItem instanceof TestObject){
			icon = getIcon((TestObject)treeItem);
			if (applyDecorators){
				decoratorSet = getDecorators((TestObject)treeItem);
			}
		} else if (treeItem instanceof TestRun){
			icon = getIcon((TestRun)treeItem);
			if (applyDecorators){
				decoratorSet = getDecorators((TestRun)treeItem);
			}
		} else if (treeItem instanceof TestItemGroup){
			// A test item group gets no decorators even when applyDecorators is true.
			icon = Icon.CUBES_GROUP;
		} else if (treeItem instanceof ScenarioTestCase) {
			// ScenarioTestCase is tested before TestCase, so an object that is both gets the
			// scenario icon and decorators.
			icon = getIcon((ScenarioTestCase)treeItem);
			if (applyDecorators){
				decoratorSet = getDecorators((ScenarioTestCase)treeItem);
			}
		} else if (treeItem instanceof TestCase) {
			icon = getIcon((TestCase)treeItem);
			if (applyDecorators){
				decoratorSet = getDecorators((TestCase)treeItem);
			}
		} else if(treeItem instanceof TestStep) {
			icon = getIcon((TestStep)treeItem);
			if (applyDecorators){
				decoratorSet = getDecorators((TestStep)treeItem);
			}
		} 
		
		// Reached only for item types none of the branches above match, since the per-type getIcon
		// methods return null only for null input.
		if (icon == null){	return null;	}
		
		ImageStyle style = ImageStyle.NONE;
		// The clipboard service is looked up only when the cut overlay is requested, and the cut
		// style applies only while the clipboard holds a cut and its elements contain this item.
		if (applyCutOverlay){
			ClipboardService clipboardService = Services.require(ClipboardService.class);
			if (clipboardService.isCut() && clipboardService.getElements().contains(treeItem)){
				style = ImageStyle.CUT;
			}
		}
		return icon.getImage(style, decoratorSet);
	}
	
	
	//*****************************************************************
	// Special content
	//*****************************************************************

	public static Set<Decorator> getDecorators(Document document) {
		if (document == null){	return EnumSet.noneOf(Decorator.class);	}
		
		// Begins with the result decorators, which are empty when there is no result or no
		// verdict, then adds the lock and content marks.
		Set<Decorator> set = getDecorators(document.getTestResult());
		
		if (document.getLocked()){
			set.add(Decorator.READONLY_LEFT);
		}
		
		if (hasAdditionalContent(document)){
			set.add(Decorator.CONTENT_TOP);
		}
		
		return set;
	}

	public static Set<Decorator> getDecorators(Folder folder) {
		if (folder == null){	return EnumSet.noneOf(Decorator.class);	}
		
		Set<Decorator> set = getDecorators(folder.getTestResult());
		
		if (folder.getLocked()){
			set.add(Decorator.READONLY_LEFT);
		}
		
		if (hasAdditionalContent(folder)){
			set.add(Decorator.CONTENT_TOP);
		}
		
		return set;
	}

	public static Set<Decorator> getDecorators(Module module) {
		if (module == null){	return EnumSet.noneOf(Decorator.class);	}
		
		Set<Decorator> set = getDecorators(module.getTestResult());
		
		Set<ModuleState> moduleState = module.getModuleState();
		// At most one left-side marker is added: a lock wins over an analyze failure or unknown
		// environment, and both win over the suspicious warning.
		if (module.getLocked()){
			set.add(Decorator.READONLY_LEFT);
		} else if (moduleState.contains(ModuleState.ANALYZE_FAILED) || moduleState.contains(ModuleState.UNKNOWN_ENVIRONMENT)){
			set.add(Decorator.SPECIAL_ERROR_LEFT);
		} else if (module.isSuspicious()){
			set.add(Decorator.WARNING_LEFT);
		}
		
		if (hasAdditionalContent(module)){
			set.add(Decorator.CONTENT_TOP);
		}
		
		return set;	
	}

	//*****************************************************************
	// Simple Content
	//*****************************************************************

	public static Icon getIcon(TestObject testObject){
		if (testObject == null) {	return null;	}
		
		TestObject.Type type = testObject.getType();
		// Artificial test objects get one fixed icon without any state checks.
		if (type == TestObject.Type.ARTIFICIAL){
			return Icon.TESTOBJECT_ARTIFICIAL;
		} else {
			Set<TestObjectState> testObjectState = testObject.getTestObjectState();
			// Without the INTERFACE state the object shows as closed, whatever its test data
			// state.
			if (!testObjectState.contains(TestObjectState.INTERFACE)) {
				return Icon.TESTOBJECT_CLOSED;
			} else {
				Set<TestDataState> testDataState = testObject.getTestDataState();
				// The copy keeps only states also in getDataStates, so the gray case tests for any
				// such state without changing the object's own set.
				Set<TestDataState> executedStateSet = new  HashSet<>(testDataState);
				executedStateSet.retainAll(TestDataState.getDataStates());
				// Priority runs yellow for executed or executable, then gray for any other data
				// state, then white when test items exist, else the plain icon; an object with
				// INTERFACE and TESTITEMS but no data state gets white.
				if(testDataState.contains(TestDataState.EXECUTED) || testDataState.contains(TestDataState.EXECUTEABLE)){
					return Icon.TESTOBJECT_YELLOW;
				} else if (!executedStateSet.isEmpty()) {
					return Icon.TESTOBJECT_GRAY;
				} else if(testObjectState.contains(TestObjectState.TESTITEMS)) {
					return Icon.TESTOBJECT_WHITE;
				} else {
					return Icon.TESTOBJECT;
				}
			}
			
		}		
	}
	
	public static Set<Decorator> getDecorators(TestObject testObject) {
		if (testObject == null ){	return EnumSet.noneOf(Decorator.class);	}
		
		TestObject.Type type = testObject.getType();
		// Artificial test objects get no decorators at all, not even the content mark.
		if (type == TestObject.Type.ARTIFICIAL){
			return EnumSet.noneOf(Decorator.class);
		}
		Set<Decorator> decoratorSet = EnumSet.noneOf(Decorator.class);
				
		Set<TestObjectState> testObjectState = testObject.getTestObjectState();
		// A lock wins over the ADDED, REMOVED and INTERFACE_CHANGED markers, and at most one of
		// those three is added.
		if (testObject.getLocked()){
			decoratorSet.add(Decorator.READONLY_LEFT);
		} else{
			if (testObjectState.contains(TestObjectState.ADDED)){
				decoratorSet.add(Decorator.ADD_LEFT);
			} else if (testObjectState.contains(TestObjectState.REMOVED)){
				decoratorSet.add(Decorator.SPECIAL_ERROR_LEFT);
			} else if (testObjectState.contains(TestObjectState.INTERFACE_CHANGED)){
				decoratorSet.add(Decorator.OUT_OF_SYNC_LEFT);
			}
		}
		
		// The suspicious warning is only added when no left-side marker was set above.
		if (testObject.isSuspicious() && decoratorSet.isEmpty()){
			decoratorSet.add(Decorator.WARNING_LEFT);
		}
		
		
		// An aborted run gets the black failed marker no matter what the result says; otherwise a
		// verdict is shown only for executed data with a non-null result.
		if(testObject.getTestExceutionState().contains(TestExecutionState.TEST_ABORTED)) {
			decoratorSet.add(Decorator.FAILED_BLACK);
		} else if(testObject.getTestDataState().contains(TestDataState.EXECUTED)) {
			
			TestResult result = testObject.getTestResult();
			if (result != null){
				
				if (result.isPassed()){
					decoratorSet.add(Decorator.PASSED);
				} else {
					decoratorSet.add(Decorator.FAILED);
				}
			}

		}
				
		
		if (hasAdditionalContent(testObject)){
			decoratorSet.add(Decorator.CONTENT_TOP);
		}
		
		return decoratorSet;
	}
	
	public static Icon getIcon(TestRun testRun){
		if (testRun == null) {	return null; }
		
		return Icon.GEAR;
	}
	
	public static Set<Decorator> getDecorators(TestRun testRun) {
		
		if (testRun == null){	return EnumSet.noneOf(Decorator.class);	}
		
		Set<Decorator> set = EnumSet.noneOf(Decorator.class);		
		
		// An invalid run gets only the INVALID marker plus, possibly, the content mark; closed,
		// warning and result marks are skipped.
		if (testRun.isInvalid()){
			set.add(Decorator.INVALID);
		} else {
			// Closed and active are checked independently, so an active closed run can carry
			// CLOSED together with a warning and a verdict.
			if (testRun.isClosed()){
				set.add(Decorator.CLOSED);
			}		
			if (testRun.isActive()){
				if (testRun.isSuspicious()){
					set.add(Decorator.WARNING_LEFT);
				}
				
				TestResult result = testRun.getTestResult();
				// Expects the run to have a test object; a verdict is shown only when that test
				// object's data is executed and the run has a result.
				boolean isTestObjectExecuted = testRun.getTestObject().getTestDataState().contains(TestDataState.EXECUTED);
				if (result != null && isTestObjectExecuted){
					if (result.isPassed()) {
						set.add(Decorator.PASSED);
					} else {
						set.add(Decorator.FAILED);
					}
				}
			}
		}		
		
		
		if (hasAdditionalContent(testRun)){
			set.add(Decorator.CONTENT_TOP);
		}
		
		return set;	
	}
	
	public static Icon getIcon(ScenarioTestCase testItem) {
		if (testItem == null) {	return null;	}
		
		Set<TestDataState> testDataState = testItem.getTestDataState();
		Set<TestDataState> executedStateSet = new  HashSet<>(testDataState);
		executedStateSet.retainAll(TestDataState.getDataStates());
		if(testDataState.contains(TestDataState.EXECUTED) || testDataState.contains(TestDataState.EXECUTEABLE)){
			// A foreign id of zero selects the plain time icon, any other value the tree variant;
			// unlike test cases and steps there is no gray state.
			return testItem.getForeignId() == 0L ? Icon.VARIABLE_TIME_YELLOW : Icon.VARIABLE_TREE_YELLOW_TIME;
		} else {
			return testItem.getForeignId() == 0L ? Icon.VARIABLE_TIME : Icon.VARIABLE_TREE_WHITE_TIME;
		}

	}
	
	public static Set<Decorator> getDecorators(ScenarioTestCase testCase) {
		// Shares the test item logic below with test cases and steps.
		return getDecorators((TestItem<?>) testCase);
	}
	
	public static Icon getIcon(TestCase testCase){
		if (testCase == null) {	return null;	}
		
		Set<TestDataState> testDataState = testCase.getTestDataState();
		Set<TestDataState> executedStateSet = new  HashSet<>(testDataState);
		executedStateSet.retainAll(TestDataState.getDataStates());
		Set<TestItemType> testItemType = testCase.getTestItemType();
		// A CTE test item type selects the tree variant of each icon; the color follows executed
		// or executable, then any remaining data state, then white.
		if(testDataState.contains(TestDataState.EXECUTED) || testDataState.contains(TestDataState.EXECUTEABLE)){
			return testItemType.contains(TestItemType.CTE) ? Icon.CUBE_TREE_YELLOW : Icon.CUBE_YELLOW;
		} else if (!executedStateSet.isEmpty()) {
			return testItemType.contains(TestItemType.CTE) ? Icon.CUBE_TREE_GRAY : Icon.CUBE_GRAY;
		} else {
			return testItemType.contains(TestItemType.CTE) ? Icon.CUBE_TREE_WHITE : Icon.CUBE_WHITE;
		}
	}

	public static Set<Decorator> getDecorators(TestCase testCase) {
		return getDecorators((TestItem<?>) testCase);
	}
	
	public static Icon getIcon(TestStep testStep){
		if (testStep == null) {	return null;	}
		
		Set<TestDataState> testDataState = testStep.getTestDataState();
		Set<TestDataState> executedStateSet = new  HashSet<>(testDataState);
		executedStateSet.retainAll(TestDataState.getDataStates());
		Set<TestItemType> testItemType = testStep.getTestItemType();
		// Same color rules as for test cases, with the variable icons in place of the cube icons.
		if(testDataState.contains(TestDataState.EXECUTED) || testDataState.contains(TestDataState.EXECUTEABLE)){
			return testItemType.contains(TestItemType.CTE) ? Icon.VARIABLE_TREE_YELLOW : Icon.VARIABLE_YELLOW;
		} else if (!executedStateSet.isEmpty()) {
			return testItemType.contains(TestItemType.CTE) ? Icon.VARIABLE_TREE_GRAY : Icon.VARIABLE_GRAY;
		} else {
			return testItemType.contains(TestItemType.CTE) ? Icon.VARIABLE_TREE_WHITE : Icon.VARIABLE_WHITE;
		}
	}
	
	public static Set<Decorator> getDecorators(TestStep testStep) {
		return getDecorators((TestItem<?>) testStep);
	}
	
	private static Set<Decorator> getDecorators(TestItem<?> testItem){
		Set<Decorator> decoratorSet = EnumSet.noneOf(Decorator.class);

		if (testItem == null){	return decoratorSet;	}
		
		// The generator marker for MASTER items is added before the early returns below, so it is
		// kept even when no verdict is shown.
		if (testItem.getTestItemType().contains(TestItemType.MASTER)){
			decoratorSet.add(Decorator.GENERATOR_TOP_LEFT);
		}
		
		// Only test cases and scenario test cases are checked for the suspicious warning; test
		// steps never get it.
		if (testItem instanceof TestCase){
			if (((TestCase)testItem).isSuspicious()){
				decoratorSet.add(Decorator.WARNING_LEFT);
			}
		} else if (testItem instanceof ScenarioTestCase){
			if (((ScenarioTestCase)testItem).isSuspicious()){
				decoratorSet.add(Decorator.WARNING_LEFT);
			}
		}
		
		TestObject testObject = testItem.getTestObject();
		// Expects a test item to have a test object; when that object's data is obsolete, the
		// verdict is left off but earlier markers stay.
		if (testObject.getTestDataState().contains(TestDataState.OBSOLETE)){
			return decoratorSet;
		}
		
		Set<TestDataState> testItemState = testItem.getTestDataState();
		if(!testItemState.contains(TestDataState.EXECUTED)) {
			return decoratorSet;
		}

		// PASSED requires PASSED present and FAILED absent, so an executed item with both states,
		// or with neither, shows FAILED.
		if(testItemState.contains(TestDataState.PASSED) && !testItemState.contains(TestDataState.FAILED)) {
			decoratorSet.add(Decorator.PASSED);
		} else {
			decoratorSet.add(Decorator.FAILED);
		}
		
		return decoratorSet;
		
	}

	public static Set<Decorator> getDecorators(TestResult testResult) {
		
		// isPassed can be null, meaning no verdict; that case yields an empty set, so the unboxing
		// below always sees a value.
		if (testResult == null || testResult.isPassed() == null){	return EnumSet.noneOf(Decorator.class);	}
		
		Set<Decorator> set = EnumSet.noneOf(Decorator.class);
		// An incomplete result adds its marker alongside the verdict rather than in place of it.
		if (!testResult.isComplete()){
			set.add(Decorator.INCOMPLETE_TOP_LEFT);
		}
		
		if (testResult.isPassed()){
			set.add(Decorator.PASSED);
		} else {
			set.add(Decorator.FAILED);
		}
		
		return set;
	}
	
	public static Decorator getDecorator(TDBValue toCheck) {
		// Maps only the Passed and Failed results to a decorator; a null value, a null result or
		// any other result gives null.
		if (toCheck == null){
			return null;
		}
		
		TDBValue.Result result = toCheck.getResult();
		if (result == null){
			return null;
		}
		
		if (result == TDBValue.Result.Passed){
			return Decorator.PASSED;
		}
		
		if (result == TDBValue.Result.Failed){
			return Decorator.FAILED;
		}
		
		return null;
	}
	
	public static boolean hasAdditionalContent(TessyTreeItem item){
		
		if (item instanceof AttributedObject){
			AttributedObject attributed = (AttributedObject)item;
			// A field counts as content when it is non-null and non-empty, so a comment of only
			// spaces still counts; a null item matches neither instanceof check and yields false.
			for (String content : new String[]{attributed.getComment(), attributed.getDescription(), attributed.getSpecification()}){
				if (content!= null && !content.isEmpty()){
					return true;
				}
			}	
		}
		// A non-empty notes list also counts as additional content, checked only when no text
		// field matched.
		if (item instanceof NoteProvider){
			List<?> list = ((NoteProvider)item).getNotes();
			if (list != null && !list.isEmpty()){
				return true;
			}
		}
		
		return false;
	}

}
