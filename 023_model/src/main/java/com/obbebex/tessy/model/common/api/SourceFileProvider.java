/*
 * Manages a list of SourceFile entries: adds one from a path or from an existing SourceFile, and
 * removes or updates entries.
 */
package com.obbebex.tessy.model.common.api;

import java.util.List;

public interface SourceFileProvider {
	
	List<SourceFile> getFiles();
	
	SourceFile addFile(String file);
	
	SourceFile addFile(SourceFile file);
	
	void removeFile(SourceFile file);
	
	void updateFile(SourceFile file);

}
