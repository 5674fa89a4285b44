/*
 * Base contract for nodes of the scenario tree: each has a numeric id and can be cloned, validated
 * and written to XML.
 */
package com.obbebex.tessy.sce.api;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.model.common.api.TessyTreeItem;

import java.io.IOException;

public interface ScenarioElement extends TessyTreeItem {
		
	/**
	 * The flags are distinct powers of two, so they combine with bitwise OR; for example 1 | 4 = 5
	 * adds children and compresses output.
	 */
	int XML_FLAG_ADD_CHILDREN =    1;
	int XML_FLAG_SKIP_EMPTY_TIMESTEPS =   2;
	int XML_FLAG_COMPRESS_OUTPUT = 4;
	int XML_FLAG_FORCE_WRITE = 8;
	
	public long getId();
	
	public Object clone();
	
	public boolean isValid();

	
	public void toXML(XmlWriter writer, int flags) throws IOException;		// *WRITE*XML
	
}
