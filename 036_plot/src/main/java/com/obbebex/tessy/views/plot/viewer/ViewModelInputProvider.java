/*
 * Builds the plot tree input for the element selected in the document tree view, and reloads only
 * when that element changes or a reload is forced.
 */
package com.obbebex.tessy.views.plot.viewer;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.viewer.api.IViewHandler;
import com.obbebex.tessy.views.plot.viewer.api.IViewModelInputProvider;
import com.obbebex.tessy.views.plot.viewer.api.IViewProvider;
import com.obbebex.ui.commons.UI;

public class ViewModelInputProvider implements IViewModelInputProvider, IViewHandler{
	protected TestObject testObject;
	protected TestRun testRun;
	protected TreeRoot root;

	@Override
	public TreeRoot getInput(boolean forceLoad) {
		// test whether we need to create a new input or not
		// determine test object
		TessyObject<?> object =  (TessyObject<?>)UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TessyObject.class);
		TestObject testObject = null;
		TestRun testRun = null;
		// A TestRun gives both itself and its test object; any other selection, including none,
		// leaves both null.
		if (object instanceof TestObject) {
			testObject = (TestObject) object;
		} else if (object instanceof TestRun) {
			testRun = (TestRun) object;
			testObject = testRun.getTestObject();
		} 
		// A read-only test object counts as no test object, but a selected run is still kept and
		// passed to the factory.
		if(testObject != null && testObject.isReadOnly()){
			testObject = null;
		}

		// Compared by reference: selecting the same run again without forceLoad returns the cached
		// root, while another run of the same test object triggers a new load.
		if (forceLoad || testObject != this.testObject || testRun != this.testRun) {
			this.testObject = testObject;
			this.testRun = testRun;
			this.root = PlotFactory.getInstance().loadTestObject(testObject, testRun);
		}
		return root;
	}

	@Override
	public void registerListeners(IViewProvider sel) {}

	@Override
	public void init() {}

}
