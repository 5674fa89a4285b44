/*
 * Shows the open scenario project as a tree with four groups: Declarations, Definitions, Stub
 * Functions and Scenarios. Selecting a node opens the matching editor views through the singleton
 * ScenarioEditorController and hides the rest. Renaming, copying, pasting, creating, deleting and
 * drag-moving scenarios are all passed to that controller. refreshTree rebuilds every node from
 * the controller's data, and the selection listener is detached while it runs so the rebuild opens
 * no views. A controller change listener triggers that rebuild; notifyChanged removes it around
 * its own notification so the view does not rebuild itself. A part listener saves a pending rename
 * when the view is deactivated and highlights the scenario shown in NavigationView.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.scenarioeditor.actions.CreateScenarioAction;
import com.obbebex.tessy.scenarioeditor.actions.DeleteScenarioAction;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GlobalDragDropStorage;
import com.obbebex.tessy.scenarioeditor.helper.Helper;
import com.obbebex.tessy.scenarioeditor.helper.IteApiHelper;
import com.obbebex.tessy.scenarioeditor.helper.PartAdapter;
import com.obbebex.tessy.scenarioeditor.tree.FunctionComparator;
import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeContentProvider;
import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeLabelProvider;
import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeNode;
import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeNode.NodeType;
import com.obbebex.tessy.scenarioeditor.tree.SCETreeNode;
import com.obbebex.tessy.scenarioeditor.tree.StubFunctionProjectTreeNode;
import com.obbebex.tessy.scenarioeditor.views.UsercodeView.TabID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ProjectView extends AbstractSCEView {


	/**
	 * Its input is a new ProjectTreeNode root made by createTreeNodes on every refreshTree, so
	 * node objects never outlive a rebuild.
	 */
	private TreeViewer viewer;
	/**
	 * Places the inline rename Text over the edited item, left aligned and stretched to the item's
	 * width.
	 */
	private TreeEditor editor;

	private DeleteScenarioAction deleteAction;
	/**
	 * Kept in a field so refreshTree and selectScenario can detach and reattach this same
	 * instance.
	 */
	private ISelectionChangedListener selectionChangeListener;
	/**
	 * Registered with the controller; notifyChanged removes it for the length of its own
	 * notification, and dispose unregisters it.
	 */
	private ScenarioControllerListener scenarioListener;

	/**
	 * Holds a reference to the Scenario object, not its tree node, so it stays valid across tree
	 * rebuilds until another copy replaces it.
	 */
	private Scenario copiedScenario = null;
	/**
	 * Only the most recent popup is kept, so each right-click can dispose the previous one before
	 * building a new one.
	 */
	private Menu treeMenu;
	/**
	 * Together with editedTreeItem this is the state of a rename in progress; the key and focus
	 * listeners and the part listener all read it, and a non-null, undisposed Text means a rename
	 * is open.
	 */
	private Text treeEditText = null;
	private TreeItem editedTreeItem;
	/**
	 * Added to the active page when the view is created; dispose removes it and sets it back to
	 * null.
	 */
	private IPartListener partlistener;

	public static final String ID = "com.obbebex.tessy.scenarioeditor.projectview";	
	
	@Override
	public void createPartControl(Composite parent) {
		// SWT.SINGLE allows at most one selected item, which is why the code everywhere reads only
		// selection[0].
		viewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL
				| SWT.H_SCROLL);
		viewer.setContentProvider(new ProjectTreeContentProvider());
		viewer.setLabelProvider(new ProjectTreeLabelProvider());
		selectionChangeListener = createSelectionChangedListener();
		viewer.addSelectionChangedListener(selectionChangeListener);

		Tree tree = viewer.getTree();
		// gray out called functions that are not stubbed
		tree.addListener(SWT.PaintItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Widget item = event.item;
				if (item instanceof TreeItem) {
					TreeItem ti = (TreeItem) item;
					Object data = ti.getData();
					// Only stub nodes whose function reports useStub() false are painted gray;
					// every other item keeps the colour it has.
					if (data instanceof StubFunctionProjectTreeNode) {
						if (!((StubFunctionProjectTreeNode) data).getFunction()
								.useStub()) {
							ti.setForeground(Display.getCurrent()
									.getSystemColor(SWT.COLOR_GRAY));
						}
					}
				}
			}
		});

		editor = new TreeEditor(viewer.getTree());
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		// Listens to activation changes on the page that was active when the view was created.
		partlistener = createPartListener();
		PlatformUI
				.getWorkbench()
				.getActiveWorkbenchWindow()
				.getActivePage()
				.addPartListener(partlistener);

		// Publishes the tree selection to the workbench, so other parts can follow it.
		getSite().setSelectionProvider(viewer);

		tree.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {

			}

			@Override
			public void keyReleased(KeyEvent e) {
				// stateMask must be exactly SWT.CTRL, so Ctrl with Shift or Alt held does not
				// match; the check runs on key release.
				if (e.stateMask == SWT.CTRL && e.keyCode == 99) {
					copyActualScenario();
				} else if (e.stateMask == SWT.CTRL && e.keyCode == 118) {
					pasteScenario();
				}

			}
		});

		tree.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent e) {
				// A new menu is built on every request so the enabled state of its items matches
				// the current selection and copied scenario.
				if (treeMenu != null) {
					treeMenu.dispose();
				}
				treeMenu = createTreePopupMenu();
				treeMenu.setLocation(e.x, e.y);
				treeMenu.setVisible(true);
			}
		});

		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A left click on empty space clears the selection; the selection listener then
				// sees an empty selection and leaves the open views as they are.
				if (e.button == 1) {
					Point p = new Point(e.x, e.y);
					if (p != null) {
						if (viewer.getTree().getItem(p) == null) {
							viewer.setSelection(null);
							viewer.refresh();
						}
					}
				}
			}
		});

		refreshTree();
		// The delete action starts disabled and only the SCENARIO case of the selection listener
		// enables it.
		deleteAction = new DeleteScenarioAction(this);
		deleteAction.setEnabled(false);
		// the view's create and delete actions, on its toolbar
		getViewSite().getActionBars().getToolBarManager().add(new CreateScenarioAction(this));
		getViewSite().getActionBars().getToolBarManager().add(deleteAction);

		// Any scenario change the controller reports rebuilds the whole tree.
		scenarioListener = new ScenarioControllerAdapter() {
			@Override
			public void scenarioChanged() {
				// refresh needed
				refreshTree();
			}
		};

		ScenarioEditorController.getInstance().addScenarioChangeListener(
				scenarioListener);
		
	}

	/**
	 * Requires a selected item: indexing [0] on an empty selection throws
	 * ArrayIndexOutOfBoundsException. Only SCENARIO nodes get the inline Text.
	 */
	private void editTree() {
		editedTreeItem = viewer.getTree().getSelection()[0];

		if (editedTreeItem != null) {
			Object data = editedTreeItem.getData();
			if (data instanceof ProjectTreeNode) {
				ProjectTreeNode node = (ProjectTreeNode) data;
				if (node.getType() == ProjectTreeNode.NodeType.SCENARIO) {

					treeEditText = new Text(viewer.getTree(), SWT.NONE);

					// The node's name at the start of editing; typed text is compared with it to
					// decide whether anything changed, and Escape restores it.
					final String chachedText = node.getName();
					treeEditText.setText(editedTreeItem.getText());
					treeEditText.selectAll();
					treeEditText.setFocus();
					treeEditText.addKeyListener(new KeyAdapter() {

						@Override
						public void keyPressed(KeyEvent e) {
							if (!treeEditText.isDisposed()) {
								switch (e.keyCode) {
								// Enter writes the text to the item, the node and the model only
								// when it differs from the cached name; the editor is disposed
								// first, and notifyChanged runs only for a real change.
								case SWT.CR:
									boolean textChanged = false;
									if (!treeEditText.getText().equals(
											chachedText)) {
										editedTreeItem.setText(treeEditText
												.getText());
										changeScenarioNode(editedTreeItem);
										textChanged = true;
									}
									treeEditText.setVisible(false);
									treeEditText.dispose();
									if (textChanged) {
										notifyChanged();
									}
									break;
								// Escape closes the editor without touching the item, node or
								// model.
								case SWT.ESC:

									treeEditText.setText(chachedText);
									treeEditText.setVisible(false);
									treeEditText.dispose();

									break;
								}
							}
						}
					});
					// Losing focus commits the same way as Enter; the isDisposed guard skips this
					// when Enter or Escape already closed the editor.
					treeEditText.addFocusListener(new FocusAdapter() {
						@Override
						public void focusLost(FocusEvent e) {
							if (!treeEditText.isDisposed()) {
								boolean textChanged = false;
								if (!treeEditText.getText().equals(chachedText)) {
									editedTreeItem.setText(treeEditText
											.getText());
									changeScenarioNode(editedTreeItem);
									textChanged = true;
								}
								treeEditText.setVisible(false);
								treeEditText.dispose();
								if (textChanged) {
									notifyChanged();
								}
							}
						}
					});
					editor.setEditor(treeEditText, editedTreeItem);
				}
			}
		}

	}

	/**
	 * The view's own change listener is removed while the controller notifies, so the other
	 * listeners are told without this view rebuilding its tree and losing its selection and
	 * expansion. The project is then marked dirty and only labels are refreshed here.
	 */
	private void notifyChanged() {
		ScenarioEditorController controller = ScenarioEditorController
				.getInstance();
		controller.removeScenarioChangeListener(scenarioListener);
		controller.notifyScenarioChanged();
		controller.setDirty(true);
		controller.addScenarioChangeListener(scenarioListener);
		viewer.refresh();
	}

	/**
	 * Copies the item's text to three places: the tree node name, the Scenario name and the test
	 * case name that IteApiHelper stores under the scenario id. Null data and non-scenario nodes
	 * are ignored.
	 */
	private void changeScenarioNode(TreeItem editedTreeItem) {
		Object data = editedTreeItem.getData();
		if (data != null && data instanceof ProjectTreeNode) {
			ProjectTreeNode node = (ProjectTreeNode) data;
			if (node.getType() == ProjectTreeNode.NodeType.SCENARIO) {
				node.setName(editedTreeItem.getText());
				((Scenario) node.getUserObject()).setName(node.getName());
				IteApiHelper.getInstance().setTestcaseName(
						((Scenario) node.getUserObject()).getId(),
						node.getName());
			}
		}
	}

	/**
	 * The listener is detached so that the selection changes made by setInput, expand and refresh
	 * open or hide no views.
	 */
	public void refreshTree() {
		viewer.removeSelectionChangedListener(selectionChangeListener);
		viewer.setInput(createTreeNodes());
		
		// Only the presence of each variable is checked: any value, even an empty one, stops that
		// group from being expanded.
		String envOption = System.getenv("TESSY_SCE_OPTION_DONT_EXPAND_STUBS");
		if(envOption == null) {
			expand(ProjectTreeNode.NodeType.STUB_PARENT);
		}
		envOption = System.getenv("TESSY_SCE_OPTION_DONT_EXPAND_SCENARIOS");
		if(envOption == null) { 
			expand(ProjectTreeNode.NodeType.SCENARIO_PARENT);
		}
		viewer.refresh();
		viewer.addSelectionChangedListener(selectionChangeListener);
	}

	/**
	 * Looks only at the root's direct children and expands each matching group by one level, so
	 * its children are visible but not theirs; the cast holds because createTreeNodes places only
	 * ProjectTreeNode objects under the root.
	 */
	private void expand(NodeType NodeType) {
		Object input = viewer.getInput();
		if (input instanceof ProjectTreeNode) {
			ProjectTreeNode rootNode = (ProjectTreeNode) input;
			for (SCETreeNode node : rootNode.getChildren()) {
				if (((ProjectTreeNode) node).getType() == NodeType) {
					viewer.expandToLevel(node, 1);
				}
			}
		}
	}

	/**
	 * The list starts with the four editor views; each case removes the ids of the views it shows,
	 * and every id left afterwards is hidden. For example, selecting Declarations shows decdefview
	 * on its declarations tab and hides descspecview, evalmacroview and ScenarioListView. Data
	 * that is not a ProjectTreeNode changes nothing.
	 */
	private ISelectionChangedListener createSelectionChangedListener() {

		return new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Get the selection
				TreeItem[] selection = viewer.getTree().getSelection();
				
				if(selection != null &&selection.length > 0) {
					
					Object data = selection[0].getData();
	
					Scenario scenario = null;
					Function function = null;
	
					ArrayList<String> viewIds = new ArrayList<String>();
					viewIds.add("com.obbebex.tessy.scenarioeditor.decdefview");
					viewIds.add("com.obbebex.tessy.scenarioeditor.descspecview");
					viewIds.add("com.obbebex.tessy.scenarioeditor.evalmacroview");
					viewIds.add("com.obbebex.tessy.scenarioeditor.ScenarioListView");
	
					if (data instanceof ProjectTreeNode) {
						// Disabled first so that only the SCENARIO case leaves deletion enabled.
						deleteAction.setEnabled(false);
	
						ProjectTreeNode node = (ProjectTreeNode) data;
						switch (node.getType()) {
						case DEC:
							IViewPart view = ScenarioEditorController.getInstance()
									.showView("com.obbebex.tessy.scenarioeditor.decdefview");
							viewIds.remove("com.obbebex.tessy.scenarioeditor.decdefview");
							if (view != null) {
								((UsercodeView)view).showTab(TabID.DECLARATIONS);
							}
							break;
						case DEF:
							view = ScenarioEditorController.getInstance()
									.showView("com.obbebex.tessy.scenarioeditor.decdefview");
							viewIds.remove("com.obbebex.tessy.scenarioeditor.decdefview");
							if (view != null) {
								((UsercodeView)view).showTab(TabID.DEFINITIONS);
							}
							break;
						// The scenario list view is refreshed on each selection so it shows the
						// project's current scenarios.
						case SCENARIO_PARENT:
							view = ScenarioEditorController.getInstance().showView(
									"com.obbebex.tessy.scenarioeditor.ScenarioListView");
							
							if(view instanceof AbstractSCEView) {
								((AbstractSCEView)view).refresh();
							}
							
							viewIds.remove("com.obbebex.tessy.scenarioeditor.ScenarioListView");
							break;
						// The eval macro view opens only when at least one executed scenario has a
						// macro for this function; otherwise its id stays in the list and the view
						// is hidden. decdefview always opens on the stub tab showing this
						// function.
						case STUB:
							if (!((StubFunctionProjectTreeNode) node)
									.getScenarioList().isEmpty()) {
								view = ScenarioEditorController.getInstance().showView(
										"com.obbebex.tessy.scenarioeditor.evalmacroview");
								viewIds.remove("com.obbebex.tessy.scenarioeditor.evalmacroview");
								if (view != null && node.getUserObject() instanceof Function) {
									((EvalMacroView)view).setData((StubFunctionProjectTreeNode)node);
								}
							}
							view = ScenarioEditorController.getInstance().showView(
									"com.obbebex.tessy.scenarioeditor.decdefview");
							viewIds.remove("com.obbebex.tessy.scenarioeditor.decdefview");

							if (view != null && node.getUserObject() instanceof Function) {
								function = (Function) node.getUserObject();
								
								((UsercodeView)view).showTab(TabID.STUB);
								((UsercodeView)view).showFunction(function);
								gainFocus();

							}
							break;
						// Enables deletion, refreshes the description view for the scenario id,
						// has the controller open the scenario and then makes this view active
						// again.
						case SCENARIO:
							if (node.getUserObject() instanceof Scenario) {
								deleteAction.setEnabled(true);
								scenario = (Scenario) node.getUserObject();
								view = ScenarioEditorController.getInstance().showView(
										"com.obbebex.tessy.scenarioeditor.descspecview");
								viewIds.remove("com.obbebex.tessy.scenarioeditor.descspecview");
								if (view != null && view instanceof DescSpecView) {
									((DescSpecView) view).refresh(scenario.getId());
								}
								ScenarioEditorController.getInstance().openScenario(
										scenario.getId());
								gainFocus();
							}
							break;
						// Any other node type, such as the Stub Functions group, shows nothing, so
						// all four views are hidden.
						default:
							break;
	
						}
	
						for (String id : viewIds) {
							ScenarioEditorController.getInstance().hideView(id);
						}
	
					}
				}

			}
		};
	}
	
	/**
	 * Makes this view the active part again after other views have been opened.
	 */
	private void gainFocus() {
		PlatformUI
		.getWorkbench()
		.getActiveWorkbenchWindow()
		.getActivePage()
		.activate(ProjectView.this);
	}

	/**
	 * Builds a new tree on every call; a node's only link to its parent is the constructor
	 * argument. With no project loaded the root has no children and the tree is empty.
	 */
	private ProjectTreeNode createTreeNodes() {
		ScenarioProject pro = ScenarioEditorController.getInstance()
				.getScenarioProject();

		ProjectTreeNode topNode = new ProjectTreeNode();
		if (pro == null)
			return topNode; // no module opened yet
		
		ProjectTreeNode decNode = new ProjectTreeNode(topNode);
		decNode.setName("Declarations");
		decNode.setType(NodeType.DEC);
		
		ProjectTreeNode defNode = new ProjectTreeNode(topNode);
		defNode.setName("Definitions");
		defNode.setType(NodeType.DEF);
		

		
		ProjectTreeNode stubNode = new ProjectTreeNode(topNode);
		stubNode.setName("Stub Functions");
		// The group's user object comes from ScenarioEditorController, while its children come
		// from the document controller's list of called functions.
		stubNode.setUserObject(ScenarioEditorController.getInstance().getCalledFunctions());
		stubNode.setType(NodeType.STUB_PARENT);

		List<Function> calledFunctionList = ScenarioEditorController
				.getInstance().getScenarioDocumentController()
				.getCalledFunctions();
		if (calledFunctionList != null) {
			// Sorted with FunctionComparator before the nodes are made, so the stub children
			// appear in that order.
			Collections.sort(calledFunctionList, new FunctionComparator());
			for (Function function : calledFunctionList) {
				StubFunctionProjectTreeNode fstn = new StubFunctionProjectTreeNode(
						stubNode);
				fstn.setName(function.getName());
				fstn.setUserObject(function);
				fstn.setType(NodeType.STUB);
				// The list of executed scenarios that have a macro for this function decides later
				// whether the eval macro view opens.
				fstn.setScenarioList(getScenariosWithMacros(function));
				fstn.setFunction(function);
			}
		}

		ProjectTreeNode pNode = new ProjectTreeNode(topNode);
		pNode.setName("Scenarios");
		pNode.setUserObject(pro);
		pNode.setType(NodeType.SCENARIO_PARENT);
		
		// Numbers are 1-based positions in the project's scenario list: the first scenario gets 1
		// and the third gets 3. They are recomputed on each rebuild, so they follow moves and
		// deletes.
		int count = 1;
		for (Scenario scen : pro.getScenarioList()) {
			ProjectTreeNode cNode = new ProjectTreeNode(pNode);
			cNode.setName(scen.getName());
			cNode.setUserObject(scen);
			cNode.setType(NodeType.SCENARIO);
			cNode.setCTETestcase(IteApiHelper.getInstance().isCteTestcase(scen));
			cNode.setTestcaseNumber(count++);
		}

		return topNode;
	}

	/**
	 * Collects executed scenarios that have an eval macro whose id equals the function id; break
	 * adds a scenario once even when several of its macros match. It expects a loaded project and
	 * is called only after createTreeNodes has checked for one.
	 */
	private List<Scenario> getScenariosWithMacros(Function function) {
		ScenarioProject scenarioProject = ScenarioEditorController
				.getInstance().getScenarioProject();

		List<Scenario> scenarioList = new ArrayList<Scenario>();

		for (Scenario scenario : scenarioProject.getScenarioList()) {
			if (scenario.isExecuted()) {
				for (EvalMacro em : scenario.getEvalMacroList()) {
					if (em.getId() == function.getId()) {
						scenarioList.add(scenario);
						break;
					}
				}
			}
		}

		return scenarioList;
	}

	@Override
	public void setFocus() {
		// Guards against a call before createPartControl or after the tree is disposed.
		if (viewer != null) {
			if (viewer.getTree() != null && !viewer.getTree().isDisposed()) {
				viewer.getTree().setFocus();
			}
		}

	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	/**
	 * The tree must be rebuilt before selecting, because the new scenario's node exists only after
	 * refreshTree; passing true runs the selection handling, which opens the scenario.
	 */
	public void createScenario() {
		Scenario scenario = ScenarioEditorController.getInstance()
				.createScenario(null);
		gainFocus();
		refreshTree();
		selectScenario(scenario,true);
	}


	/**
	 * With refresh false the selection listener is detached, so the tree highlights the item
	 * without opening or hiding any views. With refresh true the listener is run on the new selection.
	 */
	public void selectScenario(Scenario scenario,boolean refresh) {
		if(scenario == null) {
			return;
		}
		
		TreeItem item = searchNode(viewer.getTree().getItems(), scenario);
		// The cast holds because searchNode returns only items whose data is a ProjectTreeNode.
		if(item != null && ((ProjectTreeNode)item.getData()).getUserObject() instanceof Scenario) {
			if(!refresh) {
				viewer.removeSelectionChangedListener(selectionChangeListener);
			}
			viewer.getTree().setSelection(item);
			if(!refresh) {
				viewer.addSelectionChangedListener(selectionChangeListener);
			} else {
				selectionChangeListener.selectionChanged(new SelectionChangedEvent(viewer, viewer.getSelection()));
			}
		}
	}

	
	/**
	 * Depth-first search that checks each item before its children and compares user objects by
	 * identity; it returns the first match, or null when no item holds that object.
	 */
	private TreeItem searchNode(TreeItem[] items, Object scenario) {
		TreeItem item = null;
		
		for(TreeItem i: items) {
			
			if(i.getData() instanceof ProjectTreeNode) {
				ProjectTreeNode node = (ProjectTreeNode) i.getData();
				if(node.getUserObject() == scenario) {
					item = i;
					break;
				}
			}
			
			item = searchNode(i.getItems(), scenario);
			if(item != null) {
				break;
			}
		}
		
		
		return item;
	}

	/**
	 * Does nothing unless the selected node is a scenario; after the rebuild nothing is selected,
	 * so deletion is disabled again.
	 */
	public void deleteScenario() {
		Scenario scenario = getActualSelectedScenario();
		if (scenario != null) {
			ScenarioEditorController.getInstance().deleteScenario(scenario);
			refreshTree();
			deleteAction.setEnabled(false);
		}
	}

	/**
	 * Needs both a copied scenario and a selected scenario node; the controller receives the
	 * source and the target.
	 */
	private void pasteScenario() {
		Scenario actualSelectedScenario = getActualSelectedScenario();
		if(actualSelectedScenario != null) {
			if(copiedScenario != null) {
				ScenarioEditorController.getInstance().pasteScenario(copiedScenario, actualSelectedScenario);
			}
		}
	}

	private Scenario getActualSelectedScenario() {
		ProjectTreeNode actualSelectedProjectTreeNode = getActualSelectedProjectTreeNode();
		if(actualSelectedProjectTreeNode != null && actualSelectedProjectTreeNode.getType() == NodeType.SCENARIO)
		{
			return (Scenario) actualSelectedProjectTreeNode.getUserObject();
		}
		return null;
	}

	/**
	 * Returns the node of the first selected item, or null when nothing is selected or the item
	 * holds other data.
	 */
	private ProjectTreeNode getActualSelectedProjectTreeNode() {

		ProjectTreeNode node = null;
		TreeItem[] selection = viewer.getTree().getSelection();
		if (selection.length > 0) {
			Object data = selection[0].getData();
			if (data instanceof ProjectTreeNode) {
				node = (ProjectTreeNode) data;
			}
		}
		return node;
	}
	
	/**
	 * Only the reference is stored; content moves when pasteScenario hands it to the controller.
	 */
	private void copyActualScenario() {
		Scenario actualSelectedScenario = getActualSelectedScenario();
		if(actualSelectedScenario != null) {
			if(actualSelectedScenario != copiedScenario) {
				copiedScenario = actualSelectedScenario;
			}
		}
	}

	/**
	 * Copy is enabled only when a scenario is selected. Paste is enabled when a scenario has been
	 * copied and the selection is a scenario or the Scenarios group. Expand and Collapse are
	 * always enabled.
	 */
	private Menu createTreePopupMenu() {
		Menu menu = new Menu(Display.getDefault().getActiveShell(),
				SWT.POP_UP);

		MenuItem menuItem = Helper.createMenuItem(menu,
				"Copy Scenario Content", null, new Listener() {
					@Override
					public void handleEvent(Event event) {
						copyActualScenario();
					}
				});
		ProjectTreeNode actualSelectedProjectTreeNode = getActualSelectedProjectTreeNode();
		if (actualSelectedProjectTreeNode == null
				|| getActualSelectedScenario() == null) {
			menuItem.setEnabled(false);
		}

		menuItem = Helper.createMenuItem(menu, "Paste Scenario Content", null,
				new Listener() {
					@Override
					public void handleEvent(Event event) {
						pasteScenario();
					}
				});
		if (copiedScenario == null
				|| actualSelectedProjectTreeNode == null
				|| (actualSelectedProjectTreeNode.getType() != NodeType.SCENARIO_PARENT && getActualSelectedScenario() == null)) {
			menuItem.setEnabled(false);
		}

		menuItem = Helper.createMenuItem(menu, "Expand Tree", null,
				new Listener() {
					@Override
					public void handleEvent(Event event) {
						viewer.expandAll();
					}
				});

		menuItem = Helper.createMenuItem(menu, "Collapse Tree", null,
				new Listener() {
					@Override
					public void handleEvent(Event event) {
						viewer.collapseAll();
					}
				});

		return menu;
	}
	
	/**
	 * Only leaf items can be dragged. The one-element array gives the anonymous listeners a shared
	 * slot for the dragged item, and GlobalDragDropStorage holds its node for the dragOver checks.
	 */
	private void createDragSupport() {
        DragSource source = new DragSource(viewer.getTree(), DND.DROP_MOVE);
        source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        final TreeItem[] dragSourceItem = new TreeItem[1];

        source.addDragListener(new DragSourceAdapter() {
            public void dragStart(DragSourceEvent event) {
                TreeItem[] selection = viewer.getTree().getSelection();
                if (selection.length > 0 && selection[0].getItemCount() == 0) {
                    event.doit = true;
                    dragSourceItem[0] = selection[0];
                    GlobalDragDropStorage.setData(selection[0].getData());
                } else {
                    event.doit = false;
                }
            };

            // For scenario nodes the item's label is sent as the TextTransfer data.
            public void dragSetData(DragSourceEvent event) {
                TreeItem[] selection = viewer.getTree().getSelection();
                
                System.out.println("drag!");
                
                if (selection != null && selection.length > 0) {
                	TreeItem t = selection[0];
					if (t.getData() instanceof ProjectTreeNode
							&& ((ProjectTreeNode) t.getData()).getType() == NodeType.SCENARIO) {
						event.data = t.getText();
						event.doit = true;
					}
                }
            }

            // The slot is cleared only after a completed move.
            public void dragFinished(DragSourceEvent event) {
                if (event.detail == DND.DROP_MOVE)
                    dragSourceItem[0] = null;
            }
        });

        DropTarget target = new DropTarget(viewer.getControl(), DND.DROP_MOVE);
        target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        target.addDropListener(new DropTargetAdapter() {
        	// A drop on a different scenario asks the controller to move the source scenario
        	// relative to the target; a drop on empty space passes null as the target. A false
        	// result reports DROP_NONE, and the tree is rebuilt either way.
        	public void drop(DropTargetEvent event) {
           	    System.out.println("drop!");
                if (event.item instanceof TreeItem) {
                    TreeItem targetItem = (TreeItem)event.item;

                    if(targetItem.getData() instanceof ProjectTreeNode) {
	                    ProjectTreeNode targetNode = (ProjectTreeNode) targetItem.getData(); 
	                    if(targetNode.getType() == NodeType.SCENARIO) {
		                    TreeItem item = dragSourceItem[0];
		                    if (item != null && item != targetItem) {
			                    	if(item.getData() instanceof ProjectTreeNode) {
			                    		ProjectTreeNode sourceNode  = (ProjectTreeNode) item.getData();
			                    		if (sourceNode.getType() == NodeType.SCENARIO) {
						                    Scenario srcScenario = (Scenario)sourceNode.getUserObject();
						                    Scenario trgScenario = (Scenario)targetNode.getUserObject();
						                    if(!ScenarioEditorController.getInstance().moveScenario(srcScenario, trgScenario)) {
						                    	event.detail = DND.DROP_NONE;
						                    }
			                    			refreshTree();
			                    		}
			                    	}
		                    }
	                    }
                    }
                }  else {
                    TreeItem item = dragSourceItem[0];
                    if (item != null) {
	                    	if(item.getData() instanceof ProjectTreeNode) {
	                    		ProjectTreeNode sourceNode  = (ProjectTreeNode) item.getData();
	                    		if (sourceNode.getType() == NodeType.SCENARIO) {
				                    Scenario srcScenario = (Scenario)sourceNode.getUserObject();
				                    if(!ScenarioEditorController.getInstance().moveScenario(srcScenario, null)) {
				                    	event.detail = DND.DROP_NONE;
				                    }
	                    			refreshTree();
	                    		}
	                    	}
                    }
                }
            }
            
            public void dragLeave(DropTargetEvent event) {
            }
            
            // A move is allowed while the shared storage holds a ProjectTreeNode and the pointer
            // is over a scenario item or empty space; anywhere else the drop is refused and no
            // feedback is shown. The source node's type is checked only in drop.
            public void dragOver(DropTargetEvent event) {
                event.detail = DND.DROP_MOVE;
                event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL
                		| DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_INSERT_BEFORE;
                if (event.item instanceof TreeItem) {
                    TreeItem targetItem = (TreeItem)event.item;
                    if(GlobalDragDropStorage.getData() instanceof ProjectTreeNode && targetItem.getData() instanceof ProjectTreeNode && ((ProjectTreeNode)targetItem.getData()).getType() == NodeType.SCENARIO ) {
                    	return;
                    }
                } else if(event.item == null && GlobalDragDropStorage.getData() instanceof ProjectTreeNode) {
	                   return;
                }
                event.detail = DND.DROP_NONE;
                event.feedback = 0;
            }
            
            // SWT calls dropAccept before drop; clearing the shared storage does not affect drop,
            // which reads the dragged item from the local slot.
            public void dropAccept(DropTargetEvent event) {
               System.out.println("event");
               event.detail = DND.DROP_MOVE;
               GlobalDragDropStorage.setData(null);
           }
        });
	}
	
	@Override
	public void dispose() {
		// The part listener is removed only if an active window and page exist at this point.
		ScenarioEditorController.getInstance().removeScenarioChangeListener(
				scenarioListener);
		IWorkbenchWindow win = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (win != null) {
			if (partlistener != null) {
				IWorkbenchPage p = win.getActivePage();
				if (p != null) {
					p.removePartListener(partlistener);
					partlistener = null;
				}
			}
		}
		super.dispose();
	}

	/**
	 * When this view is deactivated with a rename open, the typed text is written to the item,
	 * node and model even if unchanged, and the editor is closed; unlike Enter, this path neither
	 * notifies the controller nor marks the project dirty.
	 */
	public IPartListener createPartListener() {
		return new PartAdapter() {
			@Override
			public void partDeactivated(IWorkbenchPart part) {
				if (part == ProjectView.this) {
					if (treeEditText != null && !treeEditText.isDisposed()) {
						if (editedTreeItem != null
								&& !editedTreeItem.isDisposed()) {
							editedTreeItem.setText(treeEditText.getText());
							changeScenarioNode(editedTreeItem);
							treeEditText.dispose();
							treeEditText = null;
						}

					}
				}
			}
			
			@Override
			public void partActivated(IWorkbenchPart part) {
				// Keeps the tree selection in step with the scenario shown in the navigation view.
				// Passing false only highlights it: the selection handling would open that view again.
				if(part instanceof NavigationView) {
					selectScenario(((NavigationView)part).getScenario(),false);
				}
			}
		};

	}

}
