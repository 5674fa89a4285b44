/*
 * Shared contract for objects that create and list child folders and modules, typed by the DAO
 * that their TessyObject uses.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.IBaseDAO;

import java.util.List;

public interface FolderContainer<P extends IBaseDAO> extends TessyObject<P> {

    public abstract Folder createFolder(String name);

    public abstract Module createModule(String name);

    public abstract List<Folder> getFolderList();

    public abstract List<Module> getModuleList();
}
