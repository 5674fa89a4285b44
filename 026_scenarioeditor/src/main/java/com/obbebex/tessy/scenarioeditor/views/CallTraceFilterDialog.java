/*
 * Wraps a ListSelectionDialog that lets the user choose which functions the call trace includes.
 * The constructor loads every function from the shared ScenarioEditorController into the functions
 * field, which the content provider hands to the dialog. It preselects either the controller's
 * current filter or a filtered subset. open() shows the dialog and, on OK, stores the checked
 * functions back in the controller as the new filter, using getResult() to turn the raw selection
 * into a typed list.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * A filter dialog to configure which functions should be included in the call
 * trace.
 */
public class CallTraceFilterDialog {

	private Function[] functions;
	ListSelectionDialog lst;

	public CallTraceFilterDialog(Shell shell) {
		// This call must run before the dialog is created, because it fills the functions field
		// that the dialog and MyContentProvider read.
		Function[] preSelected = initFunctionList();
		
		// Set the input for the list of ListSelectionDialog
		lst = new ListSelectionDialog(shell, functions, new MyContentProvider( ),
																 new MyLabelProvider(), "Select included functions.");
		lst.setTitle("Edit Filter Options");

		// Use the current filter as initial selection, otherwise the used functions

		Function[] filterFunctions = ScenarioEditorController.getInstance().getFilterFunctions();
		// A null or empty stored filter counts as no filter, so the controller's filtered subset
		// is checked instead.
		if (filterFunctions != null && filterFunctions.length != 0)
			lst.setInitialSelections(filterFunctions);
		else
			lst.setInitialSelections(preSelected);

	}

	private Function[] initFunctionList() {
		
		List<Function> allFunctions = ScenarioEditorController.getInstance().getAllFunctions();
		functions = new Function[allFunctions.size()];
		allFunctions.toArray(functions);
		// The full list stays in functions as the dialog input; the filtered list is used only as
		// the initial selection.
		List<Function> filtered = ScenarioEditorController.getInstance().filterUnusedFunctions( allFunctions);
		Function [] retval = new Function[filtered.size()];
		return filtered.toArray(retval);
	}

	public List<Function> getResult() {
		Object[] selection = lst.getResult();
		// A null selection, as after Cancel, is passed on as null rather than as an empty list.
		if (selection == null) {
			return null;
		}
		
		List<Function> result = new ArrayList<Function>(selection.length);

		for (Object o : lst.getResult()) {
			result.add((Function)o);
		}

		return result;
	}
	
	public int open() {
		int result = lst.open();
		
		// Only OK replaces the controller's filter; any other return code leaves it untouched and
		// is simply returned.
		if (result == Window.OK) {
			List<Function> filterresult =  getResult();

			if (filterresult != null) {
				Function[] funcs = new Function[filterresult.size()];
				filterresult.toArray(funcs);
				
				ScenarioEditorController.getInstance().setFilterFunctions(funcs);
			}
			
		}
		return result;
	}

	// Content provider class
	class MyContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * Ignores parent and returns the array built by initFunctionList.
		 */
		public Object[] getElements(Object parent) {
			return functions;
		}
	}

	// Label provider class
	class MyLabelProvider implements ILabelProvider {
		public String getText(Object element) {
			if (element instanceof Function) {
				return ((Function) element).getName();
			}

			return "";
		}

		public Image getImage(Object element) {
			if (element instanceof Function) {
				// Icon priority: called function first, then work task, otherwise a plain gear.
				if (((Function) element).isCalledFunction())
					return Icon.GEAR_OUT_BLUE.getImage();
				else if (((Function) element).isWorkTask())
					return Icon.GEARS.getImage();
				else
					return Icon.GEAR.getImage();
			}

			return null;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}
	}

}
