/*
 * Clears the environment of the selected tree item, when it has one, by setting it to null, then
 * refreshes the item and selects it again in the view.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.EnvironmentProvider;
import com.obbebex.tessy.model.common.api.TessyObject;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;

public class RemoveEnvironmentHandler extends AbstractDocumentTreeViewHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TessyObject<?> selected = getSelectedItem(); 
		// Any other selection leaves the command without effect.
		if (selected instanceof EnvironmentProvider) {
			((EnvironmentProvider) selected).setEnvironment(null);
			getView().getViewer().refresh(selected);
			getView().getViewer().setSelection(new StructuredSelection(selected));
		}

		return null;
	}
	
}
