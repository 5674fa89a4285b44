/*
 * Fills the IDA compare area with a hint message when no compare view is visible, and accepts
 * drops from the document tree. A drop is allowed only while the test object being dragged, as
 * held by Observer, is interface-changed or added. Dropping asks Observer to open the compare view
 * for the document tree selection.
 */
package com.obbebex.tessy.ida.view;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;

import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.ViewPart;

public class PlaceholderView extends ViewPart {

	public PlaceholderView() {
		super();
	}

	@Override
	public void createPartControl(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		toolkit.decorateFormHeading(form);

		GridData gridData = new GridData(GridData.FILL_BOTH);
        form.setLayoutData(gridData);
		
		form.setText("");
		form.setMessage("Double-click or drag a test object to assign its interface.", IMessageProvider.INFORMATION);

		// The adapter registers itself as drop listener in its constructor, so no reference to it
		// has to be kept.
		new MyDropTargetAdapter(form.getBody());
	}

	@Override
	public void setFocus() {
	}

	class MyDropTargetAdapter extends DropTargetAdapter {
		
		MyDropTargetAdapter(Control parent) {
			// Accepts only moves of text data, matching the move operation and TextTransfer that
			// Observer registers on the document tree.
			DropTarget target = new DropTarget(parent, DND.DROP_MOVE);
			target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
			target.addDropListener(this);
		}
		
		@Override
		public void dragEnter(DropTargetEvent event) {
			TestObject testobject = Observer.getInstance().getDraggedTestObject();
			// Starts by rejecting the drop, so a removed or unchanged object, or a drag that did
			// not start in the document tree, shows no feedback. For example, a dragged object
			// with state {ADDED} turns the drop into a move with select feedback.
			event.feedback = DND.FEEDBACK_NONE;
			event.detail = DND.DROP_NONE;
			
			if (testobject != null) {
				Set<TestObjectState> state = testobject.getTestObjectState();
				
				if (state.contains(TestObjectState.INTERFACE_CHANGED) || state.contains(TestObjectState.ADDED)) {
					event.feedback = DND.FEEDBACK_SELECT;
					event.detail = DND.DROP_MOVE;
				}
			}
		}

		@Override
		public void drop(DropTargetEvent event) {
			// The dropped text is ignored; the drag started from the same tree selection, so
			// showCompareView picks up the dragged object.
			Observer.getInstance().showCompareView();
		}
	}

}
