/*
 * Shows the plain files of one folder as attached files and lets new ones be created. Each
 * FolderFile holds only a name and reaches the disk through the outer folder. A new file has no
 * name and nothing on disk until setName and then loadFromFile copy content in.
 */
package com.obbebex.ite.model.common.impl;

import com.obbebex.ite.model.common.api.blobstream.UploadException;
import com.obbebex.ite.model.common.api.file.AbstractFile;
import com.obbebex.ite.model.common.api.file.AttachedFile;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Attached files kept as the files of one folder. A created file exists once it has a name and
 * content.
 */
public class FolderAttachedFiles implements AttachedFileHierarchy {

	private final File folder;

	public FolderAttachedFiles(File folder) {
		this.folder = folder;
	}

	@Override
	public List<? extends AbstractFile> getFiles() {
		List<AttachedFile> files = new ArrayList<AttachedFile>();
		// listFiles returns null when the folder does not exist, which gives an empty list;
		// subfolders are left out.
		File[] contents = folder.listFiles();
		if (contents != null) {
			for (File file : contents) {
				if (file.isFile()) {
					files.add(new FolderFile(file.getName()));
				}
			}
		}
		return files;
	}

	@Override
	public AttachedFile createFile() {
		return new FolderFile(null);
	}

	private class FolderFile implements AttachedFile {

		private String name;

		FolderFile(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setName(String newName) {
			// A rename on disk happens only once the file exists; if renameTo fails, the old name
			// is kept, so the object still points at the file that is there.
			if (name != null && new File(folder, name).isFile()) {
				if (!new File(folder, name).renameTo(new File(folder, newName))) {
					return;
				}
			}
			name = newName;
		}

		@Override
		public void loadFromFile(File file) throws UploadException, IOException {
			if (name == null) {
				throw new UploadException("The attached file has no name");
			}
			// The folder may not exist yet, because nothing else creates it; an existing file of
			// the same name is overwritten.
			folder.mkdirs();
			Files.copy(file.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
