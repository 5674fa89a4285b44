/*
 * Holds source file records. Sources are added, removed and updated through SourceFile model
 * objects and read back as DAOs, and addSource returns the new ISourceFileDAO.
 */
package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.SourceFile;

import java.util.Collection;

public interface ISoureFileProviderDAO {

	public Collection<ISourceFileDAO> getSourceFiles();
	
	
	public ISourceFileDAO addSource(SourceFile source);
	
	
	public void removeSource(SourceFile source);
	
	
	public void updateSource(SourceFile source);	
}
