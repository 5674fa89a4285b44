/*
 * Work task that names the function it runs and writes itself to XML.
 */
package com.obbebex.tessy.sce.api;

import com.obbebex.ite.common.server.util.xml.XmlWriter;

import java.io.IOException;

public interface WorkTask {
	/**
	 * write this object to xml
	 */
	public void toXML(final XmlWriter w) throws IOException;
	
	public Function getFunction();
}
