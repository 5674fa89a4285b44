/*
 * Creates a test object in the nearest Module found by walking up from the selection.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;

/**
 * Command com.obbebex.tessy.views.documenttree.AddTestObject: add test object to the selected container.
 */
public class AddTestObjectHandler extends AbstractAddHandler<Module> {

	public AddTestObjectHandler() {
		super("Add Test Object", Module.class);
	}

	@Override
	protected TessyObject<?> create(Module container, String name) {
		// New test objects made here are always of type NORMAL.
		return container.createTestObject(TestObject.Type.NORMAL, name);
	}
}
