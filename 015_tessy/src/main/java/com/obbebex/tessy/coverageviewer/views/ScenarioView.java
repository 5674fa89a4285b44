package com.obbebex.tessy.coverageviewer.views;

import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.tree.NavigationViewTreeContentProvider;
import com.obbebex.tessy.scenarioeditor.tree.NavigationViewTreeLabelProvider;
import com.obbebex.tessy.scenarioeditor.views.NavigationView;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ScenarioView extends NavigationView {
	
	public static final String ID = "com.obbebex.tessy.coverageviewer.ScenarioView";
	// Custom code, do not edit in this section
	// user-block1-start	
	public Scenario createModel() {
		scenario = null;
		try {
			int id = Integer.parseInt( FunctionViewController.getInstance().getSelectedFunction() );
			scenario = ScenarioEditorController.getInstance(false).getScenarioByID(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return scenario;
	}
	// user-block1-end
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		viewer.setContentProvider(new NavigationViewTreeContentProvider());
		Scenario scenario = createModel();
		if (scenario != null) {
			viewer.setInput(scenario);
			viewer.expandAll();
			viewer.setLabelProvider(new NavigationViewTreeLabelProvider(this));
	
			if (scenario.getName().equals("")) {
				setPartName("Scenario " + scenario.getTestcaseNumber());
			} else {
				setPartName(getScenario().getName() );
			}
		} else {
			setPartName("Scenario");
		}
		// Custom code, do not edit in this section
		// user-block2-start	
		// user-block2-end
		
	}

	// Custom code, do not edit in this section
	// user-block3-start	
	public String getScenarioID() {
		if (scenario != null)
			return Long.toString(scenario.getId());
		return null;
	}
 	public void setFocus() {
	 
	}
 	
 	public void updateModel() {
 		viewer.setInput(createModel());
 		viewer.refresh();
 	}
	// user-block3-end

}
