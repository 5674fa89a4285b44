package com.obbebex.tessy.cte.ui;

import com.obbebex.tessy.cte.api.service.CteExtensionService;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tde.view.testdata.TestdataView;
import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;
import com.obbebex.tessy.ui.commons.service.TessyViewService;
import com.obbebex.ui.commons.UI;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.part.ViewPart;

/**
 * The classification tree of the test object selected in the document tree. The classification
 * tree program runs beside the program (on Windows embedded here by its window); the test data
 * view is handed to the CTE extension service, which opens the test object's tree there and shows
 * the test data of the item selected in it. Saving commits the tree's test cases and test steps.
 */
public class ClassificationTreeView extends ViewPart implements TessySaveRequestListener {
	public final static String ID = "com.obbebex.tessy.perspective.cte.ClassificationTreeView";

	private Label fLabel;
	private TestdataView fConsumer;

	private final ISelectionListener fDocumentSelectionListener = new ISelectionListener() {
		@Override
		public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
			// Acts only while this view's perspective is active; perspectiveActivated replays the
			// current selection on entering it.
			if (UI.getActivePage() != null && Perspective.ID.equals(UI.getActivePage().getPerspective().getId())) {
				// after the test data view has taken the selection (it clears itself in this perspective)
				UI.getDisplay().asyncExec(() -> open(UI.getSelectedElement(selection, TestObject.class)));
			}
		}
	};

	private final IPerspectiveListener fPerspectiveListener = new PerspectiveAdapter() {
		@Override
		public void perspectiveActivated(final IWorkbenchPage page, final IPerspectiveDescriptor perspective) {
			// entering the perspective takes the test object selected elsewhere, as a selection in it does
			fDocumentSelectionListener.selectionChanged(null, UI.getSelection("com.obbebex.tessy.views.DocumentTreeView"));
		}
	};

	@Override
	public void createPartControl(final Composite parent) {
		fLabel = new Label(parent, SWT.WRAP);
		fLabel.setText("Select a test object in the document tree.");
		// Registered under ID with the view service, which can then reach it as a save request
		// listener.
		Services.require(TessyViewService.class).addView(ID, this);
		UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", fDocumentSelectionListener, this);
		UI.addPerspectiveListener(fPerspectiveListener);
		// once the perspective's test data view exists too
		UI.getDisplay().asyncExec(() -> open(UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TestObject.class)));
	}

	/**
	 * Points the test data view at the test object and registers it with the CTE service; nothing
	 * happens until a test object is selected and the test data view exists.
	 */
	private void open(final TestObject testObject) {
		final TestdataView view = (TestdataView) Services.require(TessyViewService.class)
				.getView("com.obbebex.tessy.perspective.tde.TestdataView");
		if (testObject == null || view == null) {
			return;
		}
		final CteExtensionService service = Services.require(CteExtensionService.class);
		// Only one view is registered with the service at a time; a different view instance
		// replaces the old one.
		if (fConsumer != null && fConsumer != view) {
			service.remove(fConsumer);
		}
		fConsumer = view;
		// A new TDB test object is made only when the view shows none or another test object;
		// otherwise the one it holds is reused.
		if (view.getTestobject() == null || !testObject.equals(view.getTestobject().getTestObject())) {
			view.setTestobject(TDBFactory.createTestObject(testObject));
		}
		// the service keeps the tree of that test object open, or ends the one open and opens it, and
		// hands the view the test object the tree saves
		service.add(view);
		// Set again after add, so the view takes up its test object even when it did not change.
		view.forceSetTestobject(view.getTestobject());
		fLabel.setText(String.format("Classification tree of '%s': %s", testObject.getName(),
				new File(testObject.getDatabaseFolder(), testObject.getName() + ".cte").getAbsolutePath()));
	}

	@Override
	public void saveRequested() throws TessySaveException {
		Services.require(CteExtensionService.class).commit(null);
	}

	@Override
	public String getName() {
		return "Classification Tree";
	}

	@Override
	public List<String> getTags() {
		return Arrays.asList("com.obbebex.tessy.views.DocumentTreeView", ID);
	}

	@Override
	public void setFocus() {
		fLabel.setFocus();
	}

	@Override
	public void dispose() {
		UI.removePerspectiveListener(fPerspectiveListener);
		// Unregisters the test data view, so it no longer follows the tree once this view is gone.
		if (fConsumer != null) {
			Services.require(CteExtensionService.class).remove(fConsumer);
		}
		super.dispose();
	}
}
