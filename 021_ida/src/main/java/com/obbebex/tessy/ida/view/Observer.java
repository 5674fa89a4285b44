/*
 * Links the document tree view to the IDA compare views through one shared instance. When the IDA
 * perspective becomes active, it listens for double-clicks in the document tree and adds itself as
 * drag listener there; any other perspective removes both. A double-click opens or fills a compare
 * view according to the selected test object's state. During a drag it holds the dragged test
 * object, which drop targets read. As a part listener inside IDA, it shows a placeholder view when
 * the last visible compare view closes and hides the placeholder when a compare view opens.
 */
package com.obbebex.tessy.ida.view;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.service.DragDropService;
import com.obbebex.ui.commons.UI;

import java.util.Set;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;

public class Observer extends PerspectiveAdapter implements SelectionListener, DragSourceListener, IPartListener {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static Observer instance = null;
	private final DragDropService dragDropService;
	/**
	 * Taken from the document tree selection when a drag starts and cleared when it finishes, so
	 * it is null whenever no drag from the tree is in progress.
	 */
	private TestObject draggedTestObject;
	
	/**
	 * Private because the instance registers itself for perspective and part events; one instance
	 * keeps each event from being handled twice.
	 */
	private Observer() {
		dragDropService = Services.require(DragDropService.class);
		UI.addPerspectiveListener(this);
		UI.addPartListener(this);
		// no perspective event comes for the perspective the program starts in
		IWorkbenchPage page = UI.getActivePage();
		if (page != null && page.getPerspective() != null) {
			// Running the handler directly wires the tree listener and drag support, exactly as a
			// real activation event would.
			perspectiveActivated(page, page.getPerspective());
		}
	}
	
	public static Observer getInstance() {
		if (instance == null) {
			instance = new Observer();
		}
		return instance;
	}
	
	public TestObject getDraggedTestObject() {
		return draggedTestObject;
	}

	@Override
	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		if (perspective.getId().equals("com.obbebex.tessy.perspective.ida")) {
			showCompareView();
		}
		
		// When the document tree view is not open, only the compare view step above has run.
		TreeViewer viewer = UI.getViewer("com.obbebex.tessy.views.DocumentTreeView", TreeViewer.class);
		if (viewer == null) {
			return;
		}
		
		Tree tree = viewer.getTree();
		if (tree != null && !tree.isDisposed()) {
			// Both listeners are added only in IDA and removed in every other perspective, so tree
			// double-clicks and drags reach the compare views only there.
			if (perspective.getId().equals("com.obbebex.tessy.perspective.ida")) {
				tree.addSelectionListener(this);
				registerDND(viewer);  
			}
			else {
				tree.removeSelectionListener(this);
				unregisterDND(viewer);
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		showCompareView();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// not used
	}
	
	/**
	 * Uses the document tree selection rather than an event argument, so double-click and drop
	 * share it. Locked objects and an empty selection do nothing. REMOVED is checked first: a
	 * state of {REMOVED, ADDED} only fills the old side of an already visible compare view, and no
	 * view is opened. INTERFACE_CHANGED shows both sides with the same object; ADDED alone sets
	 * only the new side.
	 */
	protected void showCompareView() {
		TestObject testObject = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TestObject.class);
		
		if (testObject == null || testObject.getLocked()) {
			return;
		}
		
		Set<TestObjectState> state = testObject.getTestObjectState();
		
		if (state.contains(TestObjectState.REMOVED)) {
			CompareView view = findActiveCompareView();
			if (view != null) {
				view.setOldInterface(testObject);
			}
		}
		else if (state.contains(TestObjectState.INTERFACE_CHANGED) || state.contains(TestObjectState.ADDED)) {
			// The test object's id, as a string, is passed as the view's secondary id.
			CompareView view = (CompareView) UI.showView("com.obbebex.tessy.perspective.ida.CompareView", 
					testObject.getId() + "", IWorkbenchPage.VIEW_ACTIVATE);
			if (state.contains(TestObjectState.INTERFACE_CHANGED)) {
				view.setInterface(testObject, testObject);
			}
			else {
				view.setNewInterface(testObject);
			}
		}
	}

	private void registerDND(TreeViewer viewer) {
		// The viewer is registered only once, for moves and copies of text data, while this drag
		// listener is added on every IDA activation.
		if (!dragDropService.isRegistered(viewer)) {
			dragDropService.register(viewer, DND.DROP_MOVE | DND.DROP_COPY, new Transfer[] { TextTransfer.getInstance() });
		}
		dragDropService.addDragSourceListener(viewer, this);
	}
	
	private void unregisterDND(TreeViewer viewer) {
		// Only the drag listener is removed; the viewer's drag registration stays.
		if (dragDropService.isRegistered(viewer)) {
			dragDropService.removeDragSourceListener(viewer, this);
		}
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		// Data is filled in only when none was set, so a value from another drag listener is kept.
		if (event.data == null || event.data.equals("")) {
			// placeholder data; the dragged object itself is kept in draggedTestObject
			event.data = "Internal DND";
		}
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		draggedTestObject = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TestObject.class);
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		draggedTestObject = null;
	}
	
	/**
	 * Static so that command handlers and testers can use it without the instance. Returns the
	 * first compare view on the active page that is visible, or null when none is visible.
	 */
	public static CompareView findActiveCompareView() {
		for (IViewReference reference : UI.getActivePage().getViewReferences()) {
			if (reference.getId().equals("com.obbebex.tessy.perspective.ida.CompareView") 
					&& UI.getActivePage().isPartVisible(reference.getView(false))) {
				return (CompareView) reference.getView(false);
			}		
		}
		return null;
	}
	
	@Override
	public void partActivated(IWorkbenchPart part) {
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		IWorkbenchPage page = UI.getActivePage();
		// Placeholder handling applies only inside the IDA perspective.
		if (page == null || !page.getPerspective().getId().equals("com.obbebex.tessy.perspective.ida")) {
			return;
		}
		
		// When the last visible compare view closes in IDA, the placeholder is shown so the area
		// is never empty and still accepts drops; the workbench opens it once the close is done.
		if (part.getSite().getId().equals("com.obbebex.tessy.perspective.ida.CompareView")) {
			if (findActiveCompareView() == null) {
				UI.asyncExec(() -> { try {
					page.showView("com.obbebex.tessy.perspective.ida.CompareViewPlaceholder");
				}
				catch (PartInitException ex) {
					// The Runnable cannot throw a checked exception, so a failure to open the
					// placeholder is rethrown unchecked.
					throw new RuntimeException(ex);
				} });
			}
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
		IWorkbenchPage page = UI.getActivePage();
		if (page == null || !page.getPerspective().getId().equals("com.obbebex.tessy.perspective.ida")) {
			return;
		}

		// Any opening compare view hides the placeholder, so the two never share the area.
		if (part.getSite().getId().equals("com.obbebex.tessy.perspective.ida.CompareView")) {
			IViewPart placeholder = page.findView("com.obbebex.tessy.perspective.ida.CompareViewPlaceholder");
			if (placeholder != null) {
				page.hideView(placeholder);
			}
		}
	}

}
