package com.obbebex.tessy.tde.view.testdata.properties;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tde.view.testdata.TestdataView;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.views.properties.sections.AbstractObjectSection;

import org.eclipse.ui.IViewPart;

/**
 * Abstract base class for all testdata sections.
 */
public abstract class TestdataSection extends AbstractObjectSection<TreeObject> {

	/**
	 * Set by inputChanged just before doInputChanged runs, so subclasses can read it there without
	 * a null check.
	 */
	protected IFObject ifObject;

	/**
	 * Refresh the selected object in the testdata viewer so the changes become visible.
	 * 
	 * @see com.obbebex.tessy.views.properties.sections.AbstractObjectSection#updateViewer()
	 */
	@Override
	protected void updateViewer() {
		// The view is looked up by id; if it is not open or is not a TestdataView, nothing is
		// refreshed.
		IViewPart viewPart = pageSite.getPage().findView("com.obbebex.tessy.perspective.tde.TestdataView");
		if (viewPart != null && viewPart instanceof TestdataView) {
			((TestdataView) viewPart).getViewer().getViewer().refresh(selectedObject);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obbebex.tessy.views.properties.sections.AbstractObjectSection#inputChanged()
	 */
	@Override
	protected void inputChanged() {
		TDBObject tdbObject = selectedObject.getObject();
		// This cast throws ClassCastException for any other TDBObject; TypeMapper maps only
		// TreeObjects that wrap a TDBInterfaceObject to their own class.
		TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;
		
		// It must be assigned before doInputChanged, since subclasses read it there.
		ifObject = tdbInterfaceObject.getInterfaceObject();
		
		// Forward to subclasses...
		doInputChanged();
	}

	/**
	 * Called on input change.<br>
	 * Field {@link TestdataSection#ifObject} is set to correct value when called.
	 */
	protected abstract void doInputChanged();
}
