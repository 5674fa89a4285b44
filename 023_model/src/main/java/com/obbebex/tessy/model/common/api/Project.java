/*
 * Holds a project's documents, creating and listing them, and exposes its file locations: project,
 * source, backup and tessy roots plus the configuration XML file, INI file and folder. It also
 * provides the coverage configuration, identifier, descriptor and a project configuration that can
 * be replaced through its setter.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.IProjectDAO;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;

import java.io.File;
import java.util.List;

public interface Project extends TessyObject<IProjectDAO>,  CoverageSelectionProvider {
    @Override
    public String getName();

    Document createDocument(String name);
    List<Document> getDocumentList();

    public File getProjectRoot();
    public File getSourceRoot();
    public File getBackupFolder();
    public File getTessyRoot();

    public File getConfigurationXmlFile();
    public File getConfigurationIniFile();
    public File getConfigurationFolder();

    public CoverageConfiguration getCoverageConfiguration();
    public String getIdentifier();
    public ProjectDescriptor getProjectDescriptor();
    public ProjectConfiguration getProjectConfiguration();
    public void setProjectConfiguration(final ProjectConfiguration projectConfiguration);

}
