/*
 * Base class for command handlers of the test data view. Its accessors forward to the static
 * TestDataViewHelper, which locates the view in the active workbench page and reads its viewer,
 * test data provider and current selection. Each accessor resolves the view anew at call time, so
 * results follow whatever page is active when the handler executes. Most of them return null when
 * the view or a suitable selection is absent.
 */
package com.obbebex.tessy.tde.commands;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tde.view.testdata.MatrixViewer;
import com.obbebex.tessy.tde.view.testdata.TestdataView;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;

public abstract class AbstractViewCommandHandler
				extends
				AbstractHandler {

	protected Shell getShell() {
		return TestDataViewHelper.getShell();
	}

	protected TDBInterfaceObject getInterfaceObject(
								final Object object) {

		return TestDataViewHelper.getInterfaceObject(object);
	}

	protected TDBTestStep getSelectedTestStep() {
		return TestDataViewHelper.getSelectedTestStep();
	}

	protected TreeObject getSelectedTreeObject() {
		return TestDataViewHelper.getSelectedTreeObject();
	}

	protected TDBObject getSelectedObject() {
		return TestDataViewHelper.getSelectedObject();
	}

	protected TDBInterfaceObject getSelectedInterfaceObject() {
		return TestDataViewHelper.getSelectedInterfaceObject();
	}

	protected Object getTestdataProvider() {
		return TestDataViewHelper.getTestdataProvider();
	}

	protected TDBValue getSelectedValue() {
		return TestDataViewHelper.getSelectedValue();
	}

	/**
	 * @return the non-empty structured selection of the view, or null
	 */
	private IStructuredSelection getViewSelection(
								final IViewPart view) {

		if (null != view) {
			ISelectionProvider selectionProvider = view.getSite().getSelectionProvider();

			if (null != selectionProvider) {
				ISelection selection = selectionProvider.getSelection();

				// Selections that are not structured, such as text selections, also yield null.
				if ((null != selection) && (selection instanceof IStructuredSelection)) {

					if (selection.isEmpty()) {
						return null;
					}

					return (IStructuredSelection) selection;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the other accessors, this chain dereferences each result without a null check, so the
	 * test data view must be open.
	 */
	protected AbstractTreeViewer getViewer() {
		return getTestdataViewer().getViewer();
	}

	protected MatrixViewer getTestdataViewer() {
		return getTestdataView().getViewer();
	}

	protected TestdataView getTestdataView() {
		return TestDataViewHelper.getTestdataView();
	}

	protected IStructuredSelection getTestdataViewSelection() {
		return getViewSelection(getTestdataView());
	}

	/**
	 * Each call creates a new SWT Clipboard, which the caller owns and has to dispose.
	 */
	protected Clipboard getClipboard() {
		return TestDataViewHelper.getClipboard();		
	}
}
