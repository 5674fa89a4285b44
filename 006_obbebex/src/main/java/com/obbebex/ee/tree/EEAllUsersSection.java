/*
 * Tree section node for the ALL_USERS configuration section, labelled with that section's name.
 * accept admits only EECompiler nodes, and getSection and getSectionName report ALL_USERS.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;

public class EEAllUsersSection extends EESectionNode {

	static final long serialVersionUID = 1;

	public EEAllUsersSection() {
		super(Configuration.Section.ALL_USERS.toString());
	}

	@Override
	public boolean accept(EETreeNode node) {
		if( node instanceof EECompiler )
			return true;
		return false;
	}

	@Override
	public Configuration.Section getSection()
	{
		return Configuration.Section.ALL_USERS;
	}

	@Override
	public String getSectionName()
	{
		return Configuration.Section.ALL_USERS.toString();
	}
}
