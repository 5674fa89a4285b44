package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.views.documenttree.viewer.DocumentTreeViewer;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Asks for the name of a new tree item and creates it below the container that the selection
 * lies in (the selected item or its nearest ancestor of the container type). A name the model
 * refuses, such as one already used there, is reported with the model's message.
 */
public abstract class AbstractAddHandler<C> extends AbstractDocumentTreeViewHandler {

	private final String fTitle;
	private final Class<C> fContainerType;

	protected AbstractAddHandler(String title, Class<C> containerType) {
		fTitle = title;
		fContainerType = containerType;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Without a viewer there is nothing to add to.
		DocumentTreeViewer viewer = getViewer();
		if (viewer == null) {
			return null;
		}
		C container = findContainer(viewer);
		Shell shell = HandlerUtil.getActiveShell(event);
		if (container == null) {
			MessageDialog.openInformation(shell, fTitle, "Please select where to add it first.");
			return null;
		}
		// The validator keeps OK disabled for blank names, so the value below is never blank. It
		// is trimmed before use.
		InputDialog dialog = new InputDialog(shell, fTitle, "Name:", "", new NameValidator());
		if (dialog.open() != Window.OK) {
			return null;
		}
		try {
			// create throws IllegalArgumentException for a name the model refuses. The tree is
			// then not refreshed and nothing is selected.
			TessyObject<?> created = create(container, dialog.getValue().trim());
			// Refreshed first, so that the new item has a tree node to select; true scrolls it
			// into view.
			viewer.refresh();
			viewer.setSelection(new StructuredSelection(created), true);
		} catch (IllegalArgumentException e) {
			MessageDialog.openError(shell, fTitle, e.getMessage());
		}
		return null;
	}

	/** The selected item or its nearest ancestor of the container type; else the viewer's input if it has that type. */
	protected C findContainer(DocumentTreeViewer viewer) {
		TessyTreeItem item = getSelectedItem();
		while (item != null) {
			if (fContainerType.isInstance(item)) {
				return fContainerType.cast(item);
			}
			item = item.getParent();
		}
		Object input = viewer.getInput();
		return fContainerType.isInstance(input) ? fContainerType.cast(input) : null;
	}

	/**
	 * Returns the created object so that it can be selected. It throws IllegalArgumentException
	 * with a message for the user when the model refuses the name.
	 */
	protected abstract TessyObject<?> create(C container, String name);
}
