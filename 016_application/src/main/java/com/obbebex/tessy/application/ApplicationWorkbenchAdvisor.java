/*
 * Configures the workbench that Application runs. Each window gets an
 * ApplicationWorkbenchWindowAdvisor, and the first window opens the overview perspective.
 * initialize writes workbench UI preferences and enables saving and restoring of the layout.
 * postStartup removes a fixed set of preference pages from the preferences dialog by id.
 */
package com.obbebex.tessy.application;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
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

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}
	
	public String getInitialWindowPerspectiveId(){
		return "com.obbebex.tessy.perspective.overview";
	}
	
	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		// The superclass is initialized first, before any preferences are written.
		super.initialize(configurer);
		final IPreferenceStore store = PlatformUI.getPreferenceStore();
		store.setValue("SHOW_TRADITIONAL_STYLE_TABS", false);
		store.setValue(IWorkbenchPreferenceConstants.CLOSE_EDITORS_ON_EXIT, "true");
		// The layout is saved on exit and restored on the next start; Application.resetWorkbench
		// deletes this saved state.
		configurer.setSaveAndRestore(true);
		
		/*
		 * set preferences
		 */
		store.setValue("SHOW_TRADITIONAL_STYLE_TABS", false);
		// A comma-separated list of perspective ids to place on the perspective bar.
		store.setValue(IWorkbenchPreferenceConstants.PERSPECTIVE_BAR_EXTRAS, "com.obbebex.ite.perspective.requirement.views.Perspective," +
				"com.obbebex.tessy.perspective.overview," +
				"com.obbebex.tessy.perspective.tie," +
				"com.obbebex.tessy.perspective.cte," +
				"com.obbebex.tessy.perspective.tde," +
				"com.obbebex.tessy.perspective.sce," +
				"com.obbebex.tessy.perspective.cv," +
				"com.obbebex.tessy.perspective.ida");
				
		// These UI preferences are stored as string values.
		store.setValue(IWorkbenchPreferenceConstants.SHOW_MEMORY_MONITOR, "true");
		store.setValue("ENABLE_MIN_MAX", "true");
		
		//hide the open perspective button on the perspective bar
		store.setValue("SHOW_OPEN_ON_PERSPECTIVE_BAR", "false");

	}
	
	public void postStartup() {
		/*
		 * remove unneeded preference pages
		 */
		final PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		// These pages are removed after startup, once contributed pages are registered; each page
		// is removed by its id.
		pm.remove("com.obbebex.ccdleditor2.CCDL");
		pm.remove("org.eclipse.help.ui.browsersPreferencePage");
		pm.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage");
		pm.remove("com.obbebex.ceditor.C");
		pm.remove("com.obbebex.ite.ui.preferences.projectAttributes");
	}

}
