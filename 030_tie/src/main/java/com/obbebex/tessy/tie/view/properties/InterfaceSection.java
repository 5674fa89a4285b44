/*
 * Abstract base for the interface property sections. Before each subclass's doInputChanged runs,
 * it caches the selected tree object's IFObject in ifObject. It can also refresh that object in
 * the interface tree view when that view is open.
 */
package com.obbebex.tessy.tie.view.properties;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.InterfaceView;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.views.properties.sections.AbstractObjectSection;

import org.eclipse.ui.IViewPart;

public abstract class InterfaceSection extends AbstractObjectSection<TreeObject> {
	protected IFObject ifObject;
	
	protected void updateViewer(){
		IViewPart explorerView= pageSite.getPage().findView("com.obbebex.tessy.perspective.tie.TIEView");
		if (explorerView != null && explorerView instanceof InterfaceView) {
			((InterfaceView)explorerView).getViewer().refresh(selectedObject);
		}
	}

	protected void inputChanged() {
		// ifObject must be set before doInputChanged runs, because every subclass reads it there.
		ifObject = selectedObject.getIFObject();
		doInputChanged();
	}
	
	protected abstract void doInputChanged();
}
