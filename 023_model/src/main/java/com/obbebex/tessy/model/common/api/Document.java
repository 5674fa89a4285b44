/*
 * Container of folders and modules that is created by a project and also provides source files,
 * environment, test results and coverage selection.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.IDocumentDAO;

public interface Document extends FolderContainer<IDocumentDAO>, SourceFileProvider, EnvironmentProvider, TestResultProvider,
       CoverageSelectionProvider    {


}
