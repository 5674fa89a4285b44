/*
 * Base for command handlers that act on the plot view. getView finds the view by id in the active
 * workbench page, getPlotViewSelection reads that view's current selection through its site's
 * selection provider, and getSelectedPlotObject returns the first selected element as a
 * PlotObject.
 */
package com.obbebex.tessy.views.plot.commands;

import com.obbebex.tessy.views.plot.PlotView;
import com.obbebex.tessy.views.plot.model.PlotObject;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractViewCommandHandler extends AbstractHandler {
	public PlotView getView() {
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final IWorkbenchPage activePage = window.getActivePage();
		// findView yields null when no view with this id is open in the page; getViewSelection
		// then turns that null into a null selection.
		return (PlotView) activePage.findView("com.obbebex.tessy.views.PlotView");
	}

	public IStructuredSelection getPlotViewSelection() {
		return getViewSelection(getView());
	}

	public PlotObject getSelectedPlotObject() {
		final IStructuredSelection selection = getPlotViewSelection();
		// The cast expects the first selected element to be a PlotObject.
		return selection == null ? null : (PlotObject) selection.getFirstElement();
	}

	private IStructuredSelection getViewSelection(IViewPart view) {
		if (view == null) {
			return null;
		}

		final IWorkbenchPartSite site = view.getSite();
		final ISelectionProvider selectionProvider = site.getSelectionProvider();

		if (selectionProvider == null) {
			return null;
		}

		final ISelection selection = selectionProvider.getSelection();
		// Empty and non-structured selections both come back as null, so callers need only one
		// null check.
		if (selection == null || selection.isEmpty() || !(selection instanceof IStructuredSelection)) {
			return null;
		}
		return (IStructuredSelection) selection;	
	}
}
