/*
 * FunctionsView variant holding only a CalledFunctionTableViewer. The viewer is refreshed whenever
 * the controller reports a scenario change, and the view adds no toolbar of its own.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CalledFunctionsView extends FunctionsView {

	public CalledFunctionsView() {
		super();
	}


	protected void createTables(Composite parent) {

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 0;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;

		setViewer(new CalledFunctionTableViewer(parent));

	}

	protected void addControllerAdapter() {
		// The listener goes into the inherited scListener field before it is registered with the
		// controller.
		scListener = new ScenarioControllerAdapter() {
			@Override
			public void scenarioChanged() {

				CalledFunctionsView.this.getViewer().refresh();

			}

		};
		ScenarioEditorController.getInstance().addScenarioChangeListener(
				scListener);
	}

	/**
	 * Left empty so this view adds no toolbar items.
	 */
	protected void createToolbar() {

	}

}
