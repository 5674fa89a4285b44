/*
 * Flips the command's toggle state. If the view shows a test object, the handler loads that
 * object's history through MatrixViewerHelper. It then refreshes the viewer so the highlighting is
 * redrawn.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tde.commands.AbstractViewCommandHandler;
import com.obbebex.tessy.tde.view.testdata.MatrixViewerHelper;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class HighlightModifiedValues
	extends AbstractViewCommandHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		HandlerUtil.toggleCommandState(event.getCommand());

		TDBTestobject tdbTestobject = getTestdataView().getTestobject();
		if (tdbTestobject != null) {
			// The test object's model object is cast to TessyObject before its history is loaded.
			MatrixViewerHelper.loadHistory((TessyObject)tdbTestobject.getTestObject());
		}
		// The refresh runs even when no test object is shown.
		getViewer().refresh();
		return null;
	}
}
