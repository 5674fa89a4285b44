/*
 * Starts the workbench for the coverage viewer. It supplies the window advisor and opens the first
 * window in the viewer perspective. It also turns on saving and restoring of workbench state, and
 * after startup it adds a registry listener and a part listener.
 */
package com.obbebex.tessy.coverageviewer.core;

import com.obbebex.tessy.coverageviewer.controller.MasterController;

import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies the
 * perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PERSPECTIVE_ID = "com.obbebex.tessy.coverageviewer.perspective"; //$NON-NLS-1$

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}
	
    public void initialize(IWorkbenchConfigurer configurer)
    {
        super.initialize(configurer);
        // Saves the workbench state on exit and restores it on the next start.
        configurer.setSaveAndRestore(true);
    }

    public void postStartup() 
    {
        super.postStartup();
        
        // Reset the perspectives of all pages when the extension registry changes.
        Platform.getExtensionRegistry().addRegistryChangeListener( new IRegistryChangeListener(){
        
            public void registryChanged(IRegistryChangeEvent event)
            {
                // Resets every page of every open window, so views and layout go back to the
                // perspective definition and restored or user changes are lost.
                IWorkbenchWindow[] workbenchWindows= getWorkbenchConfigurer().getWorkbench().getWorkbenchWindows();
                for (int i = 0; i < workbenchWindows.length; i++) {
                    IWorkbenchPage[] workbenchPages= workbenchWindows[i].getPages();
                    for (int j = 0; j < workbenchPages.length; j++) {
                        workbenchPages[j].resetPerspective();
                    }
                }
            }
        });
        // MasterController's part listener is added only to the active page of the window that is
        // active at this point; pages opened later do not get it.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener( MasterController.createPartListener() );
    }    
}
