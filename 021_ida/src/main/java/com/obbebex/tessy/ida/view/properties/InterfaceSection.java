/*
 * Base for the property sections of comparison tree items. Each time the selection changes,
 * inputChanged caches the selected item's database object and then calls the subclass's
 * doInputChanged to refill its fields. updateViewer refreshes only the selected item in the
 * compare view, if that view is open.
 */
package com.obbebex.tessy.ida.view.properties;

import com.obbebex.tessy.ida.view.CompareView;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.views.properties.sections.AbstractObjectSection;
import com.obbebex.ui.commons.UI;

public abstract class InterfaceSection extends AbstractObjectSection<IDATreeItem> {

	protected IDBObject fIDBObject;

	protected void updateViewer() {
		// If the view is not open nothing is refreshed.
		CompareView view = UI.findView("com.obbebex.tessy.perspective.ida.CompareView", CompareView.class);
		if (view != null) {
			view.getViewer().refresh(selectedObject);
		}
	}

	protected void inputChanged() {
		if (selectedObject instanceof IDATreeItem) {
			// The object is cached before doInputChanged runs, so subclasses read fIDBObject
			// rather than the selection.
			fIDBObject = selectedObject.getIDBObject();
		} else {
			fIDBObject = null;
		}
		doInputChanged();
	}

	protected abstract void doInputChanged();

}
