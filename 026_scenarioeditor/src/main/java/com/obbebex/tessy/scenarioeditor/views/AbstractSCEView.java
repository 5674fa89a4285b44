/*
 * Base for the scenario editor's workbench views. Each subclass binds the shared global save
 * action as its Save handler in init. It also hands the Properties view one tabbed property sheet
 * page through getAdapter, using a contributor id that is the same for all of these views.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.scenarioeditor.actions.ActionStorage;
import com.obbebex.tessy.scenarioeditor.actions.GlobalSaveAction;

import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class AbstractSCEView extends ViewPart implements
		ITabbedPropertySheetPageContributor {

	public AbstractSCEView() {
		super();
	}

	private TabbedPropertySheetPage tabbedPropertySheetPage;

	/** The scenario editor's save action answers the workbench's Save while one of its views is active. */
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// The save action is created only once and kept in ActionStorage, so every view binds the
		// same instance.
		if (ActionStorage.getAction(GlobalSaveAction.ID) == null) {
			ActionStorage.addAction(new GlobalSaveAction());
		}
		site.getActionBars().setGlobalActionHandler(GlobalSaveAction.ID, ActionStorage.getAction(GlobalSaveAction.ID));
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class c) {
		if (c == IPropertySheetPage.class) {
			// The page is built on the first request and that instance is returned afterwards;
			// getTabbedPropertySheetPage returns null until then.
			if (tabbedPropertySheetPage == null) {
				tabbedPropertySheetPage = new TabbedPropertySheetPage(this);
			}
			return tabbedPropertySheetPage;
		}
		return super.getAdapter(c);
	}


	public TabbedPropertySheetPage getTabbedPropertySheetPage() {
		return tabbedPropertySheetPage;
	}

	@Override
	public String getContributorId() {
		return "SCENARIOEDITOR_PROPERTY_CONTRIBUTOR";
	}

	/**
	 * Does nothing here; subclasses override it to reload their content.
	 */
	public void refresh () {
		
	}
}
