/*
 * Shows the scenarios of the currently loaded project in a one-column table and lets the user copy
 * and paste scenarios with Ctrl key shortcuts or a right-click menu. createPartControl builds the
 * viewer and wires the key, mouse and menu listeners. It fills the table through refresh and
 * registers a listener on the editor controller singleton so that every scenario change refills
 * the table; dispose removes that listener again. copy stores the selected Scenario objects in the
 * clonedElements list, and paste reads that list, hands the stored scenario to the controller for
 * each selected target and marks the project dirty.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.controller.ScenarioDocumentController;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GraphicsHelper;
import com.obbebex.tessy.scenarioeditor.helper.Helper;
import com.obbebex.tessy.scenarioeditor.helper.IteApiHelper;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

public class ScenarioListView extends AbstractSCEView {

	private TableViewer scenarioTableViewer;
	/**
	 * Kept as a field so that dispose can unregister the same instance that createPartControl
	 * registered.
	 */
	private ScenarioControllerAdapter scenarioListener;

	protected Map<Integer, Action> actions = new HashMap<Integer, Action>();

	/**
	 * The popup menu shown last, kept so the next menu-detect event can dispose it before building
	 * a new one.
	 */
	private Menu treeMenu;

	/**
	 * List of scenarios that have been copied
	 */
	private List<ScenarioElement> clonedElements = new ArrayList<ScenarioElement>();

	@Override
	public void createPartControl(Composite parent) {
		// SWT.MULTI allows several rows to be selected, and paste uses each of them as a target,
		// but the Copy menu item is enabled only when exactly one row is selected.
		this.scenarioTableViewer = new TableViewer(parent, SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
				| SWT.FULL_SELECTION);
		scenarioTableViewer
				.setContentProvider(new ScenarioTableContentProvider());
		ScenarioLabelProvider labelProvider = new ScenarioLabelProvider();
		scenarioTableViewer.setLabelProvider(labelProvider);

		// This is the only column, index 0, and it is the only index for which the label provider
		// returns an image.
		TableColumn column_1 = new TableColumn(scenarioTableViewer.getTable(),
				SWT.LEFT);
		column_1.setText("Scenario");
		column_1.setWidth(320);
		scenarioTableViewer.getTable().setHeaderVisible(true);

		scenarioTableViewer.getTable().addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {

				int code = e.keyCode;

				// stateMask is compared with ==, so only Ctrl on its own matches; Ctrl together
				// with Shift, for example, triggers neither action.
				if ((e.stateMask == SWT.CTRL) && (code == 99)) { // copy
					copy();

				} else if ((e.stateMask == SWT.CTRL) && (code == 118)) { // paste
					// paste checks canPaste itself, so this shortcut does nothing when no row is
					// selected or nothing has been copied.
					paste();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		scenarioTableViewer.getTable().addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				// getCell returns null when the click lands outside any row, such as the empty
				// area below the last scenario, and clearing the selection then disables Copy and
				// Paste in the next popup menu.
				Object cell = scenarioTableViewer.getCell(new Point(e.x, e.y));
				if (cell == null) {
					scenarioTableViewer.getTable().deselectAll();
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		// Fills the table before the listener exists; when no project is loaded, the table stays
		// empty until scenarioChanged fires.
		refresh();

		scenarioListener = new ScenarioControllerAdapter() {
			@Override
			public void scenarioChanged() {
				refresh();
			}
		};

		ScenarioEditorController.getInstance().addScenarioChangeListener(
				scenarioListener);

		scenarioTableViewer.getTable().addMenuDetectListener(new MenuDetectListener() {

			@Override
			public void menuDetected(MenuDetectEvent e) {

				//create a menu
				if (treeMenu != null) {
					// Each right-click builds a new menu, so the previous one is released here
					// rather than left open.
					treeMenu.dispose();
				}

				treeMenu = createTreePopupMenu(e.x, e.y);
				treeMenu.setVisible(true);

			}
		});
	}

	/**
	 * Built fresh on every right-click so that the enabled state matches the selection at that
	 * moment; x and y are the display coordinates taken from the menu-detect event.
	 */
	private Menu createTreePopupMenu(int x, int y) {
		final Shell activeShell = Display.getDefault().getActiveShell();

		Menu nodeMenu = new Menu(activeShell, SWT.POP_UP);

		final MenuItem copy = Helper.createMenuItem(nodeMenu, "Copy", null,
				new Listener() {

					@Override
					public void handleEvent(Event event) {
						copy();
					}
				});

		final MenuItem paste = Helper.createMenuItem(nodeMenu, "Paste", null,
				new Listener() {

					@Override
					public void handleEvent(Event event) {
						paste();
					}
				});

		// For example, with two rows selected and one scenario copied, Copy is disabled and Paste
		// is enabled.
		copy.setEnabled(canCopy());
		paste.setEnabled(canPaste());

		nodeMenu.setLocation(x, y);
		return nodeMenu;
	}

	/**
	 * Returns an empty list instead of null for a non-structured selection, so callers can use
	 * isEmpty and size directly.
	 */
	private List<Object> getViewerSelection() {
		ISelection treeSelection = scenarioTableViewer.getSelection();
		List<Object> selectedElements;
		if (treeSelection instanceof IStructuredSelection) {
			selectedElements = ((IStructuredSelection) treeSelection).toList();
		} else {
			selectedElements = Collections.emptyList();
		}
		return selectedElements;
	}

	/**
	 * Does not check the types involved; paste skips selected rows that are not scenarios.
	 */
	private boolean canPaste() {
		List<Object> selectedElements = getViewerSelection();

		if( !selectedElements.isEmpty() && !clonedElements.isEmpty()){
			return true;
		}
		return false;
	}

	private boolean canCopy() {
		List<Object> selectedElements = getViewerSelection();

		if ( selectedElements.size() == 1) { 
			return true;
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	protected void paste() {
		if (canPaste()) {
			List<Object> selectedElements = getViewerSelection();

			// When more than one element has been copied, for example by Ctrl-copy with three rows
			// selected, this branch is skipped, so nothing is pasted and the dirty flag is not
			// set.
			if (clonedElements.size() == 1) { // TODO: must be for list of
				// clonedElements.size()

				ScenarioDocumentController scenarioDocumentController = ScenarioEditorController
						.getInstance().getScenarioDocumentController();

				ScenarioElement clonedElement = clonedElements.get(0);
				if (clonedElement instanceof Scenario) {
					Scenario scenario = (Scenario) clonedElement;
					// Every selected Scenario receives the copied one, and selecting the copied
					// scenario itself passes the same object as both arguments.
					for (Object object : selectedElements) { // paste to
						// selectedElements
						if (object instanceof Scenario) {// paste to scope
							ScenarioEditorController.getInstance().pasteScenario((Scenario) object,
									scenario);
						}
					}
				}

				// Reached even when none of the selected objects is a Scenario.
				ScenarioEditorController.getInstance().setDirty(true);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void copy() {
		// Clearing first means a copy with an empty selection empties the list, which disables
		// Paste.
		clonedElements.clear();
		List<Object> selectedElements = getViewerSelection();

		// The keyboard path does not call canCopy, so every selected Scenario is stored, not just
		// one; the objects are stored themselves, not duplicates.
		for (Object object : selectedElements) {
			if (object instanceof ScenarioElement) {
				if (object instanceof Scenario) {
					clonedElements.add((ScenarioElement) object);
				}
			}
		}
	}

	@Override
	public void setFocus() {
		if (scenarioTableViewer != null
				&& scenarioTableViewer.getTable() != null
				&& !scenarioTableViewer.getTable().isDisposed()) {
			scenarioTableViewer.getTable().setFocus();

		}
	}

	@Override
	public void refresh() {
		ScenarioProject scenarioDocument = ScenarioEditorController
				.getInstance().getScenarioProject();
		// Skips the update when no project is loaded or the table is already disposed.
		if (scenarioDocument != null && scenarioTableViewer != null
				&& !scenarioTableViewer.getTable().isDisposed()) {
			// The input is the project's scenario list, which the content provider turns into an
			// array.
			scenarioTableViewer.setInput(scenarioDocument.getScenarioList());
			scenarioTableViewer.refresh();
		}
	}

	@Override
	public void dispose() {
		// Unregisters before the parent disposes the view, so the controller stops calling refresh
		// on it.
		ScenarioEditorController.getInstance().removeScenarioChangeListener(
				scenarioListener);
		super.dispose();
	}

	/**
	 * A List input becomes an array of its items; any other input, including null, gives an empty
	 * table.
	 */
	class ScenarioTableContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {

			if (inputElement instanceof List<?>) {
				Object[] tempArray = new Object[((List<?>) inputElement).size()];
				return ((List<?>) inputElement).toArray(tempArray);
			}
			return new Object[0];
		}

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

	}

	class ScenarioLabelProvider implements ITableLabelProvider {

		/**
		 * Each image is created once, when the provider instance is built in createPartControl.
		 */
		private Image SCENARIO_IMG = PluginImages.getImageDescriptorMap(
				"scenario_default").get("obj16").createImage();
		
		private Image SCENARIO_PASS_IMG = PluginImages.getImageDescriptorMap(
				"scenario_default_ok").get("obj16").createImage();

		private Image SCENARIO_FAIL_IMG = PluginImages.getImageDescriptorMap(
				"scenario_default_failed").get("obj16").createImage();

		
		private Image CTE_IMG = PluginImages.getImageDescriptorMap(
				"scenario_cte").get("obj16").createImage();
		
		private Image CTE_FAIL_IMG = PluginImages.getImageDescriptorMap(
				"scenario_cte_failed").get("obj16").createImage();

		private Image CTE_PASS_IMG = PluginImages.getImageDescriptorMap(
				"scenario_cte_ok").get("obj16").createImage();
		
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof Scenario && columnIndex == 0) {
				Scenario scenario = (Scenario) element;

				// This local variable hides the field and starts as the plain scenario image.
				Image SCENARIO_IMG = this.SCENARIO_IMG;
				Image defaultImg = this.SCENARIO_IMG;
				Image passImg = SCENARIO_PASS_IMG;
				Image failImg = SCENARIO_FAIL_IMG;

				// For CTE test cases, the CTE image set replaces the default, pass and fail
				// images.
				if( IteApiHelper.getInstance().isCteTestcase(scenario) ){
					defaultImg = this.CTE_IMG;
					passImg = CTE_PASS_IMG;
					failImg = CTE_FAIL_IMG;
				}


				// A result other than FAILED or PASSED keeps the plain scenario image from the
				// local variable above, even for a CTE test case.
				if (scenario != null && scenario.isExecuted()) {
					switch (scenario.getPassed()) {
					case FAILED:
						SCENARIO_IMG = failImg;
						break;

					case PASSED:
						SCENARIO_IMG = passImg;
						break;
					default:
						break;
					}
				} else if (!scenario.isValid()) {
					SCENARIO_IMG = GraphicsHelper.drawWarningIcon(defaultImg);
				} else {
					SCENARIO_IMG = defaultImg;
				}
				return SCENARIO_IMG;
			}

			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String label = "";
			if (element instanceof Scenario) {
				Scenario scenario = (Scenario) element;
				String scenarioName = scenario.getName();
				// An empty name is replaced by the test case number looked up from the scenario
				// id; text is returned for every column index.
				if (scenarioName.equals("")) {
					scenarioName = ""
							+ IteApiHelper.getInstance().getTestcaseNumber(
									scenario.getId());
				}
				label = label + scenarioName;
			}
			return label;

		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		/**
		 * Returning false means property changes never cause a label update, so labels change only
		 * through refresh.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

	}

}
