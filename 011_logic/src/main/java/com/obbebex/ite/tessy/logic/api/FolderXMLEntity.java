package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines entity to contain {@link ModuleXMLEntity}s and {@link FolderXMLEntity}s.
 * {@link ProjectObjectXMLEntity} which is contained in folder or sub-folder have reference to it and its parent folder
 */

public interface FolderXMLEntity extends ITEObjectXMLEntity, ITEObjectContainerXMLEntity, ProjectObjectXMLEntity {

    /**
     * Creates Folder in this Folder with specified folder name.
     *
     * @param folderName name the folder to create
     * @return FolderXMLEntity created Folder XML Entity
     */
    FolderXMLEntity createFolder(String folderName);

    /**
     * Creates {@link ModuleXMLEntity} in this Folder.
     *
     * @param moduleName name of Module to create
     * @return XML Entity for created Module
     */
    ModuleXMLEntity createModule(String moduleName);
}
