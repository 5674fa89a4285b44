/*
 * Nestable container of folders and modules with the same provider roles as Document.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.IFolderDAO;

public interface Folder extends FolderContainer<IFolderDAO>, SourceFileProvider, EnvironmentProvider, TestResultProvider,
CoverageSelectionProvider {

}
