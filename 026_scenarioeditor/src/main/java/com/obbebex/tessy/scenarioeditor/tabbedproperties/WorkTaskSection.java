/*
 * Lists the current scenario's work tasks in a single-column table and lets the user reorder them
 * by dragging within that table. refresh takes the list from the scenario controller and makes it
 * the viewer input; a drop then removes and reinserts a task in that same list before refreshing
 * the viewer. The drag and drop listeners share the dragged table item through a one-element array
 * that is set on drag start and cleared when the drag finishes. The section subscribes to
 * controller changes only while it is shown.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.views.ScenarioControllerListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * 
 * Property Sheet Section which lists the work tasks of the current scenario.
 * The work tasks can be reordered and dragged by drag and drop.
 * 
 */

@SuppressWarnings("rawtypes")
public class WorkTaskSection extends DefaultTextPropertySection implements ScenarioControllerListener {

	/**
	 * Maps each section title to its Section; createSection2 fills it.
	 */
	private Map<String, Section> sections;
	private ScrolledForm composite;

	private TableViewer viewer;
	private List<Function> worktasks = null;
	/**
	 * Created once for each instance and shared by every table row; dispose releases it.
	 */
	private Image GEAR_WORK_TASK_IMG = PluginImages.getImageDescriptorMap("workingTask").get("obj16").createImage();
	private Section section;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		// create a composite to hold a Form
		composite = getWidgetFactory().createScrolledForm(parent);
		// Must exist before createSection2 runs, which stores into it.
		sections = new HashMap<String, Section>();

		parent.setLayout(new FillLayout());

		Composite body = composite.getBody();

		body.setLayout(new FillLayout());

		Composite worktaskSection = createSection2(body, "Work Task");
		worktaskSection.setLayout(new FormLayout());
		// createSection2 returns the client composite, so its parent is the Section that receives
		// the title font.
		section = (Section) worktaskSection.getParent();
		setTitleFontSize(section);
		createTable(worktaskSection);
		createDragSupport();
		composite.reflow(true);
	}

	@Override
	public void aboutToBeShown() {
		ScenarioEditorController.getInstance().addScenarioChangeListener(this);
	}

	@Override
	public void aboutToBeHidden() {
		ScenarioEditorController.getInstance().removeScenarioChangeListener(this);
	}

	/**
	 * Creating a section.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param title
	 *            the section title
	 */
	private Composite createSection2(Composite parent, String title) {
		Section section = getWidgetFactory().createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		Composite sectionClient = getWidgetFactory().createComposite(section);
		sections.put(title, section);
		section.setClient(sectionClient);
		section.setText(title);
		return sectionClient;
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// The base input handling expects a structured selection; refresh then reloads the task
		// list.
		Assert.isTrue(selection instanceof IStructuredSelection);
		refresh();
	}

	private void createTable(Composite composite) {
		viewer = new TableViewer(composite, 8487684);
		FormData layout = new FormData();
		layout.top = new FormAttachment(0, 8);
		layout.left = new FormAttachment(0, 5);
		layout.right = new FormAttachment(100, -5);
		viewer.getTable().setLayoutData(layout);		

		viewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
				// currently not used
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// currently not used
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// With no task list the viewer gets null and shows no rows.
				if (inputElement != null) {
					return ((List) inputElement).toArray();
				} else {
					return null;
				}
			}
		});

		viewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				// Only Function elements get a name; each row uses the same gear image.
				if (element instanceof Function) {
					return ((Function) element).getName();
				}
				return null;
			}

			@Override
		    public Image getImage(Object element) {
		       return GEAR_WORK_TASK_IMG;
		    }    
		});

		viewer.setInput(worktasks);
	}

	private void createDragSupport() {

		// Initialization of UI elements (Drag&Drop borders)
		DragSource dragSource = new DragSource(viewer.getControl(), DND.DROP_MOVE);
		dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		// A one-element array lets the anonymous listeners share and reset the dragged item.
		final TableItem[] dragSourceItem = new TableItem[1];

		dragSource.addDragListener(new DragSourceAdapter() {

			public void dragStart(DragSourceEvent event) {
				TableItem[] selection = viewer.getTable().getSelection();
				// With an empty selection doit is left unchanged; otherwise only a Function row
				// can be dragged, and it is remembered for the drop.
				if (selection != null && selection.length > 0) {
					if (selection.length > 0 && selection[0].getData() instanceof Function) {
						event.doit = true;
						dragSourceItem[0] = selection[0];
					} else {
						event.doit = false;
					}
				}
			}

			public void dragSetData(DragSourceEvent event) {
				System.out.println("dragSetData()");
				if (dragSourceItem[0] != null) {
					Object data = dragSourceItem[0].getData();
					String toTransfer = "";
					if (data instanceof Function) {
						Function function = (Function) dragSourceItem[0].getData();
						// The transfer text is "WT_" followed by the id, so a task with id 42 is
						// sent as "WT_42".
						toTransfer =new StringBuilder("WT_").append(Long.toString(function.getId())).toString();
					}
					event.data = toTransfer;
				}
			}

			public void dragFinished(DragSourceEvent event) {
				dragSourceItem[0] = null;
			}// dragFinished()
		});

		DropTarget dropTarget = new DropTarget(viewer.getControl(), DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });

		dropTarget.addDropListener(new DropTargetAdapter() {

			@Override
			public void dragOver(DropTargetEvent event) {
				event.detail = DND.DROP_MOVE;
				event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_INSERT_AFTER
						| DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
				// A move is offered only while a drag started in this table is in progress; drags
				// from elsewhere get no drop and no feedback.
				if (dragSourceItem[0] instanceof TableItem) {

				} else {
					event.detail = DND.DROP_NONE;
					event.feedback = DND.FEEDBACK_NONE;
				}
			}

			// check if drop item was moved over a table item or an empty area
			// parameter event: the drop target event
			@Override
			public void drop(DropTargetEvent event) {
				if (event.item instanceof TableItem) {
					TableItem tableItem= ((TableItem)event.item);
					Function sourceFunc = (Function) dragSourceItem[0].getData();
					// dropping an item onto itself leaves the order unchanged
					if (tableItem.getData() instanceof Function && tableItem.getData() != sourceFunc){
						worktasks.remove(sourceFunc);
						int index=worktasks.indexOf(tableItem.getData());
						worktasks.add(index,sourceFunc);
						viewer.refresh();
					}
				} else {
					// check if the drop item is allowed
					TableItem item_ = dragSourceItem[0];
					// A drop outside any row moves the dragged task to the end of the list.
					if ((item_ != null) && item_.getData() instanceof Function) {
						Function sourceFunc = (Function) dragSourceItem[0].getData();
						worktasks.remove(sourceFunc);
						worktasks.add(sourceFunc);
						viewer.refresh();
					}
					
				}
			}

			@Override
			public void dragLeave(final DropTargetEvent event) {
				// nothing to do here
			}

			@Override
			public void dropAccept(final DropTargetEvent event) {
				// we could check if the drop is allowed here
			}
		});

	}

	@Override
	public void refresh() {
		// The list is kept so the drop handler can reorder it in place.
		worktasks = ScenarioEditorController.getInstance().getWorkTaskList();
		viewer.setInput(worktasks);

	}

	@Override
	protected void updateData() {

	}

	@Override
	public void saveRequested() {

	}

	@Override
	public void dispose() {
		super.dispose();
		// Releases the image created for this instance, then the form and section.
		GEAR_WORK_TASK_IMG.dispose();
		
		if (composite != null) {
			composite.dispose();
		}
		if (section != null){
			section.dispose();
		}
	}

}
