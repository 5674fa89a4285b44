/*
 * Table of the called functions of the open module. getInputData sorts the controller's list in
 * place, mirrors it into the inherited data array and returns it. Every row uses the
 * external-function icon.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class CalledFunctionTableViewer extends FunctionCallTableViewer {

	@Override
	protected List<Function> getInputData() {
		List<Function> calledFunctions = ScenarioEditorController
		.getInstance().getCalledFunctions();
		if (calledFunctions == null)
			return calledFunctions; // no module opened yet
		sortFunctionList(calledFunctions);

		// data is left unchanged when the list is null.
		this.data = new Function[calledFunctions.size()];
		calledFunctions.toArray(data);
		return calledFunctions;

	}

	public CalledFunctionTableViewer(Composite comp) {
		super(comp);

	}


	
	protected Image getFunctionImage() {
		return GEAR_EXTERN_IMG;
	}
}
