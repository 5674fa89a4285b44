package com.obbebex.tessy.views.documenttree.memento;

import com.obbebex.ite.ui.views.memento.TreePath;
import com.obbebex.ite.ui.views.memento.TreeViewerMemento;
import com.obbebex.ite.ui.views.memento.TreeViewerState;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Keeps the expanded and selected items of the test project tree per project, across project
 * changes and (through the view memento) across sessions.
 */
public class TestProjectMemento extends TreeViewerMemento {

	@Override
	protected Object readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The stored state is read back as written, without conversion.
		return in.readObject();
	}

	@Override
	protected TreeViewerState createTreeViewerState() {
		return new TestProjectViewerState();
	}

	/** Inputs other than a project get a null id. */
	@Override
	protected String getId(Object input) {
		// A null id means no state is kept for that input.
		if (!(input instanceof Project)) {
			return null;
		}
		// Keyed by the project's id, so each project keeps its own state.
		return Long.toString(((Project) input).getId());
	}

	private static class TestProjectViewerState extends TreeViewerState {

		/**
		 * A fixed serialVersionUID keeps stored states readable when the class changes.
		 */
		private static final long serialVersionUID = 1L;

		/** Without a stored state, the documents are opened one level. */
		@Override
		protected int getAutoExpandLevel() {
			return 2;
		}

		@Override
		protected TreePath createTreePath() {
			return new TestProjectTreePath();
		}
	}

	/** Items are known by type and id, e.g. "ModuleProxy/12". */
	private static class TestProjectTreePath extends TreePath {

		/**
		 * A fixed serialVersionUID keeps stored paths readable when the class changes.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		protected String getId(Object data) {
			if (!(data instanceof TessyObject)) {
				return null;
			}
			// Including the class name keeps objects of different classes with equal ids apart.
			return data.getClass().getSimpleName() + "/" + ((TessyObject<?>) data).getId();
		}
	}
}
