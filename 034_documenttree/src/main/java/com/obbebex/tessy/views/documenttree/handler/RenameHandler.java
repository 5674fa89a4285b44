package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TessyObject;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Edit > Rename in the test project tree: gives the selected item a new name. An empty name is
 * refused in the dialog; a name the model refuses (already used beside the item) is reported with
 * the model's message.
 */
public class RenameHandler extends AbstractDocumentTreeViewHandler {

	private static final String TITLE = "Rename";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TessyObject<?> item = getSelectedItem();
		if (item == null) {
			return null;
		}
		Shell shell = HandlerUtil.getActiveShell(event);
		// The dialog starts with the current name.
		InputDialog dialog = new InputDialog(shell, TITLE, "New name:", item.getName(), new NameValidator());
		if (dialog.open() != Window.OK) {
			return null;
		}
		try {
			// Trimmed, so " a " becomes "a". A name the model refuses leaves the old name in
			// place.
			item.setName(dialog.getValue().trim());
		} catch (IllegalArgumentException e) {
			MessageDialog.openError(shell, TITLE, e.getMessage());
		}
		// Refreshed in either case.
		if (getViewer() != null) {
			getViewer().refresh();
		}
		return null;
	}
}
