/*
 * Tree section node for the NETWORK configuration section, labelled with its name and reporting
 * NETWORK from getSection and getSectionName.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;

public class EENetworkSection extends EESectionNode {

	static final long serialVersionUID = 1;

	public EENetworkSection() {
		super(Configuration.Section.NETWORK.toString());
	}

	@Override
	public Configuration.Section getSection()
	{
		return Configuration.Section.NETWORK;
	}

	@Override
	public String getSectionName()
	{
		return Configuration.Section.NETWORK.toString();
	}
}
