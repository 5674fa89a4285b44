package com.obbebex.ite.model.common.api.file;

/**
 * An entry of an {@link AttachedFileHierarchy}.
 */
public interface AbstractFile {

	/**
	 * The name shown in the hierarchy; AttachedFile can change it.
	 */
	String getName();
}
