/*
 * Tree section node for the FILE configuration section, labelled with its name and reporting FILE
 * from getSection and getSectionName.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;

public class EEFileSection extends EESectionNode {

	static final long serialVersionUID = 1;

	public EEFileSection() {
		super(Configuration.Section.FILE.toString());
	}

	@Override
	public Configuration.Section getSection()
	{
		return Configuration.Section.FILE;
	}

	@Override
	public String getSectionName()
	{
		return Configuration.Section.FILE.toString();
	}
}
