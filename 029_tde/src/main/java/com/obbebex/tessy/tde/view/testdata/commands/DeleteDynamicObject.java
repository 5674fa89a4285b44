/*
 * Deletes the dynamic object that owns the selected tree node. The cell path needs a TDBTestStep
 * and uses its test object. The tree path takes the test object from the view's provider, either
 * directly or through a CteTestdataProvider, and asks for confirmation first. doDelete runs the
 * deletion in a progress dialog and removes the selected node and its linked node from the tree.
 * It then refreshes the viewer and clears the "tde-view" undo history, because the deletion
 * records no undo operation.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.cte.api.CteTestdataProvider;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;

public class DeleteDynamicObject extends TestdataViewCommandHandler {

	/**
	 * Resolved once when the handler is constructed and used for the confirmation preference.
	 */
	private final PreferenceService preferences = Services.require(PreferenceService.class);

	public DeleteDynamicObject() {
	}

	// -------------------- handle table cell --------------------

	@Override
	protected void handleCell(TDBTestdataProvider testDataProvider, TDBObject tdbObject) {
		// Unlike the tree path, the cell path shows no confirmation dialog before deleting.
		if (!(testDataProvider instanceof TDBTestStep)) {
			return;
		}
		TDBTestStep teststep = (TDBTestStep) testDataProvider;
		doDelete(teststep.getTDBTestObject(), getSelectedTreeObject());
	}

	// -------------------- handle tree view --------------------

	@Override
	protected void handleTree(TDBObject tdbObject) {
		Object testDataProvider = getTestdataProvider();
		TDBTestobject testObject = null;
		if (testDataProvider instanceof TDBTestobject) {
			testObject = (TDBTestobject) testDataProvider;
		} else if (testDataProvider instanceof CteTestdataProvider) {
			testObject = ((CteTestdataProvider) testDataProvider).getTDBTestObject();
		}
		// confirm is evaluated only after a test object was found, so no dialog appears when the
		// provider has none.
		if (testObject != null && confirm()) {
			doDelete(testObject, getSelectedTreeObject());
			refresh();
		}
	}

	// -------------------- helpers --------------------

	private boolean confirm() {
		// When this preference is false, no dialog is shown and the method returns true at once.
		if (this.preferences.getBoolean("dialog.confirmDeleteDynamic")) {
			MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(
					super.getShell(),
					"Delete Dynamic Object",
					"Do you really want to delete the selected object (cannot be undone)?",
					"Don't show this dialog again",
					false,
					null,
					null);
			// Cancel returns before the toggle is read, so ticking "Don't show this dialog again"
			// and pressing Cancel leaves the preference unchanged.
			if (dialog.getReturnCode() != Window.OK) {
				return false;
			}
			if (dialog.getToggleState()) {
				this.preferences.setValue("dialog.confirmDeleteDynamic", false);
			}
		}
		return true;
	}

	private void doDelete(TDBTestobject tdbTestObject, TreeObject selectedTreeObject) {
		TDBObject tdbObject = selectedTreeObject.getObject();
		// Only a node whose parent is a TDBDynamic is handled; for any other selection nothing is
		// deleted, removed or refreshed.
		if (tdbObject.getParent() instanceof TDBDynamic) {
			TDBDynamic dynamic = (TDBDynamic) tdbObject.getParent();
			// The linked tree node is looked up before the deletion runs and is removed after the
			// selected node.
			TreeObject link = this.getLink(dynamic);
			this.doDelete(tdbTestObject, dynamic);
			((TreeParent) selectedTreeObject.getParent()).removeChild(selectedTreeObject);
			if (link != null) {
				((TreeParent) link.getParent()).removeChild(link);
			}
			this.getViewer().refresh();
			this.getViewer().getControl().redraw();

			TessyOperationService operationService = Services.require(TessyOperationService.class);
			// The deletion adds no undo operation, and the whole undo history of the "tde-view"
			// context is emptied.
			operationService.clearHistory(new String[]{"tde-view"});

			this.getTestdataView().modifyText(null);
		}
	}

	/**
	 * Finds the tree node of the dynamic linked to the given one. The child at root index 0 is
	 * searched for Input links and the child at index 1 for Expected links. Within that side, only
	 * the group whose toString is "Dynamics" is scanned, comparing each child's object by identity
	 * with the link's TDBObject. It returns null when there is no link, when the input is not a
	 * TreeParent, when the data type is neither, or when no node matches.
	 */
	private TreeObject getLink(TDBDynamic dynamic) {
		TDBDynamic link = dynamic.getLink();
		if (link == null) {
			return null;
		}
		TDBObject tdbObject = link.getTDBObject();
		Object input = this.getViewer().getInput();
		if (!(input instanceof TreeParent)) {
			return null;
		}
		TreeParent side = null;
		if (DataType.Input == link.getDataType()) {
			side = (TreeParent) ((TreeParent) input).getChildren()[0];
		} else if (DataType.Expected == link.getDataType()) {
			side = (TreeParent) ((TreeParent) input).getChildren()[1];
		}
		if (side == null) {
			return null;
		}
		for (TreeObject to : side.getChildren()) {
			if ("Dynamics".equals(to.toString())) {
				for (TreeObject child : ((TreeParent) to).getChildren()) {
					if (child.getObject() == tdbObject) {
						return child;
					}
				}
			}
		}
		return null;
	}

	private void doDelete(TDBTestobject tdbTestObject, TDBDynamic dynamic) {
		try {
			// fork is true, so the runnable runs outside the UI thread, and cancelable is false,
			// so no cancel button is shown; the cause of an InvocationTargetException is unwrapped
			// into the RuntimeException.
			new ProgressMonitorDialog(this.getShell()).run(true, false, new DeleteRunnable(tdbTestObject, dynamic));
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getTargetException());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Carries the test object and dynamic into the progress dialog's worker and hands it the
	 * dialog's monitor.
	 */
	private class DeleteRunnable implements IRunnableWithProgress {

		final TDBTestobject fTestObject;
		final TDBDynamic fDynamic;

		DeleteRunnable(TDBTestobject tdbTestobject, TDBDynamic dynamic) {
			this.fTestObject = tdbTestobject;
			this.fDynamic = dynamic;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			this.fTestObject.deleteDynamicObject(this.fDynamic, monitor);
		}
	}
}
