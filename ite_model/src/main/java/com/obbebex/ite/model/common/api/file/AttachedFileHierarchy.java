package com.obbebex.ite.model.common.api.file;

import java.util.List;

/**
 * The files attached to a model element.
 */
public interface AttachedFileHierarchy {

	List<? extends AbstractFile> getFiles();

	/**
	 * The new file is named through setName and filled through loadFromFile.
	 */
	AttachedFile createFile();
}
