/*
 * Shows the evaluation results of the test object picked in the document tree view, as a filter
 * tree beside a table. An EvaluationMacroInput is built from the executed test steps or scenario
 * test cases and indexes every wrapped macro by test item, by stub function and as user code, and
 * the tree's nodes read those indexes. Choosing a node puts that node's macros into the table, and
 * an empty choice puts in all of them. Batched model events rebuild or prune the input. A stored
 * preference adds a failed-only table filter, and the table selection is passed to the workbench
 * as the underlying TDBEvaluationMacro objects.
 */
package com.obbebex.tessy.views.evalmacro;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.preferences.api.PreferenceAdapter;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepElement;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacroProvider;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.icons.common.Decorator;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;

/**
 * This view shows the evaluation macros of the executed test steps or scenario test cases of the selected test
 * object. The evaluation macros are shown in a hierarchical tree structure that can be browsed and used to filter
 * the evaluation macro table.
 */
public class EvaluationMacroView extends ViewPart {

	/**
	 * Preference key shared by ShowFailedOnlyAction, which flips the stored value, and
	 * PreferenceListener, which reads it and sets the table filter; both must use this same key or
	 * the toggle has no effect.
	 */
	private static final String SHOW_FAILED_ONLY = "views.evalmacro.showFailedOnly";

	// GUI
	private TreeViewer treeViewer;
	/**
	 * Its input is always an EvaluationMacro array handed over by NodeSelectionListener, never the
	 * EvaluationMacroInput, which belongs to the tree viewer.
	 */
	private TableViewer tableViewer;

	// Listeners
	private EventService eventService;
	/**
	 * Kept as a field so dispose can remove the same instance from the event service.
	 */
	private EventHandler tessyEventListener;
	/**
	 * Kept so dispose can remove the same instance from the preference service.
	 */
	private PreferenceListener PreferenceListener;
	private ISelectionListener testObjectSelectionListener;

	@Override
	public void createPartControl(Composite parent) {
		// The toolkit is created on the parent's display and gives the form, sections, tree and
		// table a common form look.
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));

		// form body holding the filter tree and the evaluation macro table
		Composite body = form.getBody();
		// Three equal-width columns: the filter section takes one and the table section spans the
		// other two, so the tree gets a third of the width and the table two thirds.
		body.setLayout(new GridLayout(3, true));
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		// filter selection
		Section overviewSection = toolkit.createSection(body, Section.TITLE_BAR |
				Section.EXPANDED);
		overviewSection.setLayout(new FillLayout());
		overviewSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		overviewSection.setText("Filter Selection");
		ToolBarManager overviewToolbar = new ToolBarManager(SWT.FLAT);
		// A disabled action with an empty icon, so the filter section's title bar also holds a
		// toolbar, like the table section beside it.
		overviewToolbar.add(new NullAction());
		overviewSection.setTextClient(overviewToolbar.createControl(overviewSection));

		Tree tree = toolkit.createTree(overviewSection, SWT.BORDER);
		treeViewer = new TreeViewer(tree);
		// With ALL_LEVELS, each new input and each refresh shows the whole filter tree expanded
		// down to the leaves.
		treeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		treeViewer.setContentProvider(new NodeContentProvider());
		treeViewer.setLabelProvider(new NodeLabelProvider());
		overviewSection.setClient(tree);

		// all evaluations
		Section evalMacroSection = toolkit.createSection(body, Section.TITLE_BAR |
				Section.EXPANDED);
		evalMacroSection.setLayout(new FillLayout());
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(evalMacroSection);
		ToolBarManager evalMacroToolbar = new ToolBarManager(SWT.FLAT);
		evalMacroToolbar.add(new ShowFailedOnlyAction());
		evalMacroSection.setTextClient(evalMacroToolbar.createControl(evalMacroSection));

		Table table = toolkit.createTable(evalMacroSection, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(false);
		// On every erase event the row's bounds are filled with the table's own background colour,
		// so rows are painted in that one colour before their content is drawn.
		table.addListener(SWT.EraseItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				event.gc.setBackground(table.getBackground());
				event.gc.fillRectangle(event.getBounds());
			}
		});
		tableViewer = new TableViewer(table);
		// Columns are added in a fixed order (test item, section, result, description, actual
		// value, evaluation mode, expected value) and get no header text; their widths come only
		// from the pack calls in NodeSelectionListener.
		createTableColumn(tableViewer, new TestItemColumnLabelProvider());
		createTableColumn(tableViewer, new SectionColumnLabelProvider());
		createTableColumn(tableViewer, new ResultColumnLabelProvider());
		createTableColumn(tableViewer, new DescriptionColumnLabelProvider());
		createTableColumn(tableViewer, new ActualValueColumnLabelProvider());
		createTableColumn(tableViewer, new EvaluationModeColumnLabelProvider());
		createTableColumn(tableViewer, new ExpectedValueColumnLabelProvider());
		// ArrayContentProvider accepts the EvaluationMacro array as input and lists each entry as
		// one row, after any filter set by PreferenceListener.
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Without this call, the getToolTipText results of the column label providers would never
		// be shown.
		ColumnViewerToolTipSupport.enableFor(tableViewer);
		evalMacroSection.setClient(table);

		// filter
		treeViewer.getControl().addMouseListener(new NodeMouseListener(treeViewer));
		// The NodeSelectionListener constructor also adds itself to the tree as a post-selection
		// listener, so it reacts to both normal and post-selection events.
		treeViewer.addSelectionChangedListener(new NodeSelectionListener(treeViewer, tableViewer));

		// section title
		treeViewer.addSelectionChangedListener(new SectionTitleListener(evalMacroSection));

		// export selected evaluation macros
		getSite().setSelectionProvider(new EvaluationMacroSelectionProvider(tableViewer));

		// react on evaluation results, state changes, and deleted test items
		eventService = Services.require(EventService.class);
		tessyEventListener = new TessyEventListener(treeViewer);
		// Only evaluation, deletion and state events on tree items reach the handler; batches are
		// passed to TessyEventListener as a whole.
		EventFilter filter = new EventFilterBuilder()
						.types(TessyEvent.EVALUATED, CommonEvent.DELETED, CommonEvent.STATE)
						.classes(TessyTreeItem.class)
						.build();
		eventService.addBatchListener(tessyEventListener, filter);

		// react on change of show-failed-only option
		PreferenceListener = new PreferenceListener(tableViewer);
		Services.require(PreferenceService.class).addListener(PreferenceListener);

		// initialize view for test object selection in document tree view
		testObjectSelectionListener = new TestObjectSelectionListener(treeViewer);
		// Listens to post-selection events of the document tree view only, with this view given
		// along with the listener.
		UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", testObjectSelectionListener, this);
	}

	/**
	 * Columns can be neither moved nor resized by the user, so their order stays as added and
	 * widths change only through pack calls.
	 */
	private TableViewerColumn createTableColumn(TableViewer viewer, ColumnLabelProvider labelProvider) {
		TableColumn column = new TableColumn(viewer.getTable(), SWT.NONE);
		column.setMoveable(false);
		column.setResizable(false);
		TableViewerColumn result = new TableViewerColumn(viewer, column);
		result.setLabelProvider(labelProvider);
		return result;
	}

	@Override
	public void setFocus() {
		// Focus goes to the filter tree, not the table.
		treeViewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// eventService is assigned only in createPartControl, so this unregistration relies on
		// that method having run first.
		eventService.removeBatchListener(tessyEventListener);
		Services.require(PreferenceService.class).removeListener(PreferenceListener);
		super.dispose();
	}

	/** Wrapper for an evaluation macro plus some information about the context in which it is executed. */
	private static class EvaluationMacro {

		private final TDBEvaluationMacro delegate;
		private final TestItem<?> testItem;
		/**
		 * Non-null only for a scenario test case macro in the TIMESTEP section whose step number
		 * was resolved in addTestItem; null for all other macros.
		 */
		private final TimeStep timeStep;
		/**
		 * Null when the delegate's function ID is not in the stub function map; such macros count
		 * as user code (epilog or C-code fragments) throughout the view.
		 */
		private final IDBFunction function;

		public EvaluationMacro(TDBEvaluationMacro delegate, TestItem<?> testItem, TimeStep timeStep, IDBFunction function) {
			this.delegate = delegate;
			this.testItem = testItem;
			this.timeStep = timeStep;
			this.function = function;
		}

		public TestItem<?> getTestItem() {
			return testItem;
		}

		public TimeStep getTimeStep() {
			return timeStep;
		}

		public IDBFunction getFunction() {
			return function;
		}

		public String getDescription() {
			return delegate.getDescription();
		}

		public TDBEvaluationMacro.Section getSection() {
			return delegate.getSection();
		}

		public String getActualValue() {
			return delegate.getActualValue();
		}

		public String getEvaluationMode() {
			// The evaluation mode is turned into text via its toString, and that text is what the
			// mode column shows.
			return delegate.getEvaluationMode().toString();
		}

		public String getExpectedValue() {
			return delegate.getExpectedValue();
		}

		public boolean isPassed() {
			return delegate.isPassed();
		}

		public TDBEvaluationMacro getDelegate() {
			return delegate;
		}

		@Override
		public String toString() {
			// Builds a multi-line text with one line per context field, printing "null" for
			// missing context and "passed" or "failed" for the result.
			StringBuilder sb = new StringBuilder();
			sb.append("[ Evaluation Macro\n");
			sb.append("    Test Item: ").append(testItem == null ? "null" : testItem.getClass().getSimpleName()).append('\n');
			sb.append("    Section: ").append(getSection() == null ? "null" : getSection().toString()).append('\n');
			sb.append("    Function: ").append(getFunction() == null ? "null" : getFunction().getDeclaration()).append('\n');
			sb.append("    Time Step: ").append(getTimeStep() == null ? "null" : getTimeStep().getName()).append('\n');
			sb.append("    Result: ").append(isPassed() ? "passed" : "failed").append(" ]").append('\n');
			return sb.toString();
		}

	}

	/**
	 *	The tree viewer works on instances of this class, which provide all data to be displayed in the views. It
	 *	maps the user interface structure (stub functions, test steps or scenarios, and epilogs/C-code fragments)
	 *	to the evaluation macros.
	 */
	protected static class EvaluationMacroInput {
		/**
		 * Every wrapper of the current test object in insertion order; this is the table content
		 * when no tree node is chosen. The wrapper class keeps identity equality, so each wrapper
		 * object is a distinct entry.
		 */
		private Set<EvaluationMacro> allMacros = new LinkedHashSet<EvaluationMacro>();
		/**
		 * Filled and emptied together with allMacros in addTestItem and removeTestItem; it backs
		 * the test item root node.
		 */
		private Set<EvaluationMacro> allTestItemMacros = new LinkedHashSet<EvaluationMacro>();
		/**
		 * The subset of macros that have a resolved stub function; it backs the stub function root
		 * node and its hasChildren test.
		 */
		private Set<EvaluationMacro> allStubfunctionMacros = new LinkedHashSet<EvaluationMacro>();
		/**
		 * Groups stub function macros per function in first-seen order; removeTestItem drops a
		 * function's key once its set becomes empty.
		 */
		private Map<IDBFunction,Set<EvaluationMacro>> stubfunctionMacros = new LinkedHashMap<IDBFunction, Set<EvaluationMacro>>();
		/**
		 * Per-item macro sets; a key means the item was already added, which addTestItem and
		 * removeTestItem both check. An executed item that yields no macros gets no key, so a
		 * later addTestItem call queries it again.
		 */
		private Map<TestItem<?>,Set<EvaluationMacro>> testItemMacros = new LinkedHashMap<TestItem<?>, Set<EvaluationMacro>>();
		/**
		 * Each keyed item's macros are split between this map (with function) and
		 * testItemUsercodeMacros (without), and the child nodes of a test item node depend on
		 * which of the two maps hold the item.
		 */
		private Map<TestItem<?>,Set<EvaluationMacro>> testItemStubfunctionMacros = new LinkedHashMap<TestItem<?>, Set<EvaluationMacro>>();
		private Map<TestItem<?>,Set<EvaluationMacro>> testItemUsercodeMacros = new LinkedHashMap<TestItem<?>, Set<EvaluationMacro>>();

		private final StubfunctionsRootNode stubfunctionsRoot;
		private final TestItemRootNode<?> testItemRoot;
		private final TestObject testObject;

		/**
		 * Maps function ID to function for the current test object; addTestItem uses it to decide
		 * whether a macro belongs to a stub function or to user code.
		 */
		private final Map<Integer,IDBFunction> functionMap = new HashMap<Integer, IDBFunction>();

		/**
		 * A null test object gives an empty input with null root nodes. Otherwise the test item
		 * root depends on the module's test type: COMPONENT gives scenario roots, and every other
		 * type gives test step roots.
		 */
		public EvaluationMacroInput(TestObject testObject) {
			this.testObject = testObject;

			if (testObject == null) {
				stubfunctionsRoot = null;
				testItemRoot = null;
				return;
			} else {
				stubfunctionsRoot = new StubfunctionsRootNode();
				if (testObject.getModule().getTestType() == TestType.COMPONENT) {
					testItemRoot = new ScenarioTestCaseRootNode();
				} else {
					testItemRoot = new TestStepRootNode();
				}
			}

			// stub functions provider required to resolve the IDBFunction by using its ID
			TDBStubCodeProvider stubCodeProvider = TDBFactory.createStubCodeProvider(
					testObject, TDBProvider.Representation.DISPLAY);
			// Without a stub code provider the function map stays empty, so every macro is then
			// filed as user code.
			List<IDBFunction> functions = stubCodeProvider == null ?
					new ArrayList<IDBFunction>(0) : stubCodeProvider.getFunctionList();
			for (IDBFunction function : functions) {
				functionMap.put(function.getId(), function);
			}

			List<TestItem<?>> testItems = new ArrayList<TestItem<?>>();

			// Test cases are expanded into their test steps, scenario test cases are taken as they
			// are, and any other item type is skipped.
			for (TestItem<?> testItem : testObject.getTestCaseList()) {
				if (testItem instanceof TestCase) {
					testItems.addAll(((TestCase) testItem).getTestStepList());
				} else if (testItem instanceof ScenarioTestCase) {
					testItems.add(testItem);
				}
			}

			// Each candidate goes through addTestItem, which again drops items that do not belong
			// or were not executed.
			for (TestItem<?> testItem : testItems) {
				addTestItem(testItem);
			}
		}

		public TestObject getTestObject() {
			return testObject;
		}

		/**
		 * Exactly two roots in a fixed order, stub functions first, or none at all for a null test
		 * object.
		 */
		public Object[] getRootElements() {
			if (testObject == null) {
				return new Object[0];
			}
			return new Object[] { stubfunctionsRoot, testItemRoot };
		}

		/**
		 * Returns a new array each call, so changing it does not change the input.
		 */
		public EvaluationMacro[] getEvaluationMacros() {
			return allMacros.toArray(new EvaluationMacro[allMacros.size()]);
		}

		public void addTestItem(TestItem<?> testItem) {
			// ignore test items from other test objects
			if (testItem.getTestObject() != testObject) {
				return;
			}

			// Presence as a key means macros for the item were already wrapped, so a second call
			// would only duplicate them.
			if (testItemMacros.containsKey(testItem)) {
				// do not add existing test items twice
				return;
			}

			// Items whose data state lacks EXECUTED have no results yet and are left out.
			if (!testItem.getTestDataState().contains(TestDataState.EXECUTED)) {
				return;
			}

			TDBEvaluationMacroProvider provider = null;
			// Only test steps and scenario test cases get a provider; for any other item type the
			// provider stays null and the method returns.
			if (testItem instanceof TestStep) {
				provider = TDBFactory.createEvalutionMacroProvider((TestStep) testItem);
			} else if (testItem instanceof ScenarioTestCase) {
				provider = TDBFactory.createEvaluationMacroProvider((ScenarioTestCase) testItem);
			}
			if (provider == null) {
				return;
			}

			// wrap each evaluation macro for the UI
			List<TDBEvaluationMacro> macros = provider.getEvalutionMacros();
			for (TDBEvaluationMacro delegate : macros) {
				// Yields null when the macro's function ID is not a known stub function, which
				// marks the macro as user code below.
				IDBFunction function = functionMap.get(delegate.getFunctionId());
				TimeStep timeStep = null;
				if (testItem instanceof ScenarioTestCase) {
					TDBEvaluationMacro.Section section = delegate.getSection();
					// Step number -1 selects the scenario's initial time step; any other number
					// indexes the external time step list. Example: number 2 with a list of five
					// elements gives element 2 if it is a TimeStep, while number 7 or a
					// non-TimeStep element leaves the time step null.
					if (section == TDBEvaluationMacro.Section.TIMESTEP) {
						ScenarioTestCase testCase = (ScenarioTestCase) testItem;
						Scenario scenario = ScenarioFactory.getInstance(testObject).getScenario(testCase);
						int number = delegate.getTimeStep();
						if (number == -1) {
							timeStep = scenario.getInitialTimeStep();
						} else {
							ArrayList<TimeStepElement> list = scenario.createExternalTimeStepList(true);
							if (number > -1 && number < list.size()) {
								TimeStepElement element = list.get(number);
								if (element instanceof TimeStep) {
									timeStep = (TimeStep) element;
								}
							}
						}
					}
				}
				EvaluationMacro macro = new EvaluationMacro(delegate, testItem, timeStep, function);
				allMacros.add(macro);
				allTestItemMacros.add(macro);

				// The local variable has the same name as the field, so the field is reached
				// through this.
				Set<EvaluationMacro> testItemMacros = this.testItemMacros.get(testItem);
				if (testItemMacros == null) {
					testItemMacros = new LinkedHashSet<EvaluationMacro>();
					this.testItemMacros.put(testItem, testItemMacros);
				}
				testItemMacros.add(macro);

				// Sorts each macro into exactly one of two groups: stub function (also grouped per
				// function) or the item's user code.
				if (function != null) {
					allStubfunctionMacros.add(macro);

					Set<EvaluationMacro> stubfunctionMacros = this.stubfunctionMacros.get(function);
					if (stubfunctionMacros == null) {
						stubfunctionMacros = new LinkedHashSet<EvaluationMacro>();
						this.stubfunctionMacros.put(function, stubfunctionMacros);
					}
					stubfunctionMacros.add(macro);

					Set<EvaluationMacro> testStepStubfunctionMacros = testItemStubfunctionMacros.get(testItem);
					if (testStepStubfunctionMacros == null) {
						testStepStubfunctionMacros = new LinkedHashSet<EvaluationMacro>();
						testItemStubfunctionMacros.put(testItem, testStepStubfunctionMacros);
					}
					testStepStubfunctionMacros.add(macro);
				} else {
					Set<EvaluationMacro> testItemUsercodeMacros = this.testItemUsercodeMacros.get(testItem);
					if (testItemUsercodeMacros == null) {
						testItemUsercodeMacros = new LinkedHashSet<EvaluationMacro>();
						this.testItemUsercodeMacros.put(testItem, testItemUsercodeMacros);
					}
					testItemUsercodeMacros.add(macro);
				}
			}
		}

		/**
		 * Undoes addTestItem for one item: first its macros are taken out of the flat sets, then
		 * out of the per-function sets, and finally the item's keys are removed, so a later
		 * addTestItem call can add the item again.
		 */
		public void removeTestItem(TestItem<?> testItem) {
			// ignore test items from other test objects
			if (testItem.getTestObject() != testObject) {
				return;
			}
			if (!testItemMacros.containsKey(testItem)) {
				// nothing to remove for unknown test items
				return;
			}
			Set<EvaluationMacro> macros = testItemMacros.get(testItem);

			// The three flat sets are handled alike through a raw array; removeAll compares by
			// identity since the wrappers keep default equality.
			for (Set<?> set : new Set[] { allMacros, allTestItemMacros, allStubfunctionMacros }) {
				set.removeAll(macros);
			}

			// Empty function keys are first collected and then removed after the loop, because
			// removing through keySet while iterating entrySet would throw a
			// ConcurrentModificationException. Dropping them keeps function nodes without macros
			// out of the stub function root.
			List<IDBFunction> keysToDelete = new ArrayList<IDBFunction>();
			for (Map.Entry<IDBFunction,Set<EvaluationMacro>> entry : stubfunctionMacros.entrySet()) {
				Set<EvaluationMacro> set = entry.getValue();
				set.removeAll(macros);
				if (set.isEmpty()) {
					keysToDelete.add(entry.getKey());
				}
			}
			stubfunctionMacros.keySet().removeAll(keysToDelete);

			// Removing the item key from all three per-item maps also removes its node and child
			// nodes from the tree on the next refresh.
			for (Map<?,?> map : new Map[] { testItemMacros, testItemStubfunctionMacros, testItemUsercodeMacros }) {
				map.remove(testItem);
			}

		}

		/**
		 * Inner classes of the input, so each node reads the enclosing input's maps at the moment
		 * it is asked. Nodes are built anew on every getChildren call and keep no copy of macros.
		 */
		public abstract class EvaluationMacroNode {
			public abstract EvaluationMacro[] getEvaluationMacros();
			public abstract String getLabel();
			/**
			 * No macros gives the plain icon; otherwise the PASSED decoration is used unless any
			 * macro failed. Example: three macros where the second fails gives FAILED, and the
			 * loop stops at the second one.
			 */
			public Image getImage() {
				Icon icon = getIcon();
				EvaluationMacro[] macros = getEvaluationMacros();
				if (macros.length == 0) {
					return icon.getImage();
				} else {
					Decorator decorator = Decorator.PASSED;
					for (EvaluationMacro macro : macros) {
						if (!macro.isPassed()) {
							decorator = Decorator.FAILED;
							break;
						}
					}
					return icon.getImage(decorator);
				}
			}
			protected abstract Icon getIcon();

			/**
			 * By default a node is a leaf with no parent; subclasses override these three methods
			 * to build the tree.
			 */
			public Object getParent() {
				return null;
			}
			public boolean hasChildren() {
				return false;
			}
			public Object[] getChildren() {
				return null;
			}

			/**
			 * Text for the table section's title bar, set by SectionTitleListener when this node
			 * is chosen.
			 */
			public abstract String getTitle();
		}

		public class StubfunctionsRootNode extends EvaluationMacroNode {
			@Override
			public EvaluationMacro[] getEvaluationMacros() {
				return allStubfunctionMacros.toArray(new EvaluationMacro[allStubfunctionMacros.size()]);
			}
			@Override
			public String getLabel() {
				return "Stub Functions";
			}
			@Override
			protected Icon getIcon() {
				return Icon.GEAR_OUT_BLUE;
			}
			@Override
			public boolean hasChildren() {
				// Depends only on whether any stub function macro exists, not on the function map
				// itself.
				return !allStubfunctionMacros.isEmpty();
			}
			@Override
			public Object[] getChildren() {
				Set<StubfunctionNode> children = new LinkedHashSet<StubfunctionNode>();
				// One child per function key in first-seen order; removeTestItem drops empty keys,
				// so each child has at least one macro.
				for (IDBFunction function : stubfunctionMacros.keySet()) {
					children.add(new StubfunctionNode(this, function));
				}
				return children.toArray();
			}
			@Override
			public String getTitle() {
				return "Stub Functions";
			}
		}

		public class StubfunctionNode extends EvaluationMacroNode {
			private final StubfunctionsRootNode parent;
			private final IDBFunction function;
			public StubfunctionNode(StubfunctionsRootNode parent, IDBFunction function) {
				this.parent = parent;
				this.function = function;
			}
			@Override
			public EvaluationMacro[] getEvaluationMacros() {
				// Reads the per-function set at call time, so a node shows the current macros of
				// its function.
				Set<EvaluationMacro> macros = stubfunctionMacros.get(function);
				return macros.toArray(new EvaluationMacro[macros.size()]);
			}
			@Override
			public String getLabel() {
				return function.getDeclaration();
			}
			@Override
			protected Icon getIcon() {
				return Icon.GEAR_OUT_BLUE;
			}
			@Override
			public Object getParent() {
				return parent;
			}
			public IDBFunction getFunction() {
				return function;
			}
			@Override
			public String getTitle() {
				// Example: declaration "int f(void)" gives "Function int f(void)".
				return String.format("Function %s", function.getDeclaration());
			}
		}

		public abstract class TestItemRootNode<T extends TestItem<?>> extends EvaluationMacroNode {
			@Override
			public EvaluationMacro[] getEvaluationMacros() {
				return allTestItemMacros.toArray(new EvaluationMacro[allTestItemMacros.size()]);
			}
			@Override
			public boolean hasChildren() {
				// True as soon as any macro exists; every macro is also a test item macro, so this
				// matches allTestItemMacros.
				return !allMacros.isEmpty();
			}
		}

		public class TestStepRootNode extends TestItemRootNode<TestStep> {
			@Override
			public String getLabel() {
				return "Test Steps";
			}
			@Override
			protected Icon getIcon() {
				return Icon.VARIABLES;
			}
			@Override
			public Object[] getChildren() {
				Set<TestStepNode> children = new LinkedHashSet<TestStepNode>();
				// One child per keyed test step in insertion order; scenario test case keys are
				// skipped.
				for (TestItem<?> testItem : testItemMacros.keySet()) {
					if (testItem instanceof TestStep) {
						children.add(new TestStepNode(this, (TestStep) testItem));
					}
				}
				return children.toArray();
			}

			@Override
			public String getTitle() {
				return "Test Steps";
			}
		}

		public class ScenarioTestCaseRootNode extends TestItemRootNode<ScenarioTestCase> {
			@Override
			public String getLabel() {
				return "Scenarios";
			}
			@Override
			protected Icon getIcon() {
				return Icon.VARIABLES_TIME;
			}
			@Override
			public Object[] getChildren() {
				Set<ScenarioTestCaseNode> children = new LinkedHashSet<ScenarioTestCaseNode>();
				// One child per keyed scenario test case in insertion order; test step keys are
				// skipped.
				for (TestItem<?> testItem : testItemMacros.keySet()) {
					if (testItem instanceof ScenarioTestCase) {
						children.add(new ScenarioTestCaseNode(this, (ScenarioTestCase) testItem));
					}
				}
				return children.toArray();
			}
			@Override
			public String getTitle() {
				return "Scenarios";
			}
		}

		public abstract class TestItemNode<T extends TestItem<?>> extends EvaluationMacroNode {
			private final TestItemRootNode<T> parent;
			protected final T element;

			public TestItemNode(TestItemRootNode<T> parent, T element) {
				this.parent = parent;
				this.element = element;
			}
			@Override
			public EvaluationMacro[] getEvaluationMacros() {
				Set<EvaluationMacro> macros = testItemMacros.get(element);
				return macros.toArray(new EvaluationMacro[macros.size()]);
			}
			@Override
			public Object getParent() {
				return parent;
			}
			@Override
			public boolean hasChildren() {
				// Always true: a keyed item has at least one macro, and each macro is in either
				// the user code or the stub function map, so the node has at least one child.
				return true;
			}
			public T getElement() {
				return element;
			}
		}

		public class TestStepNode extends TestItemNode<TestStep> {
			public TestStepNode(TestItemRootNode<TestStep> parent, TestStep element) {
				super(parent, element);
			}
			@Override
			public String getLabel() {
				// A null name yields no suffix and any other name gets a leading space. Example:
				// test case 3, step 2, name "init" gives "3.2 init"; a null name gives "3.2".
				String name = element.getName();
				if (name == null) {
					name = "";
				} else {
					name = new StringBuilder(" ").append(name).toString();
				}
				return String.format("%d.%d%s",
						element.getTestCaseNumber(), element.getTestStepNumber(), name);
			}
			@Override
			protected Icon getIcon() {
				return Icon.VARIABLE_YELLOW;
			}
			@Override
			public Object[] getChildren() {
				// At most two children, epilog first, then stub functions, each only if the item
				// has macros of that kind.
				List<EvaluationMacroNode> children = new ArrayList<EvaluationMacroNode>(2);
				if (testItemUsercodeMacros.containsKey(element)) {
					children.add(new EpilogNode(this));
				}
				if (testItemStubfunctionMacros.containsKey(element)) {
					children.add(new TestItemStubfunctionsNode(this));
				}
				return children.toArray();
			}
			@Override
			public String getTitle() {
				return String.format("Test Step %d.%d",
						element.getTestCaseNumber(), element.getTestStepNumber());
			}
		}

		public class ScenarioTestCaseNode extends TestItemNode<ScenarioTestCase> {
			public ScenarioTestCaseNode(TestItemRootNode<ScenarioTestCase> parent, ScenarioTestCase element) {
				super(parent, element);
			}
			@Override
			public String getLabel() {
				// Same name rule as for test steps. Example: test case 4 named "reset" gives "4
				// reset", and a null name gives "4".
				String name = element.getName();
				if (name == null) {
					name = "";
				} else {
					name = new StringBuilder(" ").append(name).toString();
				}
				return String.format("%d%s",
						element.getTestCaseNumber(), name);
			}
			@Override
			protected Icon getIcon() {
				return Icon.VARIABLE_TIME;
			}
			@Override
			public String getTitle() {
				return String.format("Scenario %d", element.getTestCaseNumber());
			}
			@Override
			public Object[] getChildren() {
				// At most two children, C-code fragments first, then stub functions, each only if
				// that kind of macro exists.
				List<EvaluationMacroNode> children = new ArrayList<EvaluationMacroNode>(2);
				if (testItemUsercodeMacros.containsKey(element)) {
					children.add(new CCodeFragmentNode(this));
				}
				if (testItemStubfunctionMacros.containsKey(element)) {
					children.add(new TestItemStubfunctionsNode(this));
				}
				return children.toArray();
			}
		}

		public abstract class TestItemUsercodeNode<T extends TestItem<?>> extends EvaluationMacroNode {
			protected final TestItemNode<T> parent;
			public TestItemUsercodeNode(TestItemNode<T> parent) {
				this.parent = parent;
			}
			@Override
			public EvaluationMacro[] getEvaluationMacros() {
				// Reads the parent item's macros without a stub function; the node is only created
				// when that key exists.
				Set<EvaluationMacro> macros = testItemUsercodeMacros.get(parent.getElement());
				return macros.toArray(new EvaluationMacro[macros.size()]);
			}
			@Override
			public Object getParent() {
				return parent;
			}
		}

		public class EpilogNode extends TestItemUsercodeNode<TestStep> {
			public EpilogNode(TestItemNode<TestStep> parent) {
				super(parent);
			}
			@Override
			public String getLabel() {
				return "Epilog";
			}
			@Override
			protected Icon getIcon() {
				return Icon.BUTTON_C_BLUE;
			}
			@Override
			public String getTitle() {
				// Example: test case 3, step 2 gives "Test Step 3.2, Epilog".
				TestStep testStep = parent.getElement();
				return String.format("Test Step %d.%d, Epilog",
						testStep.getTestCaseNumber(), testStep.getTestStepNumber());
			}
		}

		public class CCodeFragmentNode extends TestItemUsercodeNode<ScenarioTestCase> {
			public CCodeFragmentNode(TestItemNode<ScenarioTestCase> parent) {
				super(parent);
			}
			@Override
			public String getLabel() {
				return "C-Code Fragments";
			}
			@Override
			protected Icon getIcon() {
				return Icon.BUTTON_C_RED;
			}
			@Override
			public String getTitle() {
				ScenarioTestCase testCase = parent.getElement();
				return String.format("Scenario %d, C-Code Fragments", testCase.getTestCaseNumber());
			}
		}

		public class TestItemStubfunctionsNode extends EvaluationMacroNode {
			private final TestItemNode<?> parent;
			public TestItemStubfunctionsNode(TestItemNode<?> parent) {
				this.parent = parent;
			}
			@Override
			public EvaluationMacro[] getEvaluationMacros() {
				// The same class serves both test steps and scenario test cases; it reads the
				// parent item's stub function macros at call time.
				Set<EvaluationMacro> macros = testItemStubfunctionMacros.get(parent.getElement());
				return macros.toArray(new EvaluationMacro[macros.size()]);
			}
			@Override
			public String getLabel() {
				return "Stub Functions";
			}
			@Override
			protected Icon getIcon() {
				return Icon.GEAR_OUT_BLUE;
			}
			@Override
			public Object getParent() {
				return parent;
			}
			@Override
			public String getTitle() {
				// The title depends on the parent item's type, for example "Test Step 3.2, Stub
				// Functions" or "Scenario 4, Stub Functions"; any other type gives an empty title.
				TestItem<?> testItem = parent.getElement();
				if (testItem instanceof TestStep) {
					TestStep testStep = (TestStep) testItem;
					return String.format("Test Step %d.%d, Stub Functions",
							testStep.getTestCaseNumber(), testStep.getTestStepNumber());
				} else if (testItem instanceof ScenarioTestCase) {
					return String.format("Scenario %d, Stub Functions",
							((ScenarioTestCase) testItem).getTestCaseNumber());
				}
				return "";
			}
		}

	}

	/** The filter tree's content provider. */
	private static class NodeContentProvider implements ITreeContentProvider {
		@Override
		public void dispose() {
			// empty
		}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// empty
		}
		@Override
		public Object[] getElements(Object inputElement) {
			// Only an EvaluationMacroInput yields root elements; any other input yields null.
			if (inputElement instanceof EvaluationMacroInput) {
				return ((EvaluationMacroInput) inputElement).getRootElements();
			}
			return null;
		}
		@Override
		public Object[] getChildren(Object parentElement) {
			// Tree structure comes wholly from the node methods; non-node elements have no
			// children and no parent.
			if (parentElement instanceof EvaluationMacroInput.EvaluationMacroNode) {
				return ((EvaluationMacroInput.EvaluationMacroNode) parentElement).getChildren();
			}
			return null;
		}
		@Override
		public Object getParent(Object element) {
			if (element instanceof EvaluationMacroInput.EvaluationMacroNode) {
				return ((EvaluationMacroInput.EvaluationMacroNode) element).getParent();
			}
			return null;
		}
		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof EvaluationMacroInput.EvaluationMacroNode) {
				return ((EvaluationMacroInput.EvaluationMacroNode) element).hasChildren();
			}
			return false;
		}
	}

	/** The filter tree's label provider. */
	private static class NodeLabelProvider extends LabelProvider {
		/**
		 * Text and image both come from the node; for non-node elements the provider returns null.
		 */
		public String getText(Object element) {
			if (element instanceof EvaluationMacroInput.EvaluationMacroNode) {
				return ((EvaluationMacroInput.EvaluationMacroNode) element).getLabel();
			}
			return null;
		}
		@Override
		public Image getImage(Object element) {
			if (element instanceof EvaluationMacroInput.EvaluationMacroNode) {
				return ((EvaluationMacroInput.EvaluationMacroNode) element).getImage();
			}
			return null;
		}
	}

	/** Base label provider that highlights failed evaluation macros. */
	private static class EvaluationMacroLabelProvider extends ColumnLabelProvider {
		@Override
		public Color getForeground(Object element) {
			// Failed macros are shown in dark red in every column that extends this class.
			if (element instanceof EvaluationMacro && !((EvaluationMacro) element).isPassed()) {
				return ColorDescriptor.DARK_RED.getColor();
			}
			return null;
		}
		@Override
		public Font getFont(Object element) {
			// Failed macros also get the bold form of the default font, so they stand out even
			// without colour.
			if (element instanceof EvaluationMacro && !((EvaluationMacro) element).isPassed()) {
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			}
			return null;
		}
	}

	/** Provides the table view's test item column. */
	private static class TestItemColumnLabelProvider extends EvaluationMacroLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof EvaluationMacro) {
				TestItem<?> testItem = ((EvaluationMacro) element).getTestItem();
				if (testItem instanceof TestStep) {
					TestStep testStep = (TestStep) testItem;
					// Example: test case 3, step 2 gives " 3.2  "; the spaces add room around the
					// number when the column is packed.
					return String.format(" %d.%d  ",
							testStep.getTestCaseNumber(), testStep.getTestStepNumber());
				} else if (testItem instanceof ScenarioTestCase) {
					return String.format(" %d  ", ((ScenarioTestCase) testItem).getTestCaseNumber());
				}

			}
			return null;
		}
		@Override
		public Image getImage(Object element) {
			if (element instanceof EvaluationMacro) {
				TestItem<?> testItem = ((EvaluationMacro) element).getTestItem();
				if (testItem instanceof TestStep) {
					return Icon.VARIABLE_YELLOW.getImage();
				} else if (testItem instanceof ScenarioTestCase) {
					return Icon.VARIABLE_TIME.getImage();
				}
			}
			return null;
		}
		@Override
		public String getToolTipText(Object element) {
			if (element instanceof EvaluationMacro) {
				TestItem<?> testItem = ((EvaluationMacro) element).getTestItem();
				// Only a non-empty item name gives a tooltip; otherwise the cell has none.
				String name = testItem.getName();
				if (name != null && !name.isEmpty()) {
					return name;
				}
			}
			return null;
		}
	}

	/** Provides the table view's "Section" column. */
	private static class SectionColumnLabelProvider extends EvaluationMacroLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof EvaluationMacro) {
				TimeStep timeStep = ((EvaluationMacro) element).getTimeStep();
				// Text appears only for macros with a resolved time step; all other rows show just
				// the icon.
				if (timeStep != null) {
					return timeStep.getName();
				}
			}
			return null;
		}
		@Override
		public Image getImage(Object element) {
			if (element instanceof EvaluationMacro) {
				IDBFunction function = ((EvaluationMacro) element).getFunction();
				// The icon tells stub function macros from test step epilog code and scenario
				// C-code fragments, in line with the tree's icons.
				if (function != null) {
					return Icon.GEAR_OUT_BLUE.getImage();
				} else {
					TestItem<?> testItem = ((EvaluationMacro) element).getTestItem();
					if (testItem instanceof TestStep) {
						return Icon.BUTTON_C_BLUE.getImage();
					} else if (testItem instanceof ScenarioTestCase) {
						return Icon.BUTTON_C_RED.getImage();
					}
				}
			}
			return null;
		}
		@Override
		public String getToolTipText(Object element) {
			if (element instanceof EvaluationMacro) {
				IDBFunction function = ((EvaluationMacro) element).getFunction();
				// The tooltip gives the function declaration, or names the kind of user code when
				// the macro has no stub function.
				if (function != null) {
					return function.getDeclaration();
				} else {
					TestItem<?> testItem = ((EvaluationMacro) element).getTestItem();
					if (testItem instanceof TestStep) {
						return "Epilog";
					} else if (testItem instanceof ScenarioTestCase) {
						return "C-Code Fragments";
					}
				}
			}
			return null;
		}
	}

	/** Provides the table view's "Description" column. */
	private static class DescriptionColumnLabelProvider extends EvaluationMacroLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof EvaluationMacro) {
				return ((EvaluationMacro) element).getDescription();
			}
			return null;
		}
	}

	/** Provides the table view's "Actual Value" column. */
	private static class ActualValueColumnLabelProvider extends EvaluationMacroLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof EvaluationMacro) {
				return ((EvaluationMacro) element).getActualValue();
			}
			return null;
		}
	}

	/** Provides the table view's "Evaluation Mode" column. */
	private static class EvaluationModeColumnLabelProvider extends EvaluationMacroLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof EvaluationMacro) {
				return ((EvaluationMacro) element).getEvaluationMode();
			}
			return null;
		}
	}

	/** Provides the table view's "Expected Value" column. */
	private static class ExpectedValueColumnLabelProvider extends EvaluationMacroLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof EvaluationMacro) {
				return ((EvaluationMacro) element).getExpectedValue();
			}
			return null;
		}
	}

	/** Provides the table view's "Result" column. */
	private static class ResultColumnLabelProvider extends EvaluationMacroLabelProvider {
		@Override
		public String getText(Object element) {
			// The result column has no text; passed or failed is shown only by the icon.
			return null;
		}
		@Override
		public Image getImage(Object element) {
			if (element instanceof EvaluationMacro ) {
				Icon icon = ((EvaluationMacro) element).isPassed() ? Icon.PASSED : Icon.FAILED;
				return icon.getImage();
			}
			return null;
		}
	}

	/**
	 * Mouse listener for the filter tree; deselects the current tree selection when the user clicks on parts of the
	 * tree that do not contain an item.
	 */
	private static class NodeMouseListener extends MouseAdapter {
		private final TreeViewer viewer;
		public NodeMouseListener(TreeViewer viewer) {
			this.viewer = viewer;
		}
		public void mouseDown(MouseEvent e) {
			// Tree.getItem returns null when no item lies at the click point, so only clicks on
			// empty space clear the selection.
			TreeItem item = viewer.getTree().getItem(new Point(e.x, e.y));
			if (item == null) {
				viewer.setSelection(StructuredSelection.EMPTY);
			}
		}
	}

	/** Selection listener that updates the table when the selection of the tree view changes. */
	private static class NodeSelectionListener implements ISelectionChangedListener {
		private final StructuredViewer sourceViewer;
		private final StructuredViewer targetViewer;
		public NodeSelectionListener(StructuredViewer source, StructuredViewer target) {
			this.sourceViewer = source;
			this.targetViewer = target;
			source.addPostSelectionChangedListener(this);
		}
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// Works from the source viewer's current input and selection rather than the event's,
			// so the table always matches the tree as it now stands.
			Object input = sourceViewer.getInput();
			if (!(input instanceof EvaluationMacroInput)) {
				return;
			}
			EvaluationMacroInput evaluationMacroInput = (EvaluationMacroInput) input;
			EvaluationMacroInput.EvaluationMacroNode node = UI.getSelectedElement(
					sourceViewer.getSelection(), EvaluationMacroInput.EvaluationMacroNode.class);
			// With no chosen node, the table shows every macro of the input.
			EvaluationMacro[] macros = node == null ?
					evaluationMacroInput.getEvaluationMacros() : node.getEvaluationMacros();
			targetViewer.setInput(macros);
			if (targetViewer instanceof TableViewer) {
				Table table = ((TableViewer) targetViewer).getTable();
				// Columns are packed after each new input, since the user cannot resize them.
				for (TableColumn column : table.getColumns()) {
					column.pack();
				}
			}
		}
	}

	/** Updates the section title when the selection of the tree view changes. */
	private static class SectionTitleListener implements ISelectionChangedListener {
		private final Section section;
		public SectionTitleListener(Section section) {
			this.section = section;
			setDefaultTitle();
		}
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// A null node, meaning an empty or non-node selection, sets the title back to "All".
			EvaluationMacroInput.EvaluationMacroNode node = UI.getSelectedElement(
					event.getSelection(), EvaluationMacroInput.EvaluationMacroNode.class);
			setTitle(node);
		}
		private void setDefaultTitle() {
			section.setText("All");
		}
		private void setTitle(EvaluationMacroInput.EvaluationMacroNode node) {
			if (node == null) {
				setDefaultTitle();
			} else {
				section.setText(node.getTitle());
			}
		}
	}

	/** Initializes the view with the test object that is currently selected in the document tree view. */
	private static class TestObjectSelectionListener implements ISelectionListener {

		private final StructuredViewer viewer;
		/**
		 * The test object last shown; it starts as null.
		 */
		private TestObject testObject;

		public TestObjectSelectionListener(StructuredViewer viewer) {
			this.viewer = viewer;
		}
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			TestObject testObject = UI.getSelectedElement(selection, TestObject.class);
			// Identity check: picking the same object again does nothing, and a first selection
			// without a test object leaves the viewer without input.
			if (testObject == this.testObject) {
				return;
			}
			this.testObject = testObject;
			// A new input for a null test object gives an empty tree. Clearing the selection
			// afterwards sends the table back to all macros and the title back to "All".
			viewer.setInput(new EvaluationMacroInput(testObject));
			viewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	/**
	 * TESSY event listener that rebuilds the view when the test object was evaluated or is no longer evaluated, and
	 * removes deleted test steps and scenario test cases.
	 */
	private static class TessyEventListener extends EventHandler {
		private final StructuredViewer viewer;

		public TessyEventListener(StructuredViewer viewer) {
			this.viewer = viewer;
		}
		@Override
		public void handleInUIThread(EventBatch batch) {
			// Nothing happens until the viewer holds an input for a real test object.
			Object input = viewer.getInput();
			if (!(input instanceof EvaluationMacroInput)) {
				return;
			}
			EvaluationMacroInput evaluationMacroInput = (EvaluationMacroInput) input;
			TestObject testObject = evaluationMacroInput.getTestObject();
			if (testObject == null) {
				return;
			}
			// Checked in priority order. A state change that leaves the object no longer evaluated
			// rebuilds the input. Otherwise an evaluation event rebuilds it. Otherwise only
			// deleted items are handled. A rebuild also covers deletions in the same batch.
			if (batch.hasEvents(testObject, CommonEvent.STATE) &&
					!testObject.getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED)) {
				// test object is no longer evaluated
				viewer.setInput(new EvaluationMacroInput(testObject));
				viewer.setSelection(StructuredSelection.EMPTY);
			} else if (batch.hasEvents(testObject, TessyEvent.EVALUATED)) {
				// test object evaluated
				viewer.setInput(new EvaluationMacroInput(testObject));
				viewer.setSelection(StructuredSelection.EMPTY);
			} else {
				boolean refresh = false;
				for (TessyTreeItem item : batch.getObjects(TessyTreeItem.class, CommonEvent.DELETED)) {
					// Only deleted test steps and scenario test cases of the shown object are
					// removed; removeTestItem ignores items it never added.
					if (item instanceof TestStep || item instanceof ScenarioTestCase) {
						TestItem<?> testItem = (TestItem<?>) item;
						if (testItem.getTestObject() == testObject) {
							evaluationMacroInput.removeTestItem(testItem);
							refresh = true;
						}
					}
				}
				if (refresh) {
					viewer.refresh();
					// Setting the current selection again triggers the tree selection listeners,
					// so the table and title reflect the pruned input.
					viewer.setSelection(viewer.getSelection());
				}
			}
		}
	}

	/**
	 * Selection provider that provides the evaluation macros selected in the table to other UI elements.
	 */
	private static class EvaluationMacroSelectionProvider implements ISelectionProvider, ISelectionChangedListener {
		private final StructuredViewer viewer;
		/**
		 * A HashSet, so a listener added twice is called once, in no set order.
		 */
		private final Set<ISelectionChangedListener> listeners = new HashSet<ISelectionChangedListener>();

		public EvaluationMacroSelectionProvider(StructuredViewer viewer) {
			this.viewer = viewer;
			viewer.addSelectionChangedListener(this);
		}
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// Listeners get a new event whose source is this provider; each call is wrapped so one
			// failing listener does not stop the others.
			ISelection selection = doGetSelection(event.getSelection());
			SelectionChangedEvent delegateEvent =
					new SelectionChangedEvent(this, selection);
			for (ISelectionChangedListener listener : listeners) {
				try {
					listener.selectionChanged(delegateEvent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			if (listener != null) {
				listeners.add(listener);
			}
		}
		@Override
		public ISelection getSelection() {
			return doGetSelection(viewer.getSelection());
		}
		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}
		/**
		 * Selection cannot be set from outside; calls are ignored.
		 */
		@Override
		public void setSelection(ISelection selection) {
			// set not required
		}
		private ISelection doGetSelection(ISelection selection) {
			// Wrappers are turned into their TDBEvaluationMacro delegates, in selection order.
			List<EvaluationMacro> macros = UI.getSelectedElements(selection, EvaluationMacro.class);
			List<TDBEvaluationMacro> elements = new ArrayList<TDBEvaluationMacro>(macros.size());
			for (EvaluationMacro macro : macros) {
				elements.add(macro.getDelegate());
			}
			return new StructuredSelection(elements);
		}
	}

	/** Applies the "Show Failed Only" preference to the table. */
	private static class PreferenceListener extends PreferenceAdapter {
		private final StructuredViewer viewer;
		private final ViewerFilter filter;
		public PreferenceListener(StructuredViewer viewer) {
			this.viewer = viewer;
			filter = new EvaluationMacroFilter();
			applyPreferences(Services.require(PreferenceService.class));
		}
		@Override
		public void valueChanged(PreferenceService service, String key, String oldValue, String newValue) {
			// Changes of any other key are ignored.
			if (key.equals(SHOW_FAILED_ONLY)) {
				applyPreferences(service);
			}
		}
		private void applyPreferences(PreferenceService preferences) {
			// The same filter instance is reused; an empty array removes all filters so every
			// macro is shown again.
			if (preferences.getBoolean(SHOW_FAILED_ONLY)) {
				viewer.setFilters(new ViewerFilter[] { filter });
			} else {
				viewer.setFilters(new ViewerFilter[] {});
			}
		}
	}

	/** Viewer filter that only shows failed evaluation macros. */
	private static class EvaluationMacroFilter extends ViewerFilter {
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof EvaluationMacro) {
				// Only failed macros pass; any other element type is hidden.
				return !((EvaluationMacro) element).isPassed();
			}
			return false;
		}
	}

	/** Toolbar placeholder. */
	private static class NullAction extends Action {
		public NullAction() {
			setImageDescriptor(Icon.EMPTY.getImageDescriptor());
			setDisabledImageDescriptor(Icon.EMPTY.getImageDescriptor());
		}
		@Override
		public boolean isEnabled() {
			return false;
		}
	}

	/** Toolbar toggle button that enables and disables the "Show Failed Only" preference. */
	private static class ShowFailedOnlyAction extends Action {

		/**
		 * The action only writes the preference; the table filter follows through
		 * PreferenceListener.
		 */
		private final PreferenceService preferences = Services.require(PreferenceService.class);

		public ShowFailedOnlyAction() {
			setToolTipText("Show Failed Only");
			setImageDescriptor(Icon.VARIABLE_SELECT_FAILED.getImageDescriptor());
			setDisabledImageDescriptor(Icon.VARIABLE_SELECT_FAILED_DISABLED.getImageDescriptor());
			// The checked state is read once, when the action is created.
			setChecked(preferences.getBoolean(SHOW_FAILED_ONLY));
		}
		@Override
		public void run() {
			// The new value is the negation of the stored preference, not of the button's checked
			// state.
			preferences.setValue(SHOW_FAILED_ONLY, !preferences.getBoolean(SHOW_FAILED_ONLY));
		}
		@Override
		public int getStyle() {
			// Reporting AS_CHECK_BOX makes the toolbar show this action as a toggle button.
			return IAction.AS_CHECK_BOX;
		}
	}

}
