/*
 * Creates a test run in the nearest TestObject found by walking up from the selection, or in the
 * viewer's input when that is a TestObject.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TessyObject;

/**
 * Command com.obbebex.tessy.views.documenttree.AddTestRun: add test run to the selected container.
 */
public class AddTestRunHandler extends AbstractAddHandler<TestObject> {

	public AddTestRunHandler() {
		super("Add Test Run", TestObject.class);
	}

	@Override
	protected TessyObject<?> create(TestObject container, String name) {
		return container.createTestRun(name);
	}
}
