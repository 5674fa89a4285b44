/*
 * Shows, for the module or test object selected in the document tree, an outline of its user code
 * sections (declarations, definitions, prolog, stub functions, call trace, epilog), nested under
 * the module, test object, test cases and test steps. A UsercodeInput builds the node tree once
 * per selection and keeps parent, child and object maps, which the content provider reads. A
 * filter hides sections that neither exist nor are modified. Usercode events flip a node's visible
 * or modified flag, model events rebuild or relabel the tree, and lock events rebuild the input
 * when write access may have changed. Selecting a section opens its editing view, and a test step
 * epilog tooltip lists evaluation macro results.
 */
package com.obbebex.tessy.views.usercode.views;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacroProvider;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.ui.commons.service.TessyViewService;
import com.obbebex.tessy.views.usercode.UsercodeDescriptor;
import com.obbebex.tessy.views.usercode.event.UsercodeChangedListener;
import com.obbebex.tessy.views.usercode.event.UsercodeEvent;
import com.obbebex.tessy.views.usercode.event.UsercodeEventDispatcher;
import com.obbebex.tessy.views.usercode.memento.UsercodeMemento;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.icons.common.Decorator;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class UsercodeOutlineView extends ViewPart implements ISelectionListener, UsercodeChangedListener {
	private TreeViewer viewer;
	private final EventService eventService = Services.require(EventService.class);
	/**
	 * Both batch listeners are kept in fields so the same instances can be removed again in
	 * removeListeners.
	 */
	private final EventHandler tessyEventListener = new TessyEventListener();
	private final EventHandler lockEventListener = new LockEventListener();
	/**
	 * Holds tree state across inputs and across workbench sessions: init loads it before the tree
	 * exists, and saveState writes it out.
	 */
	private final UsercodeMemento memento = new UsercodeMemento();

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());

		Tree tree = new Tree(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));

		viewer = new TreeViewer(tree);
		// Every level is expanded whenever new input is set, so the sections of all test steps are
		// visible without clicking.
		viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		viewer.setContentProvider(new UsercodeContentProvider());
		viewer.setLabelProvider(new UsercodeLabelProvider());
		viewer.addFilter(new UsercodeFilter());
		viewer.addSelectionChangedListener(new UsercodeSelectionListener());

		// Publishing the viewer as the site selection provider lets other parts follow the
		// selected descriptor.
		getSite().setSelectionProvider(viewer);

		UsercodeTooltipSupport.enableFor(viewer, ToolTip.NO_RECREATE);

		TessyViewService viewService = Services.require(TessyViewService.class);
		viewService.addView(getSite().getId(), this);

		// Listeners are added last, once viewer exists, because every handler dereferences viewer.
		addListeners();
	}

	/**
	 * Register for necessary events.
	 */
	private void addListeners() {
		UsercodeEventDispatcher eventDispatcher = UsercodeEventDispatcher.getInstance();
		eventDispatcher.addUsercodeChangedListener(this);

		// Follows only post selections of the document tree; this view is both the listener and
		// the owning part.
		UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", this, this);

		EventFilterBuilder filterBuilder = new EventFilterBuilder();

		// Model events on test items drive TessyEventListener: structural kinds rebuild the tree,
		// while PROPERTY and STATE only relabel it.
		EventFilter filter = filterBuilder.types(CommonEvent.PROPERTY, CommonEvent.CREATED, CommonEvent.DELETED,
				CommonEvent.STATE, CommonEvent.STRUCTURE, TessyEvent.COPY_TESTDATA).classes(TestItem.class).build();
		eventService.addBatchListener(tessyEventListener, filter);

		// Lock events go to their own listener because they can change whether the selected module
		// or test object is writable, which the UsercodeInput constructor checks.
		EventFilter lockFilter = filterBuilder.types(TessyEvent.LOCK).classes(TessyTreeItem.class).build();
		eventService.addBatchListener(lockEventListener, lockFilter);
	}

	/**
	 * Unregister for events.
	 */
	private void removeListeners() {
		UsercodeEventDispatcher eventDispatcher = UsercodeEventDispatcher.getInstance();
		eventDispatcher.removeUsercodeChangedListener(this);

		eventService.removeBatchListener(tessyEventListener);
		eventService.removeBatchListener(lockEventListener);
	}

	@Override
	public void dispose() {
		// Listeners are removed before super.dispose so that no handler runs against this part
		// once it is gone.
		removeListeners();
		super.dispose();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		Object element = UI.getSelectedElement(selection, Object.class);
		// The outgoing input's state is handed to the memento before setInput replaces it;
		// getInput still returns the old input here.
		memento.saveState(viewer, getInput());

		// Any element is accepted; anything that is not a usable module or test object yields an
		// input with no roots, and so an empty tree.
		UsercodeInput input = new UsercodeInput(element);
		viewer.setInput(input);

		// Restoring after setInput lets the state saved earlier be reapplied to the freshly built
		// nodes.
		memento.restoreState(viewer, input);

		// Only when nothing was restored is the selected module or test object itself selected,
		// through the structural node that getNode returns.
		if (viewer.getSelection().isEmpty()) {
			UsercodeDescriptorNode descriptor = input.getNode(element);
			if (descriptor != null) {
				viewer.setSelection(new StructuredSelection(descriptor));
			}
		}
	}

	@Override
	public void usercodeChanged(UsercodeEvent event) {
		UsercodeInput input = getInput();
		// Events that arrive before any input is set are ignored.
		if (input == null) {
			return;
		}

		// A repeat count change alters only the test step label, e.g. from "Test Step 1.2" to
		// "Test Step 1.2 (3x)", so the structural node is relabelled and the structure is left
		// alone.
		if (event.getType() == UsercodeDescriptor.Type.REPEAT_COUNT) {
			UsercodeDescriptorNode descriptor = input.getNode(event.getObject());
			if (descriptor != null) {
				viewer.update(descriptor, null);
			}
			return;
		}

		// For other changes, the returned element is the parent of the changed node, or null when
		// nothing changed. The parent is refreshed before it is expanded, so a section that just
		// became visible exists when the expansion happens.
		UsercodeDescriptor element = input.handleUsercodeChanged(event.getObject(), event.getType(), event.getState(),
				event.getFlag());
		if (element == null) {
			return;
		}

		viewer.refresh(element);
		viewer.setExpandedState(element, true);
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		this.memento.load(memento);
	}

	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		// The live tree state is captured first, so the written memento holds the state at the
		// moment of saving.
		this.memento.saveState(viewer, getInput());
		this.memento.save(memento);
	}

	/**
	 * Returns null before the first selection and whenever the viewer holds another kind of input;
	 * every caller checks for that.
	 */
	private UsercodeInput getInput() {
		Object input = viewer.getInput();
		if (!(input instanceof UsercodeInput)) {
			return null;
		}

		return (UsercodeInput) input;
	}

	/**
	 * Passes a node only if it exists or is modified, so a modified section stays on screen after
	 * its code is removed. Structural nodes are created visible and therefore always pass.
	 */
	private static class UsercodeFilter extends ViewerFilter {
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (!(element instanceof UsercodeDescriptorNode)) {
				return false;
			}
			UsercodeDescriptorNode descriptor = (UsercodeDescriptorNode) element;
			if ((!descriptor.isVisible()) && (!descriptor.isModified())) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Tree node for either a model object (type null) or one of that object's user code sections
	 * (type set, same object as its parent node). visible mirrors whether the section exists in
	 * the test data; modified is set by usercode events and is carried over by
	 * UsercodeInput.refresh.
	 */
	private static class UsercodeDescriptorNode extends UsercodeDescriptor {
		private boolean visible;
		private boolean modified;

		public UsercodeDescriptorNode(Object object, Type type) {
			super(object, type);
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public boolean isModified() {
			return modified;
		}

		public void setModified(boolean modified) {
			this.modified = modified;
		}

		/**
		 * Sections show their type wording; structural nodes show a name or number. E.g. test case
		 * 3 named "init" gives "Test Case 3 : init", and an unnamed test step 2.4 with repeat
		 * count 3 gives "Test Step 2.4 (3x)"; a repeat count of 1 adds nothing.
		 */
		public String getText() {
			if (type != null) {
				return type.getWording();
			}

			if (object instanceof Module) {
				return ((Module) object).getName();
			}

			if (object instanceof TestObject) {
				return ((TestObject) object).getName();
			}

			if (object instanceof TestCase) {
				TestCase testCase = (TestCase) object;
				int number = testCase.getTestCaseNumber();
				String name = testCase.getName();
				return String.format("Test Case %d%s", number, (name == null || name.isEmpty()) ? "" : " : " + name);
			}

			if (object instanceof TestStep) {
				TestStep testStep = (TestStep) object;
				int parentNumber = testStep.getTestCaseNumber();
				int number = testStep.getTestStepNumber();
				int repeatCount = testStep.getRepeatCount();
				String name = testStep.getName();
				return String.format("Test Step %d.%d%s%s", parentNumber, number, (name == null || name.isEmpty()) ? ""
						: " : " + name, repeatCount == 1 ? "" : " (" + repeatCount + "x)");
			}

			// Other object kinds have no text.
			return null;
		}

		/**
		 * Section icons follow the type and ignore the object, while structural icons follow the
		 * object class; getDecorators adds the overlays.
		 */
		public Image getImage() {
			Icon icon = null;

			if (type != null) {
				switch (type) {
				case PROLOG:
				case EPILOG:
					icon = Icon.BUTTON_C_BLUE;
					break;
				case DECLARATIONS:
				case DEFINITIONS:
					icon = Icon.SCROLL_C;
					break;
				case CALLTRACE:
					icon = Icon.CALLTRACE;
					break;
				case STUBFUNCTIONS:
					icon = Icon.GEAR_OUT_BLUE;
					break;
				default:
					break;
				}
			} else if (object instanceof Module) {
				icon = Icon.MODULE;
			} else if (object instanceof TestObject) {
				icon = Icon.TESTOBJECT_GRAY;
			} else if (object instanceof TestCase) {
				icon = Icon.CUBE_GRAY;
			} else if (object instanceof TestStep) {
				icon = Icon.VARIABLE_GRAY;
			}

			// Types without a case in the switch, and unknown objects, get no image.
			return icon == null ? null : icon.getImage(getDecorators());
		}

		/**
		 * Pass or fail marks are added only once the item has been executed: for a test step's
		 * epilog or call trace, and for a test object's stub functions. FAILED wins over PASSED
		 * when both states are present.
		 */
		private Set<Decorator> getDecorators() {
			Set<Decorator> decorators = new HashSet<Decorator>();
			// Master test cases carry a generator mark on their structural node only, not on their
			// sections.
			if ((object instanceof TestCase) && (type == null)) {
				if (((TestCase) object).getTestItemType().contains(TestItemType.MASTER)) {
					decorators.add(Decorator.GENERATOR_TOP_LEFT);
				}
			}
			if (type != null && object instanceof TestItem) {
				Set<TestDataState> state = ((TestItem<?>) object).getTestDataState();
				if (!state.contains(TestDataState.EXECUTED)) {
					return decorators;
				}

				switch (type) {
				case EPILOG:
					if (!(object instanceof TestStep)) {
						return null;
					}
					if (state.contains(TestDataState.EVALMACROS_EPILOG_FAILED)) {
						decorators.add(Decorator.FAILED);
					} else if (state.contains(TestDataState.EVALMACROS_EPILOG_PASSED)) {
						decorators.add(Decorator.PASSED);
					}
					break;
				case CALLTRACE:
					if (!(object instanceof TestStep)) {
						return null;
					}
					if (state.contains(TestDataState.CALLTRACE_FAILED)) {
						decorators.add(Decorator.FAILED);
					} else if (state.contains(TestDataState.CALLTRACE_PASSED)) {
						decorators.add(Decorator.PASSED);
					}
					break;
				case STUBFUNCTIONS:
					if (!(object instanceof TestObject)) {
						return decorators;
					}
					if (state.contains(TestDataState.EVALMACROS_STUBCODE_FAILED)) {
						decorators.add(Decorator.FAILED);
					} else if (state.contains(TestDataState.EVALMACROS_STUBCODE_PASSED)) {
						decorators.add(Decorator.PASSED);
					}
					break;
				default:
					break;
				}

			}
			return decorators;
		}
	}

	/**
	 * Builds and holds the node tree for one selection. childNodes keeps the children of each node
	 * in creation order. usercodeChildNodes keeps only the section children, so
	 * handleUsercodeChanged can find a section by type. objectMap maps each model object to its
	 * structural node only, because section nodes share that object.
	 */
	public static class UsercodeInput {
		private final Map<Object, UsercodeDescriptorNode> objectMap = new HashMap<Object, UsercodeDescriptorNode>();
		private final Map<UsercodeDescriptorNode, List<UsercodeDescriptorNode>> childNodes = new HashMap<UsercodeDescriptorNode, List<UsercodeDescriptorNode>>();
		private final Map<UsercodeDescriptorNode, List<UsercodeDescriptorNode>> usercodeChildNodes = new HashMap<UsercodeDescriptorNode, List<UsercodeDescriptorNode>>();
		private final Map<UsercodeDescriptorNode, UsercodeDescriptorNode> parentNodes = new HashMap<UsercodeDescriptorNode, UsercodeDescriptorNode>();
		/**
		 * Holds at most two roots: the module and, if one was given, its test object.
		 */
		private final List<UsercodeDescriptorNode> rootElements = new ArrayList<UsercodeDescriptorNode>(2);
		/**
		 * Sections marked modified, kept across refresh so that rebuilt nodes can take the flag
		 * back.
		 */
		private final Set<UsercodeDescriptorNode> modifiedNodes = new HashSet<UsercodeDescriptorNode>();
		private final Module module;
		private final TestObject testObject;

		public UsercodeInput(Object object) {
			Module module = null;
			TestObject testObject = null;

			if (object instanceof Module) {
				module = (Module) object;
			} else if (object instanceof TestObject) {
				testObject = (TestObject) object;
				module = testObject.getModule();
			}

			// A module that is not analyzed, is not a unit test or is read-only blocks both roots.
			// A read-only test object in a usable module leaves just the module root. E.g.
			// selecting a test object of a read-only module gives an empty tree.
			if (module != null
					&& (!module.getModuleState().contains(ModuleState.ANALYZED)
							|| (module.getTestType() != TestType.UNIT) || module.isReadOnly())) {
				module = null;
				testObject = null;
			} else if (testObject != null && testObject.isReadOnly()) {
				testObject = null;
			}

			this.module = module;
			this.testObject = testObject;

			createRoot();
		}

		/**
		 * This order is the display order: the module's sections first, then the test object's
		 * sections, with prolog and stub functions before the test cases and the epilog after
		 * them.
		 */
		private void createRoot() {
			if (module != null) {
				UsercodeDescriptorNode moduleDescriptor = createRootNode(module);

				addDeclarations(moduleDescriptor);
				addDefinitions(moduleDescriptor);
				addStubfunctions(moduleDescriptor);
			}

			if (testObject != null) {
				UsercodeDescriptorNode testObjectDescriptor = createRootNode(testObject);

				addDeclarations(testObjectDescriptor);
				addDefinitions(testObjectDescriptor);
				addProlog(testObjectDescriptor);
				addStubfunctions(testObjectDescriptor);

				for (TestItem<?> child : testObject.getTestCaseList()) {
					// Only TestCase entries of the list get nodes; other items are skipped.
					if (!(child instanceof TestCase)) {
						continue;
					}

					TestCase testCase = (TestCase) child;
					createTestCaseNode(testObjectDescriptor, testCase);
				}

				addEpilog(testObjectDescriptor);
			}
		}

		/**
		 * Test cases carry prolog, stub functions, their steps and an epilog, and test steps add a
		 * call trace section. Structural nodes are always visible, while sections take their
		 * visibility from test data state.
		 */
		private UsercodeDescriptorNode createTestCaseNode(UsercodeDescriptorNode parent, TestCase testCase) {
			UsercodeDescriptorNode node = createNode(parent, testCase);

			addProlog(node);
			addStubfunctions(node);
						
			for (TestStep testStep : testCase.getTestStepList()) {
				createTestStepNode(node, testStep);
			}

			addEpilog(node);

			return node;
		}

		private UsercodeDescriptorNode createTestStepNode(UsercodeDescriptorNode parent, TestStep testStep) {
			UsercodeDescriptorNode node = createNode(parent, testStep);

			addProlog(node);
			addCalltrace(node);
			addStubfunctions(node);			
			addEpilog(node);

			return node;
		}

		/**
		 * Applies a usercode event to the matching node and returns the node whose children must
		 * be refreshed, or null if nothing changed. With a type, the target is the section of that
		 * type under the object's structural node; without one, the target is the structural node
		 * itself. A target without a parent, such as a root, is ignored.
		 */
		public UsercodeDescriptor handleUsercodeChanged(Object object, UsercodeDescriptor.Type type,
				UsercodeEvent.State state, boolean flag) {
			if (object == null) {
				return null;
			}

			UsercodeDescriptorNode node = getNode(object);
			if (node == null) {
				return null;
			}

			if (type != null) {
				List<UsercodeDescriptorNode> children = usercodeChildNodes.get(node);
				if (children == null) {
					return null;
				}

				UsercodeDescriptorNode usercodeNode = null;
				for (UsercodeDescriptorNode child : children) {
					if (child.getType() == type) {
						usercodeNode = child;
						break;
					}
				}

				if (usercodeNode == null) {
					return null;
				}

				node = usercodeNode;
			}

			UsercodeDescriptorNode element = parentNodes.get(node);
			if (element == null) {
				return null;
			}

			// EXISTS sets visible and IS_MODIFIED sets modified; an event that repeats the current
			// flag returns null, so the view skips the refresh. E.g. IS_MODIFIED with flag true on
			// an unmodified epilog marks it, records it in modifiedNodes and returns its test step
			// node.
			switch (state) {
			case EXISTS:
				if (node.isVisible() == flag) {
					return null;
				}

				node.setVisible(flag);
				break;
			case IS_MODIFIED:
				if (node.isModified() == flag) {
					return null;
				}

				node.setModified(flag);
				if (flag) {
					modifiedNodes.add(node);
				} else {
					modifiedNodes.remove(node);
				}
				break;
			default:
				return null;
			}

			return element;
		}

		/**
		 * Each add method creates one section under parent for the parent's own object. The
		 * section is visible only when that object's test data state holds the matching flag.
		 */
		private void addDeclarations(UsercodeDescriptorNode parent) {
			boolean visible = hasTestDataState(parent.getObject(), TestDataState.DECLARATIONS);
			createNode(parent, parent.getObject(), UsercodeDescriptor.Type.DECLARATIONS, visible);
		}

		private void addDefinitions(UsercodeDescriptorNode parent) {
			boolean visible = hasTestDataState(parent.getObject(), TestDataState.DEFINITIONS);
			createNode(parent, parent.getObject(), UsercodeDescriptor.Type.DEFINITIONS, visible);
		}

		private void addProlog(UsercodeDescriptorNode parent) {
			boolean visible = hasTestDataState(parent.getObject(), TestDataState.PROLOG);
			createNode(parent, parent.getObject(), UsercodeDescriptor.Type.PROLOG, visible);
		}

		private void addCalltrace(UsercodeDescriptorNode parent) {
			boolean visible = hasTestDataState(parent.getObject(), TestDataState.CALLTRACE);
			createNode(parent, parent.getObject(), UsercodeDescriptor.Type.CALLTRACE, visible);
		}

		private void addStubfunctions(UsercodeDescriptorNode parent) {
			boolean visible = hasTestDataState(parent.getObject(), TestDataState.STUBFUNCTIONS);
			createNode(parent, parent.getObject(), UsercodeDescriptor.Type.STUBFUNCTIONS, visible);
		}

		private void addEpilog(UsercodeDescriptorNode parent) {
			boolean visible = hasTestDataState(parent.getObject(), TestDataState.EPILOG);
			createNode(parent, parent.getObject(), UsercodeDescriptor.Type.EPILOG, visible);
		}

		/**
		 * Objects that are neither test items nor modules have an empty state set, so their
		 * sections start hidden.
		 */
		private boolean hasTestDataState(Object element, TestDataState state) {
			Set<TestDataState> stateSet = EnumSet.noneOf(TestDataState.class);
			if (element instanceof TestItem<?>) {
				stateSet = ((TestItem<?>) element).getTestDataState();
			} else if (element instanceof Module) {
				stateSet = ((Module) element).getTestDataState();
			}

			return stateSet.contains(state);
		}

		/**
		 * Registers a new node in every map it belongs to. Only structural nodes enter objectMap,
		 * so a later structural node for an equal object replaces the earlier entry. Only sections
		 * enter usercodeChildNodes, and nodes without a parent get no parentNodes entry.
		 */
		private UsercodeDescriptorNode createNode(UsercodeDescriptorNode parent, Object object,
				UsercodeDescriptor.Type type, boolean visible) {
			UsercodeDescriptorNode descriptor = new UsercodeDescriptorNode(object, type);

			if (type == null) {
				objectMap.put(object, descriptor);
			}

			if (parent != null) {
				parentNodes.put(descriptor, parent);

				List<UsercodeDescriptorNode> descriptors = childNodes.get(parent);
				if (descriptors == null) {
					descriptors = new ArrayList<UsercodeDescriptorNode>();
					childNodes.put(parent, descriptors);
				}
				descriptors.add(descriptor);

				if (type != null) {
					descriptors = usercodeChildNodes.get(parent);
					if (descriptors == null) {
						descriptors = new ArrayList<UsercodeDescriptorNode>();
						usercodeChildNodes.put(parent, descriptors);
					}
					descriptors.add(descriptor);
				}
			}

			descriptor.setVisible(visible);

			return descriptor;
		}

		/**
		 * Nodes created through this overload are visible, which keeps structural nodes past the
		 * filter.
		 */
		private UsercodeDescriptorNode createNode(UsercodeDescriptorNode parent, Object object,
				UsercodeDescriptor.Type type) {
			return createNode(parent, object, type, true);
		}

		private UsercodeDescriptorNode createNode(UsercodeDescriptorNode parent, Object object) {
			return createNode(parent, object, null);
		}

		/**
		 * Roots have no parent entry, so getParent returns null for them.
		 */
		private UsercodeDescriptorNode createRootNode(Object object) {
			UsercodeDescriptorNode descriptor = createNode(null, object, null);
			rootElements.add(descriptor);
			return descriptor;
		}

		/**
		 * Accepts null and returns null; only structural nodes are found, never sections.
		 */
		public UsercodeDescriptorNode getNode(Object object) {
			return object == null ? null : objectMap.get(object);
		}

		public List<UsercodeDescriptorNode> getRootElements() {
			return Collections.unmodifiableList(rootElements);
		}

		/**
		 * Returns an empty list for leaves and a read-only view otherwise.
		 */
		public List<UsercodeDescriptorNode> getChildren(UsercodeDescriptorNode element) {
			List<UsercodeDescriptorNode> children = childNodes.get(element);
			if (children == null) {
				return Collections.emptyList();
			}

			return Collections.unmodifiableList(children);
		}

		/**
		 * A node counts as having children only if at least one child would pass the filter, i.e.
		 * is visible or modified, so the tree shows no expand arrow on parents whose sections are
		 * all hidden.
		 */
		public boolean hasChildren(UsercodeDescriptorNode element) {
			if (element == null) {
				return false;
			}

			List<UsercodeDescriptorNode> children = childNodes.get(element);
			if (children == null) {
				return false;
			}

			for (UsercodeDescriptorNode child : children) {
				if (child.isModified() || child.isVisible()) {
					return true;
				}
			}

			return false;
		}

		public UsercodeDescriptorNode getParent(UsercodeDescriptorNode element) {
			return parentNodes.get(element);
		}

		public TestObject getTestObject() {
			return testObject;
		}

		public Module getModule() {
			return module;
		}

		/**
		 * Refreshes the usercode outline and marks non existing nodes that have
		 * been modified.
		 */
		public void refresh() {
			// All maps are emptied and rebuilt from the current model. The modified flag is then
			// given back to each rebuilt section that matches an old modified node, a match that
			// relies on the equality UsercodeDescriptor defines. Old modified nodes without a
			// rebuilt match drop out of the set.
			for (Map<?, ?> map : new Map<?, ?>[] { objectMap, childNodes, usercodeChildNodes, parentNodes }) {
				map.clear();
			}
			rootElements.clear();
			createRoot();

			Set<UsercodeDescriptorNode> newModifiedNodes = new HashSet<UsercodeDescriptorNode>();
			for (List<UsercodeDescriptorNode> list : usercodeChildNodes.values()) {
				for (UsercodeDescriptorNode node : list) {
					if (modifiedNodes.contains(node)) {
						node.setModified(true);
						newModifiedNodes.add(node);
					}
				}
			}

			modifiedNodes.clear();
			modifiedNodes.addAll(newModifiedNodes);
		}
	}

	/**
	 * Reads the tree straight from the UsercodeInput passed to setInput: inputChanged caches it,
	 * and every query returns null or false once the input is something else.
	 */
	private static class UsercodeContentProvider implements ITreeContentProvider {
		private UsercodeInput input;

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if (newInput instanceof UsercodeInput) {
				input = (UsercodeInput) newInput;
			} else {
				input = null;
			}
		}

		@Override
		public Object getParent(Object element) {
			if (input != null && element instanceof UsercodeDescriptorNode) {
				return input.getParent((UsercodeDescriptorNode) element);
			}

			return null;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Roots are returned only for the very input instance cached in inputChanged.
			if (input != null && input == inputElement) {
				return input.getRootElements().toArray();
			}

			return null;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (input != null && parentElement instanceof UsercodeDescriptorNode) {
				return input.getChildren((UsercodeDescriptorNode) parentElement).toArray();
			}

			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (input != null && element instanceof UsercodeDescriptorNode) {
				return input.hasChildren((UsercodeDescriptorNode) element);
			}

			return false;
		}
	}

	/**
	 * Modified nodes get a leading "*" and the bold default font. The tooltip text is the same for
	 * every node, and UsercodeTooltipSupport decides which nodes actually show a table.
	 */
	private static class UsercodeLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof UsercodeDescriptorNode) {
				UsercodeDescriptorNode descriptor = (UsercodeDescriptorNode) element;
				String text = descriptor.getText();
				if (descriptor.isModified()) {
					text = "*" + text;
				}
				return text;
			}

			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof UsercodeDescriptorNode) {
				return ((UsercodeDescriptorNode) element).getImage();
			}

			return super.getImage(element);
		}

		@Override
		public Font getFont(Object element) {
			if (element instanceof UsercodeDescriptorNode) {
				UsercodeDescriptorNode descriptor = (UsercodeDescriptorNode) element;
				if (descriptor.isModified()) {
					return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				}
			}

			return null;
		}

		@Override
		public String getToolTipText(Object element) {
			if (element instanceof UsercodeDescriptorNode) {
				return "Evaluation Macro Result";
			}

			return null;
		}
	}

	/**
	 * Opens the editing view that matches the selected section; structural nodes and types without
	 * a view open nothing.
	 */
	private static class UsercodeSelectionListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			UsercodeDescriptor element = UI.getSelectedElement(event.getSelection(), UsercodeDescriptor.class);
			if (element == null) {
				return;
			}

			UsercodeDescriptor.Type type = element.getType();
			if (type == null) {
				return;
			}

			String id = null;
			switch (type) {
			case PROLOG:
			case EPILOG:
				id = "com.obbebex.tessy.views.usercode.PrologEpilogView";
				break;
			case DECLARATIONS:
			case DEFINITIONS:
				id = "com.obbebex.tessy.views.declarations.DeclarationsView";
				break;
			case CALLTRACE:
				id = "com.obbebex.tessy.views.calltrace.CalltraceView";
				break;
			case STUBFUNCTIONS:
				id = "com.obbebex.tessy.views.stubfunctions.StubfunctionsView";
				break;
			default:
				break;
			}

			if (id == null) {
				return;
			}

			// VIEW_VISIBLE shows the view without activating it, so focus stays in this outline.
			UI.showView(id, null, IWorkbenchPage.VIEW_VISIBLE);
		}
	}

	/**
	 * Replaces the plain tooltip with a table of evaluation macro results for test step epilogs.
	 * shouldCreateToolTip fills the shared macros list and decides whether anything is shown, and
	 * createViewerToolTipContentArea then builds the table from that list, so the two must run in
	 * that order.
	 */
	private static class UsercodeTooltipSupport extends ColumnViewerToolTipSupport {
		private final ColumnViewer viewer;
		private final List<TDBEvaluationMacro> macros;

		protected UsercodeTooltipSupport(ColumnViewer viewer, int style, boolean manualActivation) {
			super(viewer, style, manualActivation);
			this.viewer = viewer;
			macros = new ArrayList<TDBEvaluationMacro>();
		}

		@Override
		protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
			// Five columns: description, actual value, evaluation mode, expected value and a pass
			// or fail icon.
			TableViewer viewer = new TableViewer(parent, SWT.FULL_SELECTION);
			TableViewerColumn column = createColumn(viewer);
			column.setLabelProvider(new EvaluationMacroDescriptionLabelProvider());
			column = createColumn(viewer);
			column.setLabelProvider(new EvaluationMacroActualValueLabelProvider());
			column = createColumn(viewer);
			column.setLabelProvider(new EvaluationMacroEvaluationModeLabelProvider());
			column = createColumn(viewer);
			column.setLabelProvider(new EvaluationMacroExpectedValueLabelProvider());
			column = createColumn(viewer);
			column.setLabelProvider(new EvaluationMacroResultLabelProvider());
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			viewer.setInput(macros);

			// Columns are packed to their content width; createColumn locks them against resizing
			// and moving.
			for (TableColumn tc : viewer.getTable().getColumns()) {
				tc.pack();
			}

			// The table is built inside parent, which is returned as the content area.
			return parent;
		}

		private TableViewerColumn createColumn(TableViewer viewer) {
			TableColumn column = new TableColumn(viewer.getTable(), SWT.NONE);
			column.setMoveable(false);
			column.setResizable(false);
			return new TableViewerColumn(viewer, column);
		}

		@Override
		public boolean isHideOnMouseDown() {
			// Keeping the tooltip open on mouse down lets the table be clicked.
			return false;
		}

		@Override
		protected boolean shouldCreateToolTip(Event event) {
			// Besides the base checks, the pointer must be on the epilog section of a test step
			// whose epilog macros have passed or failed.
			if (!super.shouldCreateToolTip(event)) {
				return false;
			}

			ViewerCell cell = viewer.getCell(new Point(event.x, event.y));
			if (cell == null) {
				return false;
			}

			Object element = cell.getElement();
			if (!(element instanceof UsercodeDescriptor)) {
				return false;
			}

			UsercodeDescriptor descriptor = (UsercodeDescriptor) element;
			UsercodeDescriptor.Type type = descriptor.getType();
			if (type != UsercodeDescriptor.Type.EPILOG) {
				return false;
			}

			Object object = descriptor.getObject();
			if (!(object instanceof TestStep)) {
				return false;
			}

			TestStep testStep = (TestStep) object;
			Set<TestDataState> stateSet = testStep.getTestDataState();
			if (!stateSet.contains(TestDataState.EVALMACROS_EPILOG_PASSED)
					&& !stateSet.contains(TestDataState.EVALMACROS_EPILOG_FAILED)) {
				return false;
			}

			// The list is refilled on every call and keeps only macros whose function id is 0; if
			// none are left, no tooltip is shown.
			TDBEvaluationMacroProvider evalMacroProvider = TDBFactory.createEvalutionMacroProvider(testStep);
			macros.clear();
			for (TDBEvaluationMacro evalMacro : evalMacroProvider.getEvalutionMacros()) {
				if (evalMacro.getFunctionId() != 0) {
					continue;
				}
				macros.add(evalMacro);
			}
			if (macros.isEmpty()) {
				return false;
			}

			return true;
		}

		public static final void enableFor(ColumnViewer viewer, int style) {
			// The constructor attaches the support to the viewer, so no reference to it needs to
			// be kept.
			new UsercodeTooltipSupport(viewer, style, false);
		}

		private static class EvaluationMacroDescriptionLabelProvider extends ColumnLabelProvider {
			@Override
			public String getText(Object element) {
				if (element instanceof TDBEvaluationMacro) {
					return ((TDBEvaluationMacro) element).getDescription();
				}

				return null;
			}
		}

		private static class EvaluationMacroActualValueLabelProvider extends ColumnLabelProvider {
			@Override
			public String getText(Object element) {
				if (element instanceof TDBEvaluationMacro) {
					return ((TDBEvaluationMacro) element).getActualValue();
				}

				return null;
			}
		}

		private static class EvaluationMacroEvaluationModeLabelProvider extends ColumnLabelProvider {
			@Override
			public String getText(Object element) {
				if (element instanceof TDBEvaluationMacro) {
					return ((TDBEvaluationMacro) element).getEvaluationMode().toString();
				}

				return null;
			}
		}

		private static class EvaluationMacroExpectedValueLabelProvider extends ColumnLabelProvider {
			@Override
			public String getText(Object element) {
				if (element instanceof TDBEvaluationMacro) {
					return ((TDBEvaluationMacro) element).getExpectedValue();
				}

				return null;
			}
		}

		/**
		 * This column shows only an icon, PASSED or FAILED according to the macro's result.
		 */
		private static class EvaluationMacroResultLabelProvider extends ColumnLabelProvider {
			@Override
			public String getText(Object element) {
				return null;
			}

			@Override
			public Image getImage(Object element) {
				if (element instanceof TDBEvaluationMacro) {
					boolean flag = ((TDBEvaluationMacro) element).isPassed();
					Icon icon = flag ? Icon.PASSED : Icon.FAILED;
					return icon.getImage();
				}

				return null;
			}
		}
	}

	/**
	 * Reacts only when a test object is shown and the batch touches test items of that same test
	 * object, compared by identity. A module-only input never reacts here. Creation, deletion,
	 * structure changes and copied test data rebuild the input, keeping modified marks, and then
	 * the whole tree; property or state changes only refresh labels, icons and filtering.
	 */
	private class TessyEventListener extends EventHandler {
		@Override
		protected void handleInUIThread(EventBatch batch) {
			UsercodeInput input = getInput();
			if (input == null) {
				return;
			}

			TestObject testObject = input.getTestObject();
			if (testObject == null) {
				return;
			}

			Set<TestItem<?>> elements = new HashSet<TestItem<?>>();
			for (TestItem<?> element : batch.getObjects(TestItem.class)) {
				if (element.getTestObject() == testObject) {
					elements.add(element);
				}
			}

			if (elements.isEmpty()) {
				return;
			}

			// Types are collected only from events on the matching items, so changes in other test
			// objects do not trigger a rebuild.
			EventFilter filter = new EventFilterBuilder().objects(elements).build();
			List<EventType> types = batch.filterBy(filter).getTypes();
			if (types.isEmpty()) {
				return;
			}

			if (types.contains(CommonEvent.CREATED) || types.contains(CommonEvent.STRUCTURE)
					|| types.contains(CommonEvent.DELETED) || types.contains(TessyEvent.COPY_TESTDATA)) {
				// input.refresh must run before viewer.refresh so the viewer reads the rebuilt
				// maps.
				input.refresh();
				viewer.refresh();
			} else if (types.contains(CommonEvent.PROPERTY) || types.contains(CommonEvent.STATE)) {
				viewer.refresh();
			}
		}
	}

	/**
	 * Rebuilds the input when locking may have changed write access. If the batch contains the
	 * shown module or test object, that object is loaded again, so the read-only checks drop or
	 * restore roots. If the input has no module, the document tree selection is read again and
	 * loaded once its module has lock events and the selected object is not read-only, e.g. a test
	 * object whose module just became writable.
	 */
	private class LockEventListener extends EventHandler {
		@Override
		public void handleInUIThread(EventBatch batch) {
			UsercodeInput input = getInput();
			if (input == null) {
				return;
			}

			Module module = input.getModule();
			TestObject testObject = input.getTestObject();
			// The test object is reloaded if there is one, otherwise the module.
			Object object = testObject == null ? module : testObject;
			UsercodeInput newInput = null;

			if (batch.getObjects().contains(module) || batch.getObjects().contains(testObject)) {
				newInput = new UsercodeInput(object);
			} else {
				// An input without a module is the empty one left by a selection the constructor
				// turned away.
				if (input.getModule() == null) {
					ISelection selection = UI.getSelection("com.obbebex.tessy.views.DocumentTreeView");
					object = UI.getSelectedElement(selection, TessyObject.class);
					if (object instanceof Module) {
						module = (Module) object;
					} else if (object instanceof TestObject) {
						module = ((TestObject) object).getModule();
					} else {
						module = null;
					}

					if (batch.hasEvents(module) && !((TessyObject) object).isReadOnly()) {
						newInput = new UsercodeInput(object);
					}
				}
			}

			// Unlike selectionChanged, this does not apply the memento; the reloaded object's node
			// is selected directly.
			if (newInput != null) {
				viewer.setInput(newInput);

				UsercodeDescriptorNode descriptor = newInput.getNode(object);
				if (descriptor != null) {
					viewer.setSelection(new StructuredSelection(descriptor));
				}
			}
		}
	}
}
