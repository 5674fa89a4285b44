/*
 * A TreeViewer that shows the children of a project and their descendants, with one column per
 * DocumentTreeViewerLabelProvider.Column. The constructor creates the columns, sets the content
 * provider, and registers ModelListener with the EventService. The listener is removed again when
 * the tree widget is disposed. Every matching batch of model events refreshes the whole tree.
 */
package com.obbebex.tessy.views.documenttree.viewer;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.event.api.EventFilter;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.EventHandler;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * The tree of the test project: its documents, folders, modules, test objects and test runs, with
 * the name column (and the id and state columns when the property
 * com.obbebex.tessy.show_states_colum is true). It refreshes itself when the model reports
 * created, deleted, renamed or changed objects.
 */
public class DocumentTreeViewer extends TreeViewer {

	/**
	 * Read once when the class loads; Boolean.parseBoolean gives true only for "true" in any case,
	 * so an unset or any other value hides the extra columns.
	 */
	private static final boolean SHOW_COLUMNS = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.show_states_colum", "false"));

	/**
	 * A single instance is kept so that the object removed on dispose is the same one that was
	 * added.
	 */
	private final EventHandler fModelListener = new ModelListener();

	public DocumentTreeViewer(Composite parent, int style) {
		// Both scroll bars are always added to the style the caller passes.
		super(parent, style | SWT.H_SCROLL | SWT.V_SCROLL);
		getTree().setHeaderVisible(SHOW_COLUMNS);
		// The name column is always created first.
		createColumn(DocumentTreeViewerLabelProvider.Column.NAME, "Name", 300);
		if (SHOW_COLUMNS) {
			// The other columns follow in declaration order, each titled with its constant name
			// and 100 pixels wide.
			for (DocumentTreeViewerLabelProvider.Column column : DocumentTreeViewerLabelProvider.Column.values()) {
				if (column != DocumentTreeViewerLabelProvider.Column.NAME) {
					createColumn(column, column.name(), 100);
				}
			}
		}
		setContentProvider(new ContentProvider());
		ColumnViewerToolTipSupport.enableFor(this);

		final EventService eventService = Services.require(EventService.class);
		eventService.addBatchListener(fModelListener);
		// Without this removal, the event service would keep calling a listener whose tree is
		// already disposed.
		getTree().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				eventService.removeBatchListener(fModelListener);
			}
		});
	}

	/** The project shown, or null before one is loaded. */
	public Project getProject() {
		Object input = getInput();
		return input instanceof Project ? (Project) input : null;
	}

	private void createColumn(DocumentTreeViewerLabelProvider.Column column, String title, int width) {
		TreeViewerColumn viewerColumn = new TreeViewerColumn(this, SWT.LEFT);
		viewerColumn.getColumn().setText(title);
		viewerColumn.getColumn().setWidth(width);
		viewerColumn.setLabelProvider(new DocumentTreeViewerLabelProvider(column));
	}

	/** Children are the tree items' own children; the input's children are the documents. */
	private static class ContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			// The input's children become the top rows, so the input itself is not shown; an input
			// that is not a TessyTreeItem gives an empty tree.
			return getChildren(inputElement);
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof TessyTreeItem) {
				// A new array is built from the item's children on every call.
				return ((TessyTreeItem) parentElement).getChilds().toArray();
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof TessyTreeItem ? ((TessyTreeItem) element).getParent() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Answers through hasChilds, without building the children array.
			return element instanceof TessyTreeItem && ((TessyTreeItem) element).hasChilds();
		}

		@Override
		public void dispose() {
		}

		/**
		 * The provider keeps no state, so there is nothing to release or reset when the input
		 * changes.
		 */
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private class ModelListener extends EventHandler {

		@Override
		protected EventFilter createEventFilter(EventFilterBuilder builder) {
			// Only events on TessyTreeItem classes with one of these seven types reach
			// handleInUIThread.
			return builder.classes(new Class<?>[] { TessyTreeItem.class })
					.types(new EventType[] { CommonEvent.CREATED, CommonEvent.DELETED, CommonEvent.STRUCTURE,
							CommonEvent.PROPERTY, CommonEvent.STATE, TessyEvent.LOCK, TessyEvent.EVALUATED })
					.build();
		}

		@Override
		protected void handleInUIThread(EventBatch batch) {
			// A batch can arrive after the tree is disposed or before any input is set, so both
			// cases are skipped; otherwise the whole tree is refreshed, not just the items in the
			// batch.
			if (!getTree().isDisposed() && getInput() != null) {
				refresh();
			}
		}
	}
}
