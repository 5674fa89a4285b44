/*
 * Static lookups shared by the command handlers and property testers. It finds the test data view
 * in the active page of the active workbench window. From that view it derives the viewer, test
 * data provider, selected tree node, interface object, test step and value. Each method
 * re-resolves the view on every call and returns null or false as soon as a link in that chain is
 * missing, so callers must read null as no view or no usable selection.
 */
package com.obbebex.tessy.tde.commands;

import com.obbebex.tessy.cte.api.CteTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tde.view.testdata.MatrixViewer;
import com.obbebex.tessy.tde.view.testdata.TestdataView;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class TestDataViewHelper {

	/**
	 * Runs the action with the active workbench window, or, while the workbench starts and no window
	 * is there yet (source providers are initialized then), with the first window that opens.
	 */
	public static void onWorkbenchWindow(final java.util.function.Consumer<IWorkbenchWindow> action) {
		// When no window is active yet, the action is deferred to windowOpened rather than
		// dropped.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			action.accept(window);
			return;
		}
		PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
			@Override public void windowOpened(IWorkbenchWindow opened) {
				// The listener removes itself before running the action, so the action runs at
				// most once, for the first window that opens.
				PlatformUI.getWorkbench().removeWindowListener(this);
				action.accept(opened);
			}
			@Override public void windowActivated(IWorkbenchWindow w) {}
			@Override public void windowDeactivated(IWorkbenchWindow w) {}
			@Override public void windowClosed(IWorkbenchWindow w) {}
		});
	}

	public static Shell getShell() {
		
		MatrixViewer matrixViewer = getTestdataViewer();
		
		if (null != matrixViewer) {
			return matrixViewer.getControl().getShell();
		}
		
		// Fallback when the view is closed. It can still be null if no shell of the default
		// display is active.
		return Display.getDefault().getActiveShell();
	}
	
	static TestdataView getTestdataView() {

		{			
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	
			if (null != window) {
				IWorkbenchPage page = window.getActivePage();
				
				if (null != page) {
					IViewPart testdataView = page.findView("com.obbebex.tessy.perspective.tde.TestdataView");
					
					if (null != testdataView) {
						// The cast assumes the view registered under this id is a TestdataView;
						// any other class throws ClassCastException here.
						return (TestdataView) testdataView;
					}				
				}
			}
		}
		
		return null;
	}	

	static MatrixViewer getTestdataViewer() {
	
		TestdataView testdataView = getTestdataView();

		if (null != testdataView) {
			return testdataView.getViewer();
		}
		return null;
	}

	static Object getTestdataProvider() {

		MatrixViewer matrixViewer = getTestdataViewer();
		if (null != matrixViewer) {
			return matrixViewer.getTestdataProvider();
		}
		return null;
	}
	
	static TDBObject getSelectedObject() {

		Object selectedObject = getSelectedTreeObject();
		
		// getSelectedTreeObject already returns a TreeObject, so this check only filters out null.
		if (selectedObject instanceof TreeObject) {

			return ((TreeObject)selectedObject).getObject();
		}
		return null;
	}

	static TDBInterfaceObject getSelectedInterfaceObject() {
	
		return getInterfaceObject(getSelectedTreeObject());
	}

	/**
	 * @return the tree object if exactly one is selected in the test data view, otherwise null
	 */
	static TreeObject getSelectedTreeObject() {
		
		IViewPart	view = getTestdataView();
		
		if (null != view) {
			ISelectionProvider selectionProvider = view.getSite().getSelectionProvider();

			if (null != selectionProvider) {
				ISelection selection = selectionProvider.getSelection();
		
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structured_selection = (IStructuredSelection)selection;
					
					// An empty selection or a selection of several nodes gives null, so callers
					// act only on exactly one node.
					if (1 == structured_selection.size()) {
						Object selectedObject = structured_selection.getFirstElement();
						
						if (selectedObject instanceof TreeObject) {
							return (TreeObject)selectedObject; 
						}					
					}
				}
			}
		}				
		return null;
	}
	
	static TDBValue getSelectedValue() {
		
		TDBTestStep testStep = getSelectedTestStep();

		if (null != testStep) {
			
			TDBInterfaceObject selectedInterfaceObject = getSelectedInterfaceObject();
			
			if (null != selectedInterfaceObject) {
				return testStep.getValue(selectedInterfaceObject);
			}
		}
		return null;
	}

	static TDBTestStep getSelectedTestStep() {

		MatrixViewer matrixViewer = getTestdataViewer();

		if (null != matrixViewer) {
			
			Object testdataProvider = getTestdataViewer().getTestdataProvider();
	
			// Only providers that are test steps count here; any other provider gives null.
			if (testdataProvider instanceof TDBTestStep) {
				return (TDBTestStep) testdataProvider;
			}
		}		
		return null;
	}

	static TDBValue getTDBValue(
			final Object object) {

		TDBInterfaceObject tdb_object = getInterfaceObject(object);
		
		if (null != tdb_object) {
			Object testdataProvider = getTestdataProvider();
	
			// Unlike getSelectedValue, this reads the given object rather than the selection, and
			// it accepts any TDBTestdataProvider, not just a test step.
			if (testdataProvider instanceof TDBTestdataProvider) {
				return ((TDBTestdataProvider) testdataProvider).getValue(tdb_object);
			}
		}
		return null;
	}

	static TDBInterfaceObject getInterfaceObject(
								final Object object) {

		if (object instanceof TreeObject) {
			TreeObject treeObject = (TreeObject) object;

			TDBObject selectedObject = treeObject.getObject();
			
			if (selectedObject instanceof TDBInterfaceObject) {				
				return (TDBInterfaceObject) selectedObject;
			}
		}	
		return null;	
	}
	
	static boolean validTestdataProvider() {

		MatrixViewer matrixViewer = getTestdataViewer();

		if (null != matrixViewer) {
			
			Object testdataProvider = getTestdataViewer().getTestdataProvider();
	
			// The CteTestdataProvider check comes first, so a provider of both types is decided by
			// its canModify. Any other TDB provider counts as modifiable, and a missing viewer or
			// an unknown provider gives false.
			if (testdataProvider instanceof CteTestdataProvider) {
				return ((CteTestdataProvider)testdataProvider).canModify();
			} else if (testdataProvider instanceof TDBTestdataProvider) {
				return true;
			}
		}		
		return false;
	}

	static Clipboard getClipboard() {
		Shell		shell = getShell();
		Display		display = null;
		
		// Display.getCurrent() is null off the UI thread, so without a shell this must be called
		// on the UI thread.
		if (null == shell) {			
			display = Display.getCurrent();
		} else {
			display = shell.getDisplay(); 
		}
		return new Clipboard(display);
	}
	
}
