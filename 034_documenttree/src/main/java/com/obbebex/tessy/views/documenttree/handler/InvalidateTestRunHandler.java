/*
 * Toggles the invalid flag of the selected test run and refreshes it in the tree.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestRun;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.StructuredSelection;

public class InvalidateTestRunHandler extends AbstractDocumentTreeViewHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		System.out.println("InvalidateTestRunHandler.execute()");
		try {
			TessyObject<?> element = getSelectedItem();
			// A selection that is not a test run makes the assertion throw; the catch below
			// reports it through showError and nothing changes.
			Assert.isTrue(element instanceof TestRun);
			final TestRun testRun = (TestRun) element;
			testRun.setInvalid(!testRun.isInvalid());
			getViewer().update(testRun, null);
			// Selecting the run again after the label update keeps it selected in the view.
			getViewer().setSelection(new StructuredSelection(new Object[] {testRun}));
		} catch(Throwable e) {
			showError("Error during processing", e);
		}
			
		
		return null;
	} //end execute

}
