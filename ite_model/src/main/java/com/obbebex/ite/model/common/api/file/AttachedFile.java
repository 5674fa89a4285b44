package com.obbebex.ite.model.common.api.file;

import com.obbebex.ite.model.common.api.blobstream.UploadException;

import java.io.File;
import java.io.IOException;

/**
 * A file stored with a model element.
 */
public interface AttachedFile extends AbstractFile {

	/**
	 * The name is kept apart from the content, which loadFromFile replaces.
	 */
	void setName(String name);

	/**
	 * Replaces the stored content with the content of the given file.
	 */
	void loadFromFile(File file) throws UploadException, IOException;
}
