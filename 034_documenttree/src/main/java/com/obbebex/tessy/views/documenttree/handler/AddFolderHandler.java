/*
 * Creates a folder in the nearest FolderContainer found by walking up from the selection, or in
 * the viewer's input when that is a FolderContainer.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.TessyObject;

/**
 * Command com.obbebex.tessy.views.documenttree.AddFolder: add folder to the selected container.
 */
public class AddFolderHandler extends AbstractAddHandler<FolderContainer<?>> {

	/**
	 * The raw cast is needed because FolderContainer.class has type Class<FolderContainer>, not
	 * Class<FolderContainer<?>>.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public AddFolderHandler() {
		super("Add Folder", (Class) FolderContainer.class);
	}

	@Override
	protected TessyObject<?> create(FolderContainer<?> container, String name) {
		return container.createFolder(name);
	}
}
