/*
 * Deletes the selected items after a single confirmation.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Edit > Delete in the test project tree: removes the selected items, with all they contain, from
 * their parents after the user has confirmed it. Locked items are refused.
 */
public class DeleteHandler extends AbstractDocumentTreeViewHandler {

	private static final String TITLE = "Delete";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TessyObject<?>> items = getSelection();
		Shell shell = HandlerUtil.getActiveShell(event);
		// An empty selection returns without any dialog.
		if (items.isEmpty()) {
			return null;
		}
		// Every item is checked before the question is asked, so one locked item cancels the whole
		// deletion.
		for (TessyObject<?> item : items) {
			if (item.getLocked()) {
				MessageDialog.openError(shell, TITLE, String.format("'%s' is locked and cannot be deleted.", item.getName()));
				return null;
			}
		}
		// For example, three selected items give "Delete the 3 selected items and everything they
		// contain?".
		String question = items.size() == 1
				? String.format("Delete '%s' and everything it contains?", items.get(0).getName())
				: String.format("Delete the %d selected items and everything they contain?", items.size());
		if (!MessageDialog.openQuestion(shell, TITLE, question)) {
			return null;
		}
		// An item without a parent is skipped. If one removal fails, the loop stops, so items
		// removed before it stay removed. String.valueOf turns a null message into "null". The
		// viewer is refreshed in either case.
		try {
			for (TessyObject<?> item : items) {
				TessyTreeItem parent = item.getParent();
				if (parent != null) {
					parent.removeChild(item);
				}
			}
		} catch (RuntimeException e) {
			MessageDialog.openError(shell, TITLE, String.valueOf(e.getMessage()));
		}
		if (getViewer() != null) {
			getViewer().refresh();
		}
		return null;
	}
}
