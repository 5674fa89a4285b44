package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines XML entity to have the {@link ModuleXMLEntity}s and {@link FolderXMLEntity}s.
 */

public interface ProjectXMLEntity extends ITEObjectXMLEntity, ITEObjectContainerXMLEntity {

    /**
     * Create {@link ModuleXMLEntity} in this Project.
     *
     * @param moduleName
     * @return XML Entity for created Module
     */
    ModuleXMLEntity createModule(String moduleName);

    /**
     * Delete {@link ModuleXMLEntity} in this Project.
     * @param moduleName name of module to be deleted
     */
    void deleteModule(String moduleName);

    /**
     * Delete {@link ModuleXMLEntity} in this Project.
     * @param module module to be deleted
     */
    void deleteModule(ModuleXMLEntity module);

    /**
     * Create subfolder in this Project which has the given <code>name</code> as its <code>file name</code>
     * and <code>.tfo</code> as <code>extension</code>.
     * The created folder will have an entry in the parent's <code>*.tsm</code> file,
     * which could be only this project.
     * The parent's tsm file will be updated and correct IDs will be set.
     * @param folderName
     * @return created Sub-Folder XML Entity
     */
    FolderXMLEntity createFolder(String folderName);

    /**
     * Delete the specified <code>name</code> as its <code>file name</code> as Sub Folder in this Project
     * and <code>.tfo</code> as <code>extension</code>. The parent's tsm file will be updated.
     * @param folderName
     */
    void deleteFolder(String folderName);

    /**
     * Delete the specified <code>folder</code> as Sub Folder in this Project.
     * The parent's tsm file will be updated.
     * @param folder
     */
    void deleteFolder(FolderXMLEntity folder);
}
