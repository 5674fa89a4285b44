/*
 * Creates a document in a project. The base handler walks up from the selection to the nearest
 * Project, or falls back to a Project input, before asking for the name.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;

/**
 * Command com.obbebex.tessy.views.documenttree.AddDocument: add document to the selected container.
 */
public class AddDocumentHandler extends AbstractAddHandler<Project> {

	public AddDocumentHandler() {
		super("Add Document", Project.class);
	}

	@Override
	protected TessyObject<?> create(Project container, String name) {
		return container.createDocument(name);
	}
}
