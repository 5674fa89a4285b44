/*
 * Narrows test execution to chosen test cases while keeping the inherited EXECUTE_TEST operation.
 * prepareExecute takes the test object selected in the document tree view and the test items
 * selected in the test item view, then passes both to settings.setTestCases.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.ui.commons.UI;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.TreeViewer;

public class ExecuteTestCasesHandler extends ExecuteTestHandler {
	
	@Override
	protected void prepareExecute(final ExecutionSettings settings) {
		final TestObject testObject = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TestObject.class);
		final Set<TestItem<?>> testCases = collectTestCases();
		settings.setTestCases(testObject, testCases);
	}
	/**
	 * The LinkedHashSet keeps selection order and drops duplicates. Selecting a test case together
	 * with one of its steps therefore yields a single entry.
	 */
	private Set<TestItem<?>> collectTestCases() {
		Set<TestItem<?>> testCases = new LinkedHashSet<>();
		
		TreeViewer viewer = UI.getViewer("com.obbebex.tessy.views.TestItemView", TreeViewer.class);
		final List<TestItem> elements = UI.getSelectedElements(viewer.getSelection(), TestItem.class);
		for (TestItem testItem : elements) {
			if (testItem instanceof TestCase 
					|| testItem instanceof ScenarioTestCase) {
				testCases.add(testItem);
			} else if (testItem instanceof TestStep){
				testCases.add(((TestStep) testItem).getTestCase());
			} 
		}
		
		return testCases;
	}

}
