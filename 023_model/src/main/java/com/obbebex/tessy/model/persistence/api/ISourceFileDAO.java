/*
 * Stored source file entry with a fixed id and an editable name, flag bits held in one long, and
 * includes, defines and options each held as a single string.
 */
package com.obbebex.tessy.model.persistence.api;

public interface ISourceFileDAO {

	public long getId();
	
	
	public String getName();
	
	
	public void setName(String name);
	
	
	public long getFlags();
	
	
	public void setFlags(long flags);
	
	
	public String getIncludes();
	
	
	public void setIncludes(String includes);
	
	
	public String getDefines();
	
	
	public void setDefines(String defines);
	
	
	public String getOptions();
	
	
	public void setOptions(String options);
}
