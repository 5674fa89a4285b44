/*
 * Sets up the workbench so that each new window gets an ApplicationWorkbenchWindowAdvisor and
 * opens in the scenario editor perspective.
 */
package com.obbebex.tessy.scenarioeditor.base;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
    
	/**
	 * Must equal the ID of a registered perspective, or the initial window cannot open it.
	 */
	private final static String PERSPECTIVE_ID = "com.obbebex.tessy.scenarioeditor.perspective";

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
            IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }
    
    public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}
}
